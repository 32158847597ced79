/*
 * Shows a bottom-styled dialog listing Channel options and passes the tapped row's Channel to
 * itemClick. The constructor inflates the layout, attaches the adapter to an XRecyclerView with
 * pull-refresh and load-more turned off, and makes the back button dismiss. Callers chain setTitle
 * and setOptions, and setOptions swaps the adapter's whole data array and redraws every row. Each
 * row hides its icon or promo text when the Channel has none, so rows can differ in height.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Channel
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.base.toast.BaseDialog

class OptionsDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, private val itemClick: (Channel) -> Unit = {}) : BaseDialog(context, theme) {

    private var view: View
    // Created as a field initializer so it already exists when init attaches it to the list.
    private val adapter = OptionAdapter(context)
    private var info: PoiInfo? = null

    init {
        setBottomStyle()
        view = inflater.inflate(R.layout.dialog_options, null, false)
        setContentViews(view)

        // Pulling is disabled, so the list changes only through setOptions.
        view.findViewById<XRecyclerView>(R.id.option_dialog_rv).apply {
            setPullRefreshEnable(false)
            setPullLoadMoreEnable(false)
            layoutManager = LinearLayoutManager(context)
            adapter = this@OptionsDialog.adapter
        }

        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
            dismiss()
        }
    }

    fun setTitle(loc: String): OptionsDialog {

        view.findViewById<TextView>(R.id.option_dialog_title).text = loc

        return this
    }

    fun setLocation(info: PoiInfo?) {

        this.info = info

    }

    // A null argument also ends up as an empty list, because setData replaces null with an empty
    // array.
    fun setOptions(acs: Array<Channel>? = arrayOf()): OptionsDialog {

        adapter.setData(acs)

        return this
    }

    inner class OptionAdapter(context: Context) : RecyclerView.Adapter<OptionAdapter.OptionHolder>() {

        private var mData = arrayOf<Channel>()
        private var inflater = android.view.LayoutInflater.from(context)

        fun setData(acs: Array<Channel>?) {
            // Replacing null keeps getItemCount and onBindViewHolder free of null checks;
            // notifyDataSetChanged rebinds every visible row.
            mData = acs ?: arrayOf()
            notifyDataSetChanged()
        }

        override fun getItemCount() = mData.size

        /**
         * The id is just the row's position, so ids follow positions after each setData.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun onBindViewHolder(holder: OptionHolder?, position: Int) {

            holder?.bind(mData[position])

        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): OptionHolder {

            val view = inflater.inflate(R.layout.item_option, parent, false)

            return OptionHolder(view)
        }

        inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun bind(option: Channel) {

                // The click listener reads the Channel back from the tag, so a recycled row
                // reports the item it was last bound to.
                itemView.tag = option
                if (option.icon.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.option_icon).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageView>(R.id.option_icon).visibility = View.VISIBLE
                    (mContext as Activity?).let {
                        // Glide loads only when the context is an Activity that is not finishing,
                        // and the placeholder shows until the image arrives. Otherwise the icon
                        // stays visible but no image is requested.
                        if (it != null && !it.isFinishing) {
                            Glide.with(it).load(option.icon)
                                    .placeholder(R.drawable.default_homeinns_icon)
                                    .into(itemView.findViewById<ImageView>(R.id.option_icon))
                        }
                    }
                }
                itemView.findViewById<TextView>(R.id.option_name).text = option.name

                // Both null and "" hide the promo line, so an empty desc takes no space.
                if (option.desc.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(R.id.option_promo_text).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.option_promo_text).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.option_promo_text).text = option.desc
                }

                // The listener is replaced on every bind, and the safe cast skips rows whose tag
                // is not a Channel.
                itemView.setOnClickListener {
                    (it.tag as Channel?)?.let {
                        itemClick(it)
                    }
                }
            }
        }
    }
}
