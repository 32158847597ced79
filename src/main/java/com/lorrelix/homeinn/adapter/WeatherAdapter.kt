/*
 * Shows weather entries in a RecyclerView, one item_weather row each. weatherItems is a public
 * field with no setter, so callers must assign it and then notify the adapter themselves. Each
 * bind copies the day, date, range and description into the row's text views and stores the entry
 * in the row's tag.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Weather as WeatherInfo

class WeatherAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField
    var weatherItems: Array<WeatherInfo> = arrayOf()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        val cardView = inflater.inflate(R.layout.item_weather, group, false)
        return WeatherViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as WeatherViewHolder?
        if (viewHolder != null) {
            // position indexes weatherItems directly, matching getItemCount's size.
            val weatherItem = weatherItems[position]
            // The tag lets code holding only the row view recover its entry; it is rewritten on
            // every bind, so recycled rows always carry their current entry.
            viewHolder.itemView.tag = weatherItem
            viewHolder.itemView.findViewById<TextView>(R.id.weather_day).text = weatherItem.day
            viewHolder.itemView.findViewById<TextView>(R.id.weather_date).text = weatherItem.date
            viewHolder.itemView.findViewById<TextView>(R.id.weather_rang).text = weatherItem.range
            viewHolder.itemView.findViewById<TextView>(R.id.weather_desp).text = weatherItem.desp
        }
    }

    override fun getItemCount(): Int {
        return weatherItems.size
    }

    inner class WeatherViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
