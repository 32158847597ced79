/*
 * Shows a list whose first row is a search header and whose other rows are ScenicProduct entries,
 * so each product sits one position below its index in products. getItemViewType marks only
 * position 0 as the header, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * calls bindHeader or bind through the shared ScenicBaseViewHolder base. Query text goes out
 * through the search callback and product taps through click. Assigning products triggers no
 * notification here.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ScenicProduct
import com.lorrelix.homeinn.view.RoundImageView

class ScenicProductAdapter(private val context: Context,
                           val click: (ScenicProduct) -> Unit,
                           val search: (String) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the two view types. getItemViewType returns TYPE_SEARCH for position 0 and
     * TYPE_PRODUCT for every other position.
     */
    companion object {
        private var TYPE_PRODUCT = 1
        private var TYPE_SEARCH = 2
    }

    /**
     * Products appear at positions 1 to size. An empty array still gives one row, the header.
     */
    var products = arrayOf<ScenicProduct>()
    private val inflater = LayoutInflater.from(context)

    // Position 0 is the search header, products follow it
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Position p binds products[p-1], so position 1 shows products[0].
        val baseHolder = holder as ScenicBaseViewHolder?
        if (position == 0)
            baseHolder?.bindHeader()
        else
            baseHolder?.bind(products[position-1])
    }

    /**
     * Any viewType other than the two constants yields a null holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        var viewHolder: ScenicBaseViewHolder? = null
        if (viewType == TYPE_PRODUCT) {
            val view = inflater.inflate(R.layout.item_scenic_product, parent, false)
            viewHolder = ProductViewHolder(view)
        } else if (viewType == TYPE_SEARCH) {
            val view = inflater.inflate(R.layout.item_scenic_product_search, parent, false)
            viewHolder = SearchHeaderViewHolder(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_SEARCH else TYPE_PRODUCT
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so three products give a count of 4.
        return products.size + 1
    }

    abstract class ScenicBaseViewHolder(view: View): RecyclerView.ViewHolder(view) {
        open fun bind(item: ScenicProduct) { }
        open fun bindHeader() { }
    }

    inner class SearchHeaderViewHolder(view: View): ScenicBaseViewHolder(view) {

        /**
         * Tapping the header expands the SearchView once and then clears its own listener. A
         * rebind installs it again.
         */
        override fun bindHeader() {
            itemView.findViewById<LinearLayout>(R.id.layout_scenic_search).setOnClickListener {
                itemView.findViewById<SearchView>(R.id.input_scenic_product_search).onActionViewExpanded()
                itemView.findViewById<LinearLayout>(R.id.layout_scenic_search).setOnClickListener(null)
            }
            itemView.findViewById<SearchView>(R.id.input_scenic_product_search).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // A non-blank submit is passed to search and consumed with true. A blank one
                // returns false, leaving submit handling to the SearchView.
                override fun onQueryTextSubmit(queryText: String?): Boolean {
                    return if (!queryText?.isBlank()!!) {
                        search(queryText)
                        true
                    } else {
                        false
                    }
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Every text change, including clearing to an empty string, is sent to search.
                    search(newText!!)
                    return true
                }

            })
            itemView.findViewById<SearchView>(R.id.input_scenic_product_search).setOnCloseListener(object: SearchView.OnCloseListener {
                // Collapsing and sending an empty query resets the results. Returning true
                // replaces the SearchView's own close handling.
                override fun onClose(): Boolean {
                    itemView.findViewById<SearchView>(R.id.input_scenic_product_search).onActionViewCollapsed()
                    search("")
                    return true
                }

            })
        }
    }

    inner class ProductViewHolder(view: View): ScenicBaseViewHolder(view) {

        override fun bind(item: ScenicProduct) {
            // The length of level becomes an "nA" tag, so level "AAAA" gives "Name (4A)". An empty
            // level leaves the name with a trailing space.
            val name = "${item.product_name} ${if (item.level.length > 0) "(${item.level.length}A)" else ""}"
            itemView.findViewById<TextView>(R.id.txt_scenic_product_name).setText(name)
            itemView.findViewById<TextView>(R.id.txt_scenic_product_address).setText(item.address)
            itemView.findViewById<TextView>(R.id.txt_scenic_product_price).setText(item.price)
            // One default icon covers loading, a null image and a failed load. dontAnimate skips
            // the transition when rows are recycled.
            Glide.with(context).load(item.img).placeholder(R.drawable.default_homeinns_icon).fallback(R.drawable.default_homeinns_icon)
                    .error(R.drawable.default_homeinns_icon).dontAnimate()
                    .into(itemView.findViewById<RoundImageView>(R.id.img_scenic_product))
            itemView.setOnClickListener {
                click(item)
            }
        }
    }
}
