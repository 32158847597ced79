/*
 * Lists gift cards in one of two layouts chosen by selectedPosition. With 0, each row shows type,
 * value and card number plus a receive button. With 1, it also shows the password and a use
 * status, and for most statuses an expiry line, but no receive button. Card numbers and passwords
 * go through HotelUtils.rsaDecrypt before display. Tapping the receive button hands the card to
 * onItemClick, and long-pressing the number copies it to the clipboard. Callers set cards and
 * selectedPosition and then notify the adapter, since neither assignment refreshes the list.
 */
package com.lorrelix.homeinn.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.HotelUtils

class GiftCardAdapter(private val context: Context, val onItemClick: (model: ApiResponse.CardInfo) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var cards = arrayOf<ApiResponse.CardInfo>()
    /**
     * This is a display mode rather than a position: 0 selects the receive layout and 1 the detail
     * layout. With the default -1 neither branch of onBindViewHolder runs, so rows keep whatever
     * the inflated layout or an earlier bind left in them.
     */
    var selectedPosition = -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, p: Int) {
        val position = p
        val viewHolder = holder as GiftCardViewHolder
        var card = cards[position]
        if (selectedPosition == MODE_RECEIVE) {
            // Only a card_attr equal to "V" gets the e-card label; any other value, including
            // null, gets the plain card label.
            if (card.card_attr == "V") {
                viewHolder.itemView.findViewById<TextView>(R.id.card_type).text = context.getString(R.string.label_e_card)
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.card_type).text = context.getString(R.string.label_card)
            }
            viewHolder.itemView.findViewById<TextView>(R.id.card_value).text = card.value + "元"
            viewHolder.itemView.findViewById<TextView>(R.id.card_no).text = HotelUtils.rsaDecrypt(card.card_no)

            // All four sections get an explicit visibility on every bind because holders are
            // recycled. Without this, a row last used in the detail layout would keep its password
            // and status sections.
            viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_pwd).visibility = View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_status).visibility = View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_date).visibility = View.GONE
            // Statuses 3 and 9 show a fixed label on a disabled button, so only cards with other
            // statuses can reach onItemClick through the button.
            when (card.status) {
                3 -> {
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).setText(R.string.label_receive)
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).isEnabled = false
                }
                9 -> {
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).setText(R.string.label_exit)
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).isEnabled = false
                }
                else -> {
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).setText(R.string.text_receive)
                    viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).isEnabled = true
                }
            }
            // A new listener is attached on each bind so the button reports the card now at this
            // position, not the one the recycled holder showed before.
            viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).setOnClickListener(viewHolder.GiftCardReceiveClickListener(card))
        } else if (selectedPosition == currentMode) {
            if (card.card_attr == "V") {
                viewHolder.itemView.findViewById<TextView>(R.id.card_type).text = context.getString(R.string.label_e_card)
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.card_type).text = context.getString(R.string.label_card)
            }
            viewHolder.itemView.findViewById<TextView>(R.id.card_value).text = card.value + "元"
            viewHolder.itemView.findViewById<TextView>(R.id.card_no).text = HotelUtils.rsaDecrypt(card.card_no)
            viewHolder.itemView.findViewById<TextView>(R.id.card_pwd).text = HotelUtils.rsaDecrypt(card.pass)

            viewHolder.itemView.findViewById<TextView>(R.id.btn_receive).visibility = View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_pwd).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_status).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_date).visibility = View.VISIBLE

            // Statuses 3 and 9 hide the expiry row and grey out the status text. Every other
            // status shows "至" followed by end_date and the must-receive label in the special
            // colour. For example, status 1 shows the expiry row, while 9 hides it.
            when (card.status) {
                3 -> {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_date).visibility = View.GONE
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).text = context.getString(R.string.label_receive)
                }
                9 -> {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_date).visibility = View.GONE
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).text = context.getString(R.string.label_exit)
                }
                else -> {
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.layout_use_date).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<TextView>(R.id.end_date_text).text = context.getString(R.string.label_expiry_date)
                    viewHolder.itemView.findViewById<TextView>(R.id.use_date).text = "至" + card.end_date
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
                    viewHolder.itemView.findViewById<TextView>(R.id.card_status).text = context.getString(R.string.label_must_receive)
                }
            }
            // Only the detail layout attaches the copy handler to the card number view.
            viewHolder.itemView.findViewById<TextView>(R.id.card_no).setOnLongClickListener(viewHolder.GiftCardCopyLongClickListener(card))
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_gift_card_detail, group, false)
        return GiftCardViewHolder(view)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    inner class GiftCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * It is an inner class so it can reach the adapter's onItemClick, and it carries the card
         * captured at bind time.
         */
        inner class GiftCardReceiveClickListener(val card: ApiResponse.CardInfo) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                onItemClick.invoke(card)
            }
        }

        inner class GiftCardCopyLongClickListener(val card: ApiResponse.CardInfo) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clipboard gets the decrypted number, the same value that card_no displays.
                val clipData = ClipData.newPlainText("Label", HotelUtils.rsaDecrypt(card.card_no))
                clip.primaryClip = clipData
                val toast = Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT)
                VdsAgent.showToast(toast)
                // Returning false marks the long click as not consumed by this listener.
                return false
            }
        }
    }

    companion object {
        /**
         * These are the mode values compared against selectedPosition; currentMode is a var shared
         * by every instance of the adapter.
         */
        private val MODE_RECEIVE = 0
        private var currentMode = 1
    }
}
