/*
 * Shows an array of Privilege items in a RecyclerView, inflating one privilege_item layout per row
 * and filling its name and description views. Construction reads display metrics from the host
 * Activity, which binding later uses to give each row a fixed 155 by 80 dp size. A Context that is
 * not an Activity fails the cast during construction.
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
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Privilege

class PrivilegeAdapter(private val context: Context, private val privileges: Array<Privilege>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private val metrics = DisplayMetrics()

    init {
        // Screen metrics are needed to size each item in dp
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
    }

    /**
     * An empty array makes getItemCount return 0, so no rows bind.
     */
    constructor(context: Context) : this(context, arrayOf())

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as PrivilegeViewHolder?
        val item = privileges[position]
        if (viewHolder != null) {
            // Converts dp to pixels with the screen density: at density 2.0, 155 dp becomes 310 px
            // and 80 dp becomes 160 px, truncated by toInt.
            val params = LinearLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155f, metrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt())
            viewHolder.itemView?.layoutParams = params
            val nameText = viewHolder.itemView?.findViewById(R.id.privilege_name) as TextView?
            nameText?.text = item.name
            val descText = viewHolder.itemView?.findViewById(R.id.privilege_desc) as TextView?
            descText?.text = item.desc
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without a parent, so the row's size comes only from the params set in
        // onBindViewHolder.
        return PrivilegeViewHolder(inflater.inflate(R.layout.privilege_item, null, false))
    }

    override fun getItemViewType(position: Int): Int {
        // Reads the shared companion value, so every position, in every adapter instance, reports
        // the same type.
        return viewType
    }

    override fun getItemCount(): Int {
        return privileges.size
    }

    companion object {
        private var viewType = 0x310
        private const val spareType = 0x300
    }

    inner class PrivilegeViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
