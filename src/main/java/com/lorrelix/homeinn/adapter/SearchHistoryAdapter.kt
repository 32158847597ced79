/*
 * Shows a list of past search terms with one extra row below them, or a single placeholder row
 * when there are none. getItemViewType maps each position to a view type and onCreateViewHolder
 * picks the matching holder class. onBindViewHolder then passes a string to that holder's bind,
 * and each holder subclass decides whether to show the text and which callback its click fires.
 * All three methods read the same mutable history array, so they stay consistent only while it is
 * not swapped between a count and a bind.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R

class SearchHistoryAdapter(
    var history: Array<String>,
    private val onItemClick: (String) -> Unit,
    private val onClear: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val EMPTY_TYPE = 1
    private val TITLE_TYPE = 2
    private val CLEAR_TYPE = 3

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as HistoryViewHolder

        // With an empty history the only row is the placeholder; its holder ignores the text
        // passed in, so the literal here is never shown.
        if (history.isEmpty() && position == 0) {
            holder.bind("暂无搜索历史")
            return
        }

        when {
            position in 0 until history.size -> {
                holder.bind(history[position])
            }
            // The position just past the last term is the clear row; it gets an empty string
            // because ClearHistoryViewHolder ignores the text and only attaches onClear, and
            // position > 0 keeps this from matching when history is empty.
            position > 0 && position == history.size -> holder.bind("")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TITLE_TYPE -> HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history_title, parent, false))
            CLEAR_TYPE -> ClearHistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history_clear, parent, false))
            EMPTY_TYPE -> EmptyHistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history_empty, parent, false))
            else -> EmptyHistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_history_empty, parent, false))
        }
    }

    override fun getItemCount(): Int {
        // A history of 3 terms gives 4 rows: positions 0 to 2 are terms and position 3 is the
        // clear row.
        return if (history.isEmpty()) 1 else history.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            history.isEmpty() && position == 0 -> EMPTY_TYPE
            position in 0 until history.size -> TITLE_TYPE
            // Any position outside these cases yields 0, which onCreateViewHolder handles with the
            // empty layout.
            !history.isEmpty() && position == history.size -> CLEAR_TYPE
            else -> 0
        }
    }

    /**
     * Base holder used for term rows; subclasses override bind to change what is shown and which
     * callback a click triggers.
     */
    open inner class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        open fun bind(item: String) {
            itemView.findViewById<TextView>(R.id.txt_search_history_title).text = item
            itemView.setOnClickListener {
                onItemClick(item)
            }
        }
    }

    inner class EmptyHistoryViewHolder(view: View) : HistoryViewHolder(view) {

        override fun bind(item: String) {
            // The empty placeholder shows only its static layout
        }

    }

    inner class ClearHistoryViewHolder(view: View) : HistoryViewHolder(view) {

        override fun bind(item: String) {
            itemView.setOnClickListener {
                onClear()
            }
        }
    }
}
