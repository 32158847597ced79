/*
 * Shows travel services as rows with an icon, title and description, and reports a tapped service
 * to the caller. The caller assigns the services array, which getItemCount and onBindViewHolder
 * both read. A single layout inflater is created from the context when the adapter is built. Each
 * bind loads the icon with Glide and attaches a new listener that captures that row's service.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TravelService
import com.lorrelix.homeinn.view.RoundImageView

class ServiceAdapter(
    private val context: Context,
    private val onItemClick: (TravelService) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so the list has no rows until the caller assigns an array.
     */
    var services = arrayOf<TravelService>()

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ServiceViewHolder
        val service = services[position]
        // The default app icon is shown while loading and also when the load fails.
        Glide.with(context).load(service.icon).placeholder(R.drawable.default_app_icon)
            .error(R.drawable.default_app_icon)
            .into(holder.itemView.findViewById<RoundImageView>(R.id.service_pic))
        holder.itemView.findViewById<TextView>(R.id.service_desp).text = service.desc
        holder.itemView.findViewById<TextView>(R.id.service_title).text = service.name
        // A new listener is created on each bind, so a recycled row reports the service it
        // currently shows.
        holder.itemView.setOnClickListener(holder.ServiceClickListener(service))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = inflater.inflate(R.layout.item_service, parent, false)
        return ServiceViewHolder(v)
    }

    override fun getItemCount(): Int = services.size


    inner class ServiceViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        inner class ServiceClickListener(val service: TravelService) : View.OnClickListener {
            override fun onClick(view: View) {
                onItemClick(service)
            }
        }
    }
}
