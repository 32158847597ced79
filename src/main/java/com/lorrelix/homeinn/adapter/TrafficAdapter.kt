/*
 * Lists traffic entries from a JsonArray and lets the user pick at most one of them. setItems
 * replaces the list and clears the pick, and addItems appends to the existing list.
 * onBindViewHolder shows each entry's times, stations, run time and code, and marks the picked
 * one. A tap goes through ItemClickListener, which updates the selected map, tells
 * selectionListener whether anything is picked, and rebinds so the mark follows. getSelected reads
 * the pick back.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R

class TrafficAdapter(context: Context, private val type: String) : RecyclerView.Adapter<TrafficAdapter.TrafficViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var items: JsonArray? = null
    private var resetCallback: (() -> Unit)? = DefaultResetAction
    /**
     * Picked entries keyed by their "code"; the click logic keeps at most one entry.
     */
    internal val selected = HashMap<String, JsonObject>()
    /**
     * Told after every tap whether an entry is selected, and a no-op until set.
     */
    internal var selectionListener: (Boolean) -> Unit = SelectionCallback


    override fun onBindViewHolder(holder: TrafficViewHolder?, position: Int) {
        if (holder != null) {
            // Each element must be a JsonObject with string fields code, start_time,
            // start_station, run_time, arrive_time and end_station. A null list binds nothing.
            val bean = items?.get(position) as JsonObject?
            if (bean != null) {
                val code = bean.get("code").asString
                with(holder.itemView){
                    findViewById<TextView>(R.id.traffic_start_time).text = bean.get("start_time").asString
                    findViewById<TextView>(R.id.traffic_start_name).text = bean.get("start_station").asString
                    findViewById<TextView>(R.id.traffic_dur).text = bean.get("run_time").asString
                    findViewById<TextView>(R.id.traffic_name).text = code
                    findViewById<TextView>(R.id.traffic_end_time).text = bean.get("arrive_time").asString
                    findViewById<TextView>(R.id.traffic_end_name).text = bean.get("end_station").asString

                    val selectImage = findViewById<ImageView>(R.id.traffic_sel_img)

                    // The mark is hidden with INVISIBLE, so the row keeps its layout either way.
                    if (selected[code] != null) {
                        selectImage.visibility = View.VISIBLE

                    }else{
                        selectImage.visibility = View.INVISIBLE
                    }

                    // Each bind sets a new listener carrying this position's code and object.
                    holder.itemView.setOnClickListener(holder.ItemClickListener(code,bean))



                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): TrafficViewHolder {
        val itemView = inflater.inflate(R.layout.item_traffic, parent, false)
        return TrafficViewHolder(itemView)
    }

    /**
     * Clears the pick together with the old list.
     */
    fun setItems(newItems: JsonArray?) {
        selected.clear()
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Appends only when a list exists; with no list the call just rebinds. The pick is kept.
     */
    fun addItems(array: JsonArray?) {
        if (items != null) {
            items!!.addAll(array)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter so the call can be chained.
     */
    fun setSelectionListener(lis: (Boolean) -> Unit): TrafficAdapter {
        selectionListener = lis
        return this
    }


    /**
     * Because the map holds at most one entry, this returns the pick or null.
     */
    fun getSelected(): JsonObject? {
        return if (selected.isNotEmpty()) {
            selected.values.first()
        } else {
            null
        }
    }

    override fun getItemCount(): Int {
        // Stays 0 until setItems supplies a list.
        return items?.size() ?: 0
    }



    inner class TrafficViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        inner class ItemClickListener(val code: String,val item: JsonObject) : View.OnClickListener{
            @Instrumented
            override fun onClick(v: View?) {
                // VdsAgent.onClick is called first with the listener and the view.
                VdsAgent.onClick(this, v)
                // A tap toggles the pick: with nothing picked, this entry becomes the pick. With
                // anything picked, the pick is cleared, even when a different row was tapped, so
                // switching takes two taps.
                if (selected.isEmpty())
                    selected[code] = item
                else
                    selected.clear()
                selectionListener(selected.size>0)
                notifyDataSetChanged()
            }
        }
    }

    private object SelectionCallback : Function1<Boolean, Unit> {
        override fun invoke(flag: Boolean) {}
    }

    private object DefaultResetAction : Function0<Unit> {
        override fun invoke() {
        }
    }

}
