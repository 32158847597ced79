/*
 * Shows cities by name and passes the tapped city to onClick. Rows are created from
 * item_group_city and bound from items by position. Each row's city is stored as its tag for the
 * click listener to read.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2

class GroupCityAdapter(private val context: Context, val onClick: (City2) -> Unit ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Assigning a new array does not refresh the list by itself; the caller must notify the
     * adapter after changing it.
     */
    var items: Array<City2> = arrayOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as GroupCityViewHolder
        val city = items[position]
        viewHolder.itemView.findViewById<TextView>(R.id.city_name).text = city.name
        viewHolder.itemView.tag = city
        viewHolder.itemView.setOnClickListener(GroupCityClickListener(viewHolder))
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_group_city, parent, false)
        return GroupCityViewHolder(view)
    }

    inner class GroupCityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    private inner class GroupCityClickListener(private val viewHolder: GroupCityViewHolder) : View.OnClickListener{

        override fun onClick(p0: View?) {
            // The click reads the tag rather than the position, so it reports the city bound most
            // recently to that row.
            val tag = p0!!.tag as City2?
            if (tag != null) {
                onClick.invoke(tag)
            }
        }
    }
}
