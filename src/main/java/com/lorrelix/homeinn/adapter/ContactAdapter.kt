/*
 * Lists contacts by name and phone, and reports a tapped contact through itemClick, which defaults
 * to doing nothing. Assigning contacts swaps in a new array and refreshes the whole list. Each
 * bound row keeps its contact as the view tag, and the click listener passes that tag on.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Contact

class ContactAdapter(context: Context, var itemClick: (Contact) -> Unit = {}) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Must be non-null while the list is shown, since binding and counting use !!; the setter
    // turns null into an empty array.
    var contacts: Array<Contact>? = arrayOf<Contact>()
        set(ps) {
            field = ps ?: arrayOf()
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as ContactViewHolder?
        if (viewHolder != null) {
            val guest = contacts!![position]
            viewHolder.itemView.findViewById<TextView>(R.id.contact_name).text = guest.name
            viewHolder.itemView.findViewById<TextView>(R.id.contact_tel).text = guest.phone
            // The tag is set here so ContactClickListener hands over the contact from the row's
            // latest bind, even after the row is reused for another position.
            viewHolder.itemView.tag = guest
            viewHolder.itemView.setOnClickListener(ContactClickListener(viewHolder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Inflates from the parent's context, since the constructor's context is not kept as a
        // field.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contacts!!.size
    }

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    private inner class ContactClickListener(private val viewHolder: ContactViewHolder) : View.OnClickListener {

        override fun onClick(p0: View?) {
            // A row with no tag is ignored rather than reported.
            val tag = p0!!.tag as Contact?
            if (tag != null) {
                itemClick.invoke(tag)
            }
        }
    }
}
