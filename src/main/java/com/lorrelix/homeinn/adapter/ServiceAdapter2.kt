/*
 * Lists TravelService entries with an icon, a title and a description, and passes the tapped entry
 * to the onItemClick callback. The caller assigns items as a whole, and the row count follows its
 * size. Binding stores each service as its item view's tag and attaches a new click listener. That
 * listener reads the service back from the tag of the clicked view.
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
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TravelService
import com.lorrelix.homeinn.view.RoundImageView

/**
 * The context is cast to Activity in onBindViewHolder.
 */
class ServiceAdapter2(
        private val context: Context,
        private val onItemClick: (TravelService) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    var items: Array<TravelService> = arrayOf()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The not-null assertion throws if RecyclerView passes a null holder.
        val holder = (holder as ServiceHolder?)!!
        val service = items[position]

        // Log message is built but never written out
        StringBuilder("bind service = ").append(service.name)

        // The cast throws for a Context that is not an Activity, and the image load is skipped
        // while the activity is finishing.
        val activity = context as Activity?
        if (activity != null && !activity.isFinishing) {
            // The same default icon is shown while the icon loads and again if the load fails.
            Glide.with(activity).load(service.icon).placeholder(R.drawable.default_app_icon).error(R.drawable.default_app_icon)
                    .into(holder.itemView.findViewById(R.id.service_pic) as RoundImageView)
        }
        (holder.itemView.findViewById(R.id.service_title) as TextView).text = service.name
        (holder.itemView.findViewById(R.id.service_desp) as TextView).text = service.desc

        // The listener reads the service from this tag, so a recycled view always reports the
        // service it was last bound to.
        holder.itemView.tag = service
        holder.itemView.setOnClickListener(holder.ServiceClickListener())
    }

    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Passing the parent with attachToRoot false applies the XML layout params without adding
        // the view.
        val view = inflater.inflate(R.layout.item_service, group, false)
        return ServiceHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ServiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        inner class ServiceClickListener : View.OnClickListener {

            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                // If the tag is null, the callback is not called.
                val service2 = v.tag as TravelService?
                if (service2 != null) {
                    onItemClick(service2)
                }
            }
        }
    }
}
