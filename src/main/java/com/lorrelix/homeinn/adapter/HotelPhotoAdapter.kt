/*
 * Shows a fixed array of photo URLs as image rows, loading each into its ImageView with Glide. A
 * tap reports the row's position to the click callback, so the caller can look up the photo in the
 * same array.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R

class HotelPhotoAdapter(private val context: Context, private val photos: Array<String>, private val click: (position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        holder as PhotoHolder?
        holder!!
        val photo = photos[position]
        // Glide is bound to the item view's context, so loading follows the lifecycle of the
        // screen that holds the list.
        Glide.with(holder.itemView.context).load(photo).also {
            val view = holder.itemView.findViewById<ImageView>(R.id.img_hotel_photo)
            it.into(view)
        }

        // A new listener is created on each bind, holding the current position, so a recycled view
        // reports the index it now shows.
        holder.itemView.setOnClickListener(holder.PhotoClickListener(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_hotel_photo_img,
                null, false)
        return PhotoHolder(view)
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        inner class PhotoClickListener(private val position: Int) : View.OnClickListener {
            override fun onClick(v: View?) {
                click(position)
            }
        }
    }
}
