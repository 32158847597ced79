/*
 * Shows promotion images in a RecyclerView and reports taps through itemClick. The constructor
 * measures the display once and builds four fixed layout-parameter sets. Each bind does three
 * things: it loads the promotion's big photo with Glide, stores the Promotion in the item view's
 * tag, and picks one of the four sets by position so the first and last images get outer margins.
 * The tap listener later reads the Promotion back from that tag.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Promotion
import com.lorrelix.homeinn.view.RoundImageView

/**
 * context must be an Activity, because both init and bind cast it.
 */
class AdsAdapter(private val context: Context, private val itemClick: (Promotion) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * Bind reads this array by position and getItemCount returns its size, so edge-margin choices
     * follow its current length.
     */
    var items: Array<Promotion> = arrayOf()
    
    private val inflater = LayoutInflater.from(context)
    
    /**
     * Filled once in init from the default display, and used only to turn dp values into pixels.
     */
    private val metrics = DisplayMetrics()
    
    private val singleParams: FrameLayout.LayoutParams
    
    private val firstParams: FrameLayout.LayoutParams
    
    private val middleParams: FrameLayout.LayoutParams
    
    private val lastParams: FrameLayout.LayoutParams
    
    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        // At density 2, the 160dp width becomes 320px and the height 180px. The outer margins
        // become 30px and the inner gap 20px. Each value is truncated by toInt().
        val firstWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, metrics)
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, metrics)
        val firstMarginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics)
        val middleMarginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics)
        val lastMarginRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics)
        val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics)
        
        singleParams = FrameLayout.LayoutParams(firstWidth.toInt(), height.toInt())
        singleParams.topMargin = topMargin.toInt()
        singleParams.leftMargin = firstMarginLeft.toInt()
        singleParams.rightMargin = firstMarginLeft.toInt()
        
        firstParams = FrameLayout.LayoutParams(firstWidth.toInt(), height.toInt())
        firstParams.topMargin = topMargin.toInt()
        firstParams.leftMargin = firstMarginLeft.toInt()
        
        middleParams = FrameLayout.LayoutParams(firstWidth.toInt(), height.toInt())
        middleParams.topMargin = topMargin.toInt()
        middleParams.leftMargin = middleMarginLeft.toInt()
        
        lastParams = FrameLayout.LayoutParams(firstWidth.toInt(), height.toInt())
        lastParams.topMargin = topMargin.toInt()
        lastParams.leftMargin = middleMarginLeft.toInt()
        lastParams.rightMargin = lastMarginRight.toInt()
        
        // Start with two empty entries
        items = Array(2) { Promotion() }
    }
    
    /**
     * Bind resets the image, tag, listener and params every time, because a recycled view keeps
     * what its previous item set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        
        (holder as AdViewHolder?)?.apply {
            val data = items[position]
            itemView.tag = data
            val activity = context as Activity
            // Once the activity is finishing, the Glide request is skipped and the view keeps its
            // current image.
            if (!activity.isFinishing) {
                Glide.with(activity).load(data.new_photo_big).placeholder(R.drawable.default_homeinns_icon).error(R.drawable.default_homeinns_icon)
                        .into(itemView.findViewById<RoundImageView>(R.id.ads_img))
            }
            // The listener finds its item through the view tag, not through the adapter position.
            itemView.setOnClickListener(AdClickListener(this))
            
            // With three items, position 0 gets firstParams, 1 gets middleParams and 2 gets
            // lastParams. With one item, position 0 is also last and gets singleParams. Each
            // params object is shared by every view of its kind.
            if (position == 0) {
                if (position == itemCount - 1) {
                    itemView.findViewById<RoundImageView>(R.id.ads_img).layoutParams = singleParams
                } else {
                    itemView.findViewById<RoundImageView>(R.id.ads_img).layoutParams = firstParams
                }
            } else {
                if (position == itemCount - 1) {
                    itemView.findViewById<RoundImageView>(R.id.ads_img).layoutParams = lastParams
                } else {
                    itemView.findViewById<RoundImageView>(R.id.ads_img).layoutParams = middleParams
                }
            }
        }
    }
    
    
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.item_home_ads, null, false)
        return AdViewHolder(itemView)
    }
    
    override fun getItemCount(): Int {
        return items.size
    }
    
    
    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        inner class AdClickListener(private val holder: AdViewHolder) : View.OnClickListener {
            /**
             * The tag holds the Promotion set in bind. A null view or missing tag triggers no
             * callback.
             */
            override fun onClick(v: View?) {
                v?.apply {
                    val data = tag as Promotion?
                    data?.apply { itemClick(data) }
                }
                
            }
        }
    }
}
