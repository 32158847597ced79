/*
 * Lists messages in a RecyclerView and passes a tapped message to the listener given at
 * construction. setMessages replaces the list, turning null into an empty list, and redraws.
 * onBindViewHolder picks the title and styles the row by read state. It shows the date only when
 * one is present and stores the message in the row's tag, which the click handler reads back.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Message2

class MessageAdapter(private val context: Context, private val listener: (Message2)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private var messages: List<Message2> = ArrayList()
    private var inflater: LayoutInflater? = LayoutInflater.from(context)

    /**
     * Keeps no view references of its own, so binding looks up each child through findViewById
     * every time.
     */
    inner class MessageViewHolder(view:View):RecyclerView.ViewHolder(view){

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MessageViewHolder
        val message = messages[position]
        // A null or empty title falls back to the message text, so a message with no title shows
        // its text in both the title and the content views.
        val title = message.title.takeIf { it.isNullOrEmpty().not() }?:message.text
        viewHolder.itemView.findViewById<TextView>(R.id.message_title).text = title
        viewHolder.itemView.tag = message
        // The handler reads the message from the view tag at click time instead of capturing it,
        // so a recycled row delivers the message bound to it most recently; a null tag makes the
        // tap do nothing.
        viewHolder.itemView.setOnClickListener({
            val tag = it.tag as Message2?
            tag?.run(listener)
        })
        // Both branches set every color, the arrow and the badge visibility, because recycled rows
        // keep their previous styling; read messages get gray text and a hidden badge.
        if(message.read){
            viewHolder.itemView.findViewById<TextView>(R.id.message_title).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            viewHolder.itemView.findViewById<TextView>(R.id.message_content).setTextColor(ResourcesCompat.getColor(context.resources, R.color.gray_text_color, context.theme))
            viewHolder.itemView.findViewById<ImageView>(R.id.message_arrow).setImageResource(R.drawable.ic_arrow_right_gray)
            viewHolder.itemView.findViewById<TextView>(R.id.user_messages_num).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.message_title).setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
            viewHolder.itemView.findViewById<TextView>(R.id.message_content).setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
            viewHolder.itemView.findViewById<ImageView>(R.id.message_arrow).setImageResource(R.drawable.ic_arrow_right_normal)
            viewHolder.itemView.findViewById<TextView>(R.id.user_messages_num).visibility = View.VISIBLE
        }
        // Only null hides the date; an empty string leaves the view visible with no text.
        if(message.time == null) {
            viewHolder.itemView.findViewById<TextView>(R.id.message_date).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.message_date).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.message_date).text = message.time
        }
        viewHolder.itemView.findViewById<TextView>(R.id.message_content).text = message.text
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_message, group, false)
        return MessageViewHolder(view)
    }

    fun setMessages(messages: List<Message2>?) {
        this.messages = messages?: ArrayList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
