/*
 * Shows channel options, each a name and an icon, in a RecyclerView and reports taps through
 * itemClick. Init measures the display once and fixes each option at 50dp by 100dp. It then sizes
 * the gap so the left margin, four and a half options and four gaps fill the screen width, and
 * builds four shared layout-parameter sets. Each bind sets the text, icon, padding and params by
 * position, then stores the Channel in the view tag for the tap listener.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Channel

/**
 * context must be an Activity, because both init and bind cast it.
 */
class OptionsAdapter(private val context: Context, private val itemClick: (Channel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    var items: Array<Channel> = arrayOf()
    
    private val inflater = LayoutInflater.from(context)
    
    private val metrics = DisplayMetrics()
    
    private val singleParams: FrameLayout.LayoutParams
    
    private val firstParams: FrameLayout.LayoutParams
    
    private val middleParams: FrameLayout.LayoutParams
    
    private val lastParams: FrameLayout.LayoutParams
    
    /**
     * 8dp in pixels, set as padding around every icon except the one at position 0.
     */
    private val itemPadding: Int
    
    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        val itemWdith = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics)
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, metrics)
        val firstMarginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics)
    
        // At 1080px wide and density 3, an item is 150px and the margin 45px. The gap is (1080 -
        // 675 - 45) / 4 = 90px.
        var gap = (metrics.widthPixels - itemWdith * 4.5 - firstMarginLeft) / 4.toDouble()
        // On narrow screens the computed gap can shrink or go negative, so it is held at a floor
        // of 10dp.
        if (gap < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics)) {
            gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toDouble()
        }
        
        singleParams = FrameLayout.LayoutParams(itemWdith.toInt(), height.toInt())
        singleParams.leftMargin = firstMarginLeft.toInt()
        singleParams.rightMargin = firstMarginLeft.toInt()
        
        firstParams = FrameLayout.LayoutParams(itemWdith.toInt(), height.toInt())
        firstParams.leftMargin = firstMarginLeft.toInt()
        
        middleParams = FrameLayout.LayoutParams(itemWdith.toInt(), height.toInt())
        middleParams.leftMargin = gap.toInt()
        
        lastParams = FrameLayout.LayoutParams(itemWdith.toInt(), height.toInt())
        lastParams.leftMargin = gap.toInt()
        lastParams.rightMargin = firstMarginLeft.toInt()
    
        itemPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics).toInt()
    }
    
    /**
     * Bind resets every property each time, because a recycled view keeps the previous item's
     * state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        
        (holder as OptionViewHolder?)?.apply {
            val data = items[position]
            // This only applies when the view already has layout params; inflating against the
            // parent supplies them.
            itemView.layoutParams?.apply {
                height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, metrics).toInt()
            }
            itemView.findViewById<TextView>(R.id.option_txt).text = data.name
            val activity = context as Activity
            if (!activity.isFinishing) {
                // With no icon URL, the bundled resource data.res is shown directly. With a URL,
                // Glide loads it and uses data.res as the placeholder and error image, or
                // ic_photo_holder when res is 0.
                if (data.icon.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.option_img).setImageResource(data.res)
                } else {
                    val res = if (data.res == 0) R.drawable.ic_photo_holder else data
                            .res
                    Glide.with(activity).load(data.icon).placeholder(res).error(res).into(itemView.findViewById<ImageView>(R.id.option_img))
                }
                
            } else {
                // While the activity is finishing, Glide is bypassed and only the bundled resource
                // is shown.
                itemView.findViewById<ImageView>(R.id.option_img).setImageResource(data.res)
            }
            
            // Padding is set in both branches, so a recycled first view does not keep another
            // position's padding.
            if (position == 0) {
                itemView.findViewById<ImageView>(R.id.option_img).setPadding(0, 0, 0, 0)
            } else {
                itemView.findViewById<ImageView>(R.id.option_img).setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
            }
            
            // One item gets singleParams; otherwise the view gets first, middle or last params by
            // position. These objects are shared across views.
            if (position == 0) {
                if (position == itemCount - 1) {
                    itemView.findViewById<LinearLayout>(R.id.option_layout).layoutParams = singleParams
                } else {
                    itemView.findViewById<LinearLayout>(R.id.option_layout).layoutParams = firstParams
                }
            } else {
                if (position == itemCount - 1) {
                    itemView.findViewById<LinearLayout>(R.id.option_layout).layoutParams = lastParams
                } else {
                    itemView.findViewById<LinearLayout>(R.id.option_layout).layoutParams = middleParams
                }
            }
            // OptionClickListener reads this tag, and a view without a Channel tag reports
            // nothing.
            itemView.tag = data
            
            itemView.setOnClickListener(OptionClickListener(this))
        }
    }
    
    
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.item_home_option, parent, false)
        return OptionViewHolder(itemView)
    }
    
    override fun getItemCount(): Int {
        return items.size
    }
    
    
    inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        inner class OptionClickListener(private val holder: OptionViewHolder) : View.OnClickListener {
            override fun onClick(v: View?) {
                v?.apply {
                    val data = tag as Channel?
                    data?.apply { itemClick(data) }
                }
                
            }
        }
    }
}
