/*
 * Binds PointsRecord entries into rows showing an amount, a description and a date, and picks the
 * amount's wording and color from dataType. dataType must be set before rows are bound, since
 * onCreateViewHolder and onBindViewHolder both read it. Neither assigning scores nor changing
 * dataType notifies the list here. Deductions are drawn in special_text_color and additions in
 * green_text_color.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.PointsRecord

class ScoreAdapter2(context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mContext: Context = context
    var scores: Array<PointsRecord> = arrayOf()
    private val inflater = LayoutInflater.from(mContext)
    /**
     * "a" and "b" select wording by opr. Any other value, including this empty default, falls back
     * to the numeric type field.
     */
    var dataType = ""

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A null holder ends binding before scores is read.
        val viewHolder = holder as ScoreViewHolder? ?: return
        val score = scores[position]
        val context=mContext
        // With "a", an opr equal to "deduct" picks value_use_format. Any other opr picks
        // value_add_format.
        if (dataType == "a") {
            if (score.opr=="deduct") {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.value_use_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.value_add_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.green_text_color, context.theme))

            }
        } else if (dataType == "b") {
            // This is the same split as for "a", but it uses the b_ string resources.
            if (score.opr=="deduct") {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.b_value_use_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))

            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.b_value_add_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.green_text_color, context.theme))

            }
        } else {
            // A type of 1 is shown as a deduction. Every other value, for example 0 or 2, is shown
            // as an addition.
            if (score.type == 1) {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.value_use_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.special_text_color, context.theme))

            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setText(mContext.getString(R.string.value_add_format, score.points))
                viewHolder.itemView.findViewById<TextView>(R.id.score_type_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.green_text_color, context.theme))

            }
        }
        viewHolder.itemView.findViewById<TextView>(R.id.score_desp_text).setText(score.name)
        viewHolder.itemView.findViewById<TextView>(R.id.score_date_text).setText(score.date)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Both branches inflate item_user_score, so every row uses one layout and one holder type
        // whatever dataType holds.
        if (dataType == "a") {
            val view = inflater.inflate(R.layout.item_user_score, parent, false)
            return ScoreViewHolder(view)
        }
        val view = inflater.inflate(R.layout.item_user_score, parent, false)
        return ScoreViewHolder(view)
    }

    override fun getItemCount(): Int {
        return scores.size
    }


    /**
     * Views are looked up through itemView on each bind.
     */
    class ScoreViewHolder(view: View): RecyclerView.ViewHolder(view)
}
