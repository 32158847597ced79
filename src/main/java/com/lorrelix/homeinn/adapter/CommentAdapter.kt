/*
 * Shows a user's bookings as a list of rows, each with hotel name, arrival date, photo, and either
 * the room type or the review text. setComments replaces the array, stores the display mode and
 * refreshes the list. onCreateViewHolder inflates a row and onBindViewHolder fills it from the
 * booking at that position. Each row's view carries its booking as a tag, which the click listener
 * reads back and passes to itemClick.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelBooking
import com.lorrelix.homeinn.view.RoundImageView

class CommentAdapter(private val context: Context, val itemClick: (HotelBooking) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var comments: Array<HotelBooking> = arrayOf()
    /**
     * Assigning this alone does not rebind rows already on screen; setComments sets it and then
     * refreshes the list.
     */
    var mode = 1 // 1 shows the room type, any other value shows the comment text


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as CommentViewHolder?
        if (viewHolder != null) {
            val comment = comments[position]
            // CommentClickListener reads this tag on click, so it must be the same booking the row
            // shows.
            viewHolder.itemView.tag = comment
            viewHolder.itemView.setOnClickListener(CommentClickListener(viewHolder))
            viewHolder.itemView.findViewById<TextView>(R.id.text_hotel_name).text = comment.hotel_name
            viewHolder.itemView.findViewById<TextView>(R.id.text_room_date).text = comment.arr_date
            // The photo is loaded only when the context is an Activity that is not finishing;
            // otherwise the icon view is left as it is.
            val activity = context as Activity?
            if (activity != null && !activity.isFinishing) {
                Glide.with(activity).load(comment.photo).placeholder(R.drawable.default_homeinns_icon).into(viewHolder.itemView.findViewById<RoundImageView>(R.id.hotel_icon))
            }
            // Both views' visibility is set on every bind because rows are reused. A row first
            // bound in one mode and later in the other would otherwise keep the old view shown.
            if (mode == 1) {
                viewHolder.itemView.findViewById<TextView>(R.id.text_comment).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.text_room_name).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.text_room_name).text = comment.room_type
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.text_comment).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.text_room_name).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.text_comment).text = comment.content
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)!!.inflate(R.layout.item_user_comment, parent, false)
        return CommentViewHolder(view)
    }

    fun setComments(cms: Array<HotelBooking>?, mode: Int) {
        comments = cms ?: arrayOf()
        this.mode = mode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    private inner class CommentClickListener(private val viewHolder: CommentViewHolder) : View.OnClickListener {

        override fun onClick(p0: View?) {
            val tag = p0!!.tag as HotelBooking?
            if (tag != null) {
                itemClick.invoke(tag)
            }
        }
    }
}
