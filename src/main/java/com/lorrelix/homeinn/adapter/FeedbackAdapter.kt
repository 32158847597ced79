/*
 * Shows an array of FeedbackItem entries as a list of rows, each with a title and a description.
 * Binding stores the item in the row's tag and attaches a click listener. On click, the listener
 * reads the item back from the tag and reports a feedback_option_choice analytics event with the
 * item's title. It then opens FeedbackActivity with the item under the "feed" extra.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.FeedbackActivity
import com.lorrelix.homeinn.model.FeedbackItem
import java.util.HashMap

class FeedbackAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new array does not refresh the list by itself, so callers must notify the
     * adapter afterwards.
     */
    var items: Array<FeedbackItem> = arrayOf()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns FeedbackViewHolder.
        val viewHolder = holder as BaseFeedbackViewHolder
        viewHolder.bindItem(items[position], context)
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_feedback, group, false)
        return FeedbackViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface FeedbackBinder {
        fun bindItem(content: FeedbackItem, context: Context)
    }

    abstract class BaseFeedbackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), FeedbackBinder

    class FeedbackViewHolder(itemView: View) : BaseFeedbackViewHolder(itemView) {

        override fun bindItem(content: FeedbackItem, context: Context) {
            // The tag is how the click listener finds this row's item, so it must be set on every
            // bind because rows are recycled.
            itemView.tag = content
            itemView.setOnClickListener(FeedbackOptionClickListener(context))
            itemView.findViewById<TextView>(R.id.feedback_title).text = content.title
            itemView.findViewById<TextView>(R.id.feedback_desp).text = content.desp
        }

        private class FeedbackOptionClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                // A null tag means the row was never bound, and then the click does nothing.
                val model = v.tag as FeedbackItem?
                if (model != null) {
                    val map = HashMap<String, String?>()
                    map["option_name"] = model.title
                    MobclickAgent.onEvent(context, "feedback_option_choice", map)
                    val intent = Intent(context, FeedbackActivity::class.java)
                    val bundle = Bundle()
                    // putSerializable needs FeedbackItem to be Serializable. Starting the activity
                    // below needs context to be an Activity, or the cast throws.
                    bundle.putSerializable("feed", model)
                    intent.putExtras(bundle)
                    (context as Activity?)?.startActivity(intent)
                }
            }
        }
    }
}
