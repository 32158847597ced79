/*
 * Lists nearby shops in a RecyclerView and highlights the one whose title equals selectedTitle. No
 * setter here notifies the adapter, so callers that assign nearbyShops or selectedTitle must
 * refresh the list themselves for the change to show. Each bind fills the name, address, score
 * bar, image, distance and price. It then wires a row tap to itemClick and wires a navigation
 * button that opens a web page.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.ShopInfo
import com.lorrelix.homeinn.view.RoundImageView

class NearbyAdapter(private val context: Context, private val currentLocation: String, private val itemClick: (ShopInfo) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    var nearbyShops: Array<ShopInfo> = arrayOf()
    var selectedTitle:String? = null
    /**
     * Read when the navigation button is tapped, not at bind time, so changing it takes effect
     * without rebinding.
     */
    var navDisabled: Boolean = false
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    inner class NearbyViewHolder(view:View):RecyclerView.ViewHolder(view){

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as NearbyViewHolder
        val nearby = nearbyShops[position]
        // Matching is by shop title, so two shops with the same title are both highlighted.
        if (selectedTitle != null && selectedTitle == nearby.shop_title) {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.near_layout).setBackgroundResource(R.drawable.layout_btn_gray_bg)
        } else {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.near_layout).setBackgroundResource(R.drawable.layout_btn_bg)
        }
        viewHolder.itemView.findViewById<TextView>(R.id.near_name).text = nearby.shop_title
        viewHolder.itemView.findViewById<TextView>(R.id.near_desc).text = nearby.address
        val score = nearby.star_level
        // A missing or zero score clears the label and empties the bar. Otherwise the bar shows
        // the score times ten, so "4.5" becomes 45, and the label shows the score with a suffix. A
        // score that is not numeric makes toFloat throw NumberFormatException.
        if (score.isNullOrEmpty() || score == "0" || score == "0.0") {
            viewHolder.itemView.findViewById<TextView>(R.id.near_score_text).text = ""
            viewHolder.itemView.findViewById<ProgressBar>(R.id.near_score_progress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.near_score_progress).progress = 0
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.near_score_text).text = "${score}分"
            viewHolder.itemView.findViewById<ProgressBar>(R.id.near_score_progress).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.near_score_progress).progress = (score.toFloat() * 10).toInt()
        }
        Glide.with(context).load(nearby.img).into(viewHolder.itemView.findViewById<RoundImageView>(R.id.near_icon))
        // The whole distance row is hidden when distance is null or empty, not just its text.
        if (nearby.distance.isNullOrEmpty()) {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.near_dis_layout).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.near_dis_layout).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.near_dis).text = nearby.distance
        }
        if (nearby.avg_price.isNullOrEmpty()) {
            viewHolder.itemView.findViewById<TextView>(R.id.near_price).text = ""
        } else {
            val hint = "人均:" + nearby.avg_price
            val style = SpannableString(hint)
            // The span starts at index 3, just after the three-character prefix, so only the
            // amount is colored: for avg_price "120" the hint has length 6 and the span covers 3
            // to 6.
            style.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.price_text_color, context.theme)), 3, hint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            viewHolder.itemView.findViewById<TextView>(R.id.near_price).text = style
        }

        // The click handler uses the captured shop, not this tag, so each bind must replace the
        // listener, as the next call does.
        viewHolder.itemView.findViewById<LinearLayout>(R.id.near_layout).tag = nearby
        viewHolder.itemView.findViewById<LinearLayout>(R.id.near_layout).setOnClickListener(View.OnClickListener {
            itemClick(nearby)
        })
        // The tag holds the selected title as it was at bind time, and every bind hides the
        // button.
        viewHolder.itemView.findViewById<Button>(R.id.near_nav).tag = selectedTitle
        viewHolder.itemView.findViewById<Button>(R.id.near_nav).visibility = View.GONE
        viewHolder.itemView.findViewById<Button>(R.id.near_nav).setOnClickListener(View.OnClickListener {
            // A page opens only when navigation is enabled and the shop has a non-empty app_uri;
            // otherwise the tap does nothing. The extras carry the URL, a page title and show_more
            // set to false.
            if(navDisabled.not()) {
                if ((nearby.app_uri.isNullOrEmpty().not())){
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url_data", nearby.app_uri)
                    intent.putExtra("web_title", "酒店周边")
                    intent.putExtra("show_more", false)
                    context.startActivity(intent)
                }
            }
        })
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_near, group, false)
        return NearbyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return nearbyShops.size
    }
}
