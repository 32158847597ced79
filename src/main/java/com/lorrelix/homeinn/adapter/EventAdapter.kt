/*
 * Shows Banner2 events in a RecyclerView, each row inflated from item_act with an image, title,
 * date range and click callback. setEvents replaces the array that getItemCount and
 * onBindViewHolder both read, then redraws every row. Layout params are built once at construction
 * and shared by all rows, and binding picks the last-row variant by position.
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
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Banner2
import com.lorrelix.homeinn.view.RoundImageView

/**
 * The context must be an Activity, because binding casts it to one.
 */
class EventAdapter(mContext: Context, display: DisplayMetrics, itemClick: (item: Banner2) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val context = mContext
    internal val displayMetrics = display
    internal val onItemClick = itemClick

    internal var events = arrayOf<Banner2>()
    private val inflater = LayoutInflater.from(context)

    /**
     * Integer division: a width of 1080 px with act_padings of 60 px gives an image height of
     * (1080-60)/2 = 510 px.
     */
    internal val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.act_padings))/2)
    internal val itemParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    internal val lastItemParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    init {
        // Unit 1 is dip, so each of these margins is 15dp in pixels, which is 45 at density 3.0;
        // the bottom margin stays 0.
        itemParams.setMargins(TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                0)
        // Same margins plus 15dp below, so only the final row has space under it.
        lastItemParams.setMargins(TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(1, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(1, 15f, displayMetrics).toInt())
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, item: Int) {
        val pos = item
        // A null holder returns early; a non-null holder that isn't an EventViewHolder makes the
        // cast throw.
        val holder = viewHolder as EventViewHolder? ?: return
        val event = events[pos]
        val context = context
        val mContext = context
        val item = event
        val position = pos

        // Params are set on every bind because holders are recycled; without this, a row that once
        // held the last event would keep its bottom margin.
        if(position == events.size - 1) {
            holder.itemView.findViewById<LinearLayout>(R.id.event_layout).layoutParams = lastItemParams
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.event_layout).layoutParams = itemParams
        }

        if (item == null) return
        holder.itemView.findViewById<RoundImageView>(R.id.event_logo).layoutParams = imageParams
        holder.itemView.findViewById<RoundImageView>(R.id.event_logo).setCornerRadii(TypedValue.applyDimension(1, 5f, displayMetrics),TypedValue.applyDimension(1, 5f, displayMetrics),0f,0f)
        val activity = mContext as Activity
        if (!activity.isFinishing) {
            Glide.with(activity).load(item.image).placeholder(R.drawable.default_homeinns_icon).into(holder.itemView.findViewById<RoundImageView>(R.id.event_logo))
        }
        holder.itemView.findViewById<TextView>(R.id.event_title).text = item.title
        holder.itemView.findViewById<TextView>(R.id.event_desc).text = item.start_date + " - " + item.end_date
        // The listener is replaced on each bind, so it captures the item the row now shows.
        holder.itemView.setOnClickListener { _ ->
            val action = onItemClick
            action(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_act,parent,false)
        return EventViewHolder(view)
    }

    override fun getItemCount(): Int {
        return events.size
    }

    /**
     * Null becomes an empty array, so the list shows no rows.
     */
    fun setEvents(newEvents: Array<Banner2>?) {
        events = newEvents ?: arrayOf()
        notifyDataSetChanged()
    }

    inner class EventViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
