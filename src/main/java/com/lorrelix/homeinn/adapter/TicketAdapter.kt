/*
 * Flattens an array of ScenicProductTicket into rows: each ticket, then one row per entry in its
 * selectedTickets, then a divider, with the final divider dropped. setData and rebuildItems fill
 * two maps keyed by adapter position: itemTypes holds the view type and itemData the bound object.
 * getItemViewType, getItemCount and onBindViewHolder read only those maps. Removing a selected
 * entry edits its ticket's selectedTickets, rebuilds the maps from the stored tickets, and then
 * reports the removal through remove.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ScenicProductTicket
import com.lorrelix.homeinn.model.TicketGoods

class TicketAdapter(private val context: Context,
                    val showDesc: (ScenicProductTicket) -> Unit,
                    val click: (ScenicProductTicket) -> Unit,
                    val remove: (TicketGoods) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var tickets = arrayOf<ScenicProductTicket>()
    /**
     * This is the next free row index during a build. Afterwards it equals the removed divider's
     * index, which is the row count.
     */
    private var position = 0
    /**
     * Divider rows store null here, so they are counted as keys but never bound.
     */
    private val itemData = HashMap<Int, Any?>()
    /**
     * Row type codes are 1 for a ticket, 2 for a selected entry and 3 for a divider.
     */
    private val itemTypes = HashMap<Int, Int>()
    private val inflater = LayoutInflater.from(context)

    // Flattens each ticket, its selected tickets and a trailing divider into position-keyed rows
    fun setData(data: Array<ScenicProductTicket>) {
        this.tickets = data
        this.itemData.clear()
        this.itemTypes.clear()
        position = 0
        // Example: ticket A with two selected entries and ticket B with none give 0 A, 1 and 2
        // entries, 3 divider, 4 B, 5 divider. Row 5 is then removed, leaving five rows.
        for (i in data.indices) {
            val ticket = data[i]
            itemTypes[position] = 1
            itemData[position] = ticket
            val selectedTickets = ticket.selectedTickets
            if (selectedTickets != null) {
                if (selectedTickets.isNotEmpty()) {
                    for (it in selectedTickets) {
                        position++
                        itemTypes[position] = 2
                        itemData[position] = it
                    }
                }
            }
            position++
            itemTypes[position] = 3
            itemData[position] = null
            position++
        }
        // The last divider is not shown
        position--
        itemTypes.remove(position)
        // With empty data the loop never runs, position becomes -1, and both removes find nothing,
        // leaving zero rows.
        itemData.remove(position)
        // The whole list is refreshed because any row after a change may have shifted.
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the maps from the stored tickets the same way setData does, so that selectedTickets
     * lists edited in place are reflected.
     */
    private fun rebuildItems() {
        this.itemData.clear()
        this.itemTypes.clear()
        position = 0
        for (i in tickets.indices) {
            val ticket = tickets[i]
            itemTypes[position] = 1
            itemData[position] = ticket
            val selectedTickets = ticket.selectedTickets
            if (selectedTickets != null) {
                if (selectedTickets.isNotEmpty()) {
                    for (it in selectedTickets) {
                        position++
                        itemTypes[position] = 2
                        itemData[position] = it
                    }
                }
            }
            position++
            itemTypes[position] = 3
            itemData[position] = null
            position++
        }
        position--
        itemTypes.remove(position)
        itemData.remove(position)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val baseHolder = holder as TicketBaseViewHolder?
        if (position < 0) return
        // Divider rows hold null and are left unbound.
        val item = itemData[position] ?: return
        baseHolder?.bind(item)
    }

    /**
     * These codes match those written into itemTypes. Any other code yields a null holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        var viewHolder: TicketBaseViewHolder? = null
        when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_scenic_product_ticket, parent, false)
                viewHolder = TicketViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.item_scenic_product_ticket_selected, parent, false)
                viewHolder = SelectedTicketViewHolder(view)
            }
            3 -> {
                val view = inflater.inflate(R.layout.item_scenic_product_ticket_split, parent, false)
                viewHolder = SplitViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= 0) {
            // This throws if the position has no entry, so positions must stay within the last
            // built maps.
            itemTypes[position]!!
        } else {
            super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        // Keys are counted, so dividers are included even though their values are null.
        return itemData.size
    }

    abstract class TicketBaseViewHolder(view: View): RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Any)
    }

    inner class TicketViewHolder(view: View): TicketBaseViewHolder(view) {

        override fun bind(item: Any) {
            val ticket = item as ScenicProductTicket
            itemView.findViewById<TextView>(R.id.txt_scenic_product_ticket_name).text = ticket.name
            itemView.findViewById<TextView>(R.id.txt_scenic_product_ticket_price).text = ticket.price
            itemView.findViewById<TextView>(R.id.txt_scenic_product_ticket_desp).setOnClickListener {
                showDesc(ticket)
            }
            // Listeners are replaced on each bind, so a recycled row acts on the ticket it now
            // shows.
            itemView.setOnClickListener { click(ticket) }
        }
    }

    inner class SelectedTicketViewHolder(view: View): TicketBaseViewHolder(view) {
        override fun bind(item: Any) {
            val itemTicket = item as TicketGoods
            itemView.findViewById<TextView>(R.id.txt_ticket_date).text = itemTicket.date
            // The text is the price, then "x", then the count, followed by the literal 张 suffix.
            itemView.findViewById<TextView>(R.id.txt_ticket_total).text = "${itemTicket.price} x ${itemTicket.count}张"
            itemView.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                // The entry leaves its ticket's list first, so rebuildItems drops its row before
                // remove runs. A null ticket or null list skips the removal but still rebuilds.
                itemTicket.ticket?.selectedTickets?.remove(itemTicket)
                rebuildItems()
                remove(itemTicket)
            }
        }
    }

    inner class SplitViewHolder(view: View): TicketBaseViewHolder(view) {

        /**
         * onBindViewHolder never reaches this, because divider data is null.
         */
        override fun bind(item: Any) {
        }
    }

}
