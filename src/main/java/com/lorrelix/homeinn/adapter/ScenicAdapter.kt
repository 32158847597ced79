/*
 * Shows scenic spots as an image with a name, and reports the tapped spot's Scenic to the
 * onItemClick callback. The image in each cell gets one of four LayoutParams objects built once in
 * init. These are chosen by position (first, middle, last, or single when there is only one item),
 * so the outer edges get 15dp margins and neighbouring cells are 10dp apart. The Scenic is stored
 * as the item view's tag at bind time, and the click listener reads it back from there. The caller
 * replaces items as a whole, and the row count follows its size.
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
import android.widget.TextView
import com.bumptech.glide.Glide
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Scenic
import com.lorrelix.homeinn.view.RoundImageView

/**
 * The context must be an Activity, because init and onBindViewHolder both cast it.
 */
class ScenicAdapter(
        private val context: Context,
        private val onItemClick: (Scenic) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var items: Array<Scenic> = arrayOf()

    /**
     * Filled once in init from the default display and used only to convert dp values to pixels.
     */
    private var metrics : DisplayMetrics

    /**
     * All four are 120x80dp with a 15dp top margin and differ only in their side margins; each one
     * is shared by every image view that gets that position.
     */
    private lateinit var firstItemParams : FrameLayout.LayoutParams
    private lateinit var middleItemParams : FrameLayout.LayoutParams
    private lateinit var lastItemParams : FrameLayout.LayoutParams
    private lateinit var singleItemParams : FrameLayout.LayoutParams

    init {
        metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)

        // Worked example at density 2.0: 120dp becomes 240px, 80dp becomes 160px and 15dp becomes
        // 30px; the single item has 15dp on both sides.
        singleItemParams = FrameLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt())
        singleItemParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
        singleItemParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
        singleItemParams.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()

        // The first item has no right margin, because the next cell's 10dp left margin makes the
        // gap.
        firstItemParams = FrameLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt())
        firstItemParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
        firstItemParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()

        // A middle item has only a 10dp left margin, which spaces it from the cell before it.
        middleItemParams = FrameLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt())
        middleItemParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
        middleItemParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toInt()

        // The last item also takes a 15dp right margin, so the end matches the 15dp left margin of
        // the first.
        lastItemParams = FrameLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt())
        lastItemParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()
        lastItemParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toInt()
        lastItemParams.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, metrics).toInt()

        // Until the caller assigns items, the adapter reports two rows built with Scenic's
        // no-argument constructor.
        items = Array(2) { Scenic() }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A null holder ends the bind early.
        val holder = holder as ScenicHolder? ?: return
        val scenic = items[position]
        val activity = context as Activity

        // The click listener reads the Scenic from this tag, so rebinding a recycled view also
        // changes what a tap reports.
        holder.itemView.tag = scenic

        // No image load is started once the activity is finishing.
        if (!activity.isFinishing) {
            Glide.with(activity).load(scenic.avatar).placeholder(R.drawable.default_homeinns_icon).into(holder.itemView.findViewById(R.id.scenic_img) as RoundImageView)
        }
        (holder.itemView.findViewById(R.id.scenic_name) as TextView).text = scenic.name
        holder.itemView.setOnClickListener(holder.ScenicClickListener())

        // Example: with 3 items, position 0 is first, 1 is middle and 2 is last; with 1 item,
        // position 0 is also the last, so it gets singleItemParams.
        if (position == 0) {
            if (position == itemCount - 1) {
                (holder.itemView.findViewById(R.id.scenic_img) as RoundImageView)
                .layoutParams = singleItemParams
            } else {
                (holder.itemView.findViewById(R.id.scenic_img) as RoundImageView)
                .layoutParams = firstItemParams
            }
        } else if (position == itemCount - 1) {
            (holder.itemView.findViewById(R.id.scenic_img) as RoundImageView)
            .layoutParams = lastItemParams
        } else {
            (holder.itemView.findViewById(R.id.scenic_img) as RoundImageView)
            .layoutParams = middleItemParams
        }
    }

    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // With a null parent the XML root layout params are not applied, and the RecyclerView's
        // layout manager supplies default ones.
        val view = inflater.inflate(R.layout.item_travel_scenic, null, false)
        return ScenicHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ScenicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        inner class ScenicClickListener : View.OnClickListener {

            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                // If the tag is null, no callback is made.
                val scenic = v.tag as Scenic?

                if (scenic != null) {
                    onItemClick(scenic)
                }
            }
        }
    }
}
