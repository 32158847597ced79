/*
 * Builds a flat, sectioned list of hotel and place search results, each row tagged with a view
 * type inside a DataType wrapper. setHotels resets the list and writes the hotel section, then
 * setPois appends the place section, so they must be called in that order for one search.
 * getItemViewType reads the tag, onCreateViewHolder picks a holder per tag, and onBindViewHolder
 * calls one of three bind methods, each holder overriding only the ones it uses. The keyword and
 * localSearch fields are read at bind time for the "more" row text and for highlighting the
 * keyword in result names.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelResult
import com.lorrelix.homeinn.model.POIResult

class SearchResultAdapter(
    private val context: Context,
    private val onHotelClick: (HotelResult) -> Unit,
    private val onPoiClick: (POIResult) -> Unit,
    private val onHotelMoreClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read whenever a row is bound, so a change shows only on rows bound after it.
     */
    var keyword = ""
    /**
     * Chooses between the two wordings of the "more hotels" row.
     */
    var localSearch = true
    /**
     * Each entry pairs a view type with its payload: a HotelResult, a POIResult, or a String for
     * header, more, split and empty rows.
     */
    val items = arrayListOf<DataType<Any>>()

    companion object {
        private var TYPE_HOTEL_HEADER = 1
        private var TYPE_HOTEL_ITEM = 2
        private var TYPE_MORE = 3
        private var TYPE_POI_HEADER = 4
        private var TYPE_POI_ITEM = 5
        private var TYPE_SPLIT = 6
        private var TYPE_EMPTY = 7
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ResultViewHolder

        // Split rows have no branch here, so they keep whatever their inflated layout shows.
        when (getItemViewType(position)) {
            TYPE_HOTEL_HEADER -> {
                holder.bindTitle("酒店")
            }

            TYPE_POI_HEADER -> {
                holder.bindTitle("地点")
            }

            TYPE_MORE -> {
                // The more row receives the current keyword, which MoreViewHolder puts into its
                // text and passes to onHotelMoreClick.
                holder.bindTitle(keyword)
            }

            TYPE_HOTEL_ITEM -> {
                holder.bindHotel(items[position].data as HotelResult)
            }
            TYPE_POI_ITEM -> {
                holder.bindPoi(items[position].data as POIResult)
            }

            // Empty rows carry their message as the String payload set in setHotels or setPois.
            TYPE_EMPTY -> holder.bindTitle(items[position].data as String)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HOTEL_ITEM, TYPE_POI_ITEM -> {
                ItemViewHolder(inflater.inflate(R.layout.item_search_result, parent, false))
            }
            TYPE_HOTEL_HEADER, TYPE_POI_HEADER -> {
                GroupViewHolder(inflater.inflate(R.layout.item_search_result_group, parent, false))
            }

            TYPE_MORE -> {
                MoreViewHolder(inflater.inflate(R.layout.item_search_result_more, parent, false))
            }

            TYPE_SPLIT -> {
                SplitViewHolder(inflater.inflate(R.layout.item_search_result_split, parent, false))
            }

            TYPE_EMPTY -> {
                EmptyResultViewHolder(
                    inflater.inflate(
                        R.layout.item_search_result_empty,
                        parent,
                        false
                    )
                )
            }

            else -> {
                ItemViewHolder(inflater.inflate(R.layout.item_search_result, parent, false))
            }

        }
    }

    /**
     * Clears every row, including any place section, then writes the hotel section. With 2 hotels
     * the list becomes header, 2 hotel rows, more and split, 5 rows in total; with none it becomes
     * header, empty message and split.
     */
    fun setHotels(hotels: Array<HotelResult>) {
        StringBuilder("hotel  > ").append(hotels.size)

        items.clear()
        if (hotels.isNotEmpty()) {
            items.add(DataType(TYPE_HOTEL_HEADER, ""))
            hotels.forEach { items.add(DataType(TYPE_HOTEL_ITEM, it)) }
            items.add(DataType(TYPE_MORE, ""))
            items.add(DataType(TYPE_SPLIT, ""))
        } else {
            items.add(DataType(TYPE_HOTEL_HEADER, ""))
            items.add(DataType(TYPE_EMPTY, "找不到相关的酒店"))
            items.add(DataType(TYPE_SPLIT, ""))
        }
    }

    /**
     * Appends without clearing, so it belongs after setHotels and each further call adds another
     * place section. After 2 hotels and 0 places the list grows from 5 rows to 7: place header and
     * empty message.
     */
    fun setPois(pois: Array<POIResult>) {
        StringBuilder("poi  > ").append(pois.size)

        if (pois.isNotEmpty()) {
            items.add(DataType(TYPE_POI_HEADER, ""))
            pois.forEach { items.add(DataType(TYPE_POI_ITEM, it)) }
        } else {
            items.add(DataType(TYPE_POI_HEADER, ""))
            items.add(DataType(TYPE_EMPTY, "找不到相关的地点"))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A negative position returns -1 instead of indexing the list.
        return if (position < 0) -1 else items[position].type
    }

    override fun getItemCount(): Int = items.size

    /**
     * Default binds do nothing, so each subclass overrides only the bind calls that
     * onBindViewHolder makes for its view types.
     */
    abstract inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        open fun bindTitle(item: String) {

        }

        open fun bindHotel(item: HotelResult) {
        }

        open fun bindPoi(item: POIResult) {
        }
    }

    inner class GroupViewHolder(view: View) : ResultViewHolder(view) {

        override fun bindTitle(item: String) {
            itemView.findViewById<TextView>(R.id.txt_search_result_group_title).text = item
        }
    }

    inner class SplitViewHolder(view: View) : ResultViewHolder(view) {

    }

    inner class EmptyResultViewHolder(view: View) : ResultViewHolder(view) {

        override fun bindTitle(item: String) {
            itemView.findViewById<TextView>(R.id.txt_search_result_empty).text = item
        }
    }

    inner class MoreViewHolder(view: View) : ResultViewHolder(view) {

        /**
         * The text wording depends on localSearch at the moment the row is bound.
         */
        override fun bindTitle(item: String) {
            itemView.findViewById<TextView>(R.id.txt_search_result_more_title).text =
                if (this@SearchResultAdapter.localSearch) {
                    "更多有关“$item”的酒店"
                } else {
                    "全国范围有关“$item”的酒店"
                }

            // The listener is attached to the title view, not the whole row, and passes the
            // keyword that was bound.
            itemView.findViewById<TextView>(R.id.txt_search_result_more_title).setOnClickListener {
                onHotelMoreClick(item)
            }
        }
    }

    inner class ItemViewHolder(view: View) : ResultViewHolder(view) {

        override fun bindHotel(item: HotelResult) {
            itemView.findViewById<ImageView>(R.id.img_search_result_icon)
                .setImageResource(R.drawable.icon_search_result_hotel)
            itemView.findViewById<TextView>(R.id.txt_search_result_name).text =
                highlightKeyword(item.name)
            itemView.findViewById<TextView>(R.id.txt_search_result_address).text =
                "${item.city_name}  ${item.region_name}"
            // The click reports the HotelResult bound at this moment; rebinding replaces the
            // listener.
            itemView.setOnClickListener { onHotelClick(item) }
        }

        override fun bindPoi(item: POIResult) {
            itemView.findViewById<ImageView>(R.id.img_search_result_icon)
                .setImageResource(R.drawable.icon_search_result_place)
            itemView.findViewById<TextView>(R.id.txt_search_result_name).text =
                highlightKeyword(item.name)
            itemView.findViewById<TextView>(R.id.txt_search_result_address).text = item.address
            itemView.setOnClickListener { onPoiClick(item) }
        }
    }

    /**
     * Colours only the first occurrence of the keyword. For the name "ABC Hotel" and the keyword
     * "Hotel", indexOf returns 4 and the span covers characters 4 up to 9; with no match the text
     * is returned uncoloured.
     */
    private fun highlightKeyword(text: String): Spannable {
        val string = SpannableString(text)
        val position = text.indexOf(keyword)

        if (position >= 0) {
            string.setSpan(
                ForegroundColorSpan(
                    ResourcesCompat.getColor(
                        context.resources,
                        R.color.title_text_color,
                        context.theme
                    )
                ),
                position, position + keyword.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        return string
    }

    /**
     * The type field drives getItemViewType, and onBindViewHolder casts data according to that
     * type.
     */
    data class DataType<T>(val type: Int, val data: T)
}
