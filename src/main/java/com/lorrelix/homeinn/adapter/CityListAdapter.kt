/*
 * Builds the rows of a city picker list as one flat, position-indexed sequence of section headers,
 * single cities and grids of cities. setCities or setSearchResults stores the input and calls
 * buildItems, which fills the position-to-type and position-to-item maps and the section index,
 * then refreshes the list. onCreateViewHolder picks a holder class by type, and onBindViewHolder
 * hands each holder the item stored at that position. Every city row, including rows inside the
 * nested grids, reports a tap through the cityHit callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2 as City

/**
 * The display metrics are used to convert dp padding values into pixels when rows are bound.
 */
class CityListAdapter(
        private val context: Context,
        private val display: DisplayMetrics,
        private val cityHit: (City) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var cities = arrayOf<City>()
    private var historyCities = arrayOf<City>()
    private var hotCities = arrayOf<City>()
    private var currentCity: City? = null
    /**
     * Read only inside buildItems, so changing it has no effect until setCities or
     * setSearchResults runs again.
     */
    var showCurrentCity = false
    private var searchResults = arrayOf<City>()
    /**
     * While true, buildItems emits only the search-result section and skips the current, history,
     * hot and alphabetical sections.
     */
    private var searching = false
    /**
     * Cached result of buildItems and returned by getItemCount; it only changes when the maps are
     * rebuilt.
     */
    private var itemCount = 0
    private var viewTypes = hashMapOf<Int, Int>()
    private var items = hashMapOf<Int, Any?>()
    /**
     * Maps each section key (a two-character label prefix or an upper-case letter) to the position
     * of its header row, for jumping to a section.
     */
    var sectionIndexes = hashMapOf<String, Int>()
    var sectionTitles = arrayOf<String>()
    private val inflater: LayoutInflater
    /**
     * Called at the end of buildItems, after the section maps are filled but before itemCount is
     * updated and before the list is notified.
     */
    var onItemsUpdated: () -> Unit = {}

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * A null array is treated as empty, and searching is reset, so the full sectioned list is
     * shown again.
     */
    fun setCities(cities: Array<City>?, historyCities: Array<City>?, hotCities: Array<City>?, currentCity: City?) {
        this.cities = cities ?: arrayOf()
        this.historyCities = historyCities ?: arrayOf()
        this.hotCities = hotCities ?: arrayOf()
        this.currentCity = currentCity
        searching = false
        itemCount = buildItems()
        notifyDataSetChanged()
    }

    /**
     * Only the results array is replaced; the city, history and hot arrays are kept for when
     * setCities later ends the search.
     */
    fun setSearchResults(searchCities: Array<City>?) {
        searchResults = searchCities ?: arrayOf()
        searching = true
        itemCount = buildItems()
        notifyDataSetChanged()
    }

    // Rebuilds the position-to-view-type and position-to-item maps plus the section index; returns the item count
    private fun buildItems(): Int {
        // offset always holds the position of the last row written, and each later section
        // pre-increments it before writing.
        var offset = 0
        viewTypes.clear()
        items.clear()
        sectionIndexes.clear()
        sectionTitles = arrayOf()
        if (showCurrentCity && !searching) {
            val title = context.getString(R.string.label_current_city)
            // The section key is the first two characters of the label, so each label must be at
            // least two characters long.
            sectionIndexes[title.substring(0, 2)] = offset
            sectionTitles += title.substring(0, 2)

            viewTypes[offset] = TYPE_HEADER
            items[offset] = context.getString(R.string.label_current_city)
            offset++

            if (currentCity == null) {
                // When the location is unknown, a new City that carries only the failure label is
                // shown in the clickable slot instead.
                val cutCity = City()
                cutCity.name = context.getString(R.string.label_loc_failed)
                viewTypes[offset] = TYPE_CITY_CLICK
                items[offset] = cutCity
            } else {
                viewTypes[offset] = TYPE_CITY_CLICK
                items[offset] = currentCity
            }
        } else {
            // With no current-city rows, offset becomes -1, so the next section's increment places
            // its header at position 0.
            offset--
        }
        if (historyCities.isNotEmpty() && !searching) {
            offset++
            val title = context.getString(R.string.label_his_city)
            sectionIndexes[title.substring(0, 2)] = offset
            sectionTitles += title.substring(0, 2)

            viewTypes[offset] = TYPE_HEADER
            items[offset] = context.getString(R.string.label_his_city)
            offset++

            viewTypes[offset] = TYPE_CITY_GROUP
            // The whole array becomes one row, which a CityGroupHolder shows as a grid.
            items[offset] = historyCities
        }
        if (hotCities.isNotEmpty() && !searching) {
            offset++
            val title = context.getString(R.string.label_hot_city)
            sectionIndexes[title.substring(0, 2)] = offset
            sectionTitles += title.substring(0, 2)
            viewTypes[offset] = TYPE_HEADER
            items[offset] = context.getString(R.string.label_hot_city)
            offset++
            viewTypes[offset] = TYPE_CITY_GROUP
            items[offset] = hotCities
        }
        if (cities.isNotEmpty() && !searching) {
            // Holds the lower-case first pinyin letter of the previous city, so a new letter
            // header is added only when that letter changes; this expects the cities to be ordered
            // by pinyin.
            var previousFirst = ""
            cities.forEach {
                var firstChar: String
                // A city with null or empty pinyin gets no header of its own and joins the current
                // letter section.
                if (!it.pinyin.isNullOrEmpty()) {
                    firstChar = it.pinyin!!.substring(0, 1)
                    if (firstChar != previousFirst) {
                        previousFirst = it.pinyin!!.substring(0, 1)
                        // The comparison uses the raw letter, while the header text and section
                        // key use the upper-case form.
                        firstChar = firstChar.toUpperCase()
                        offset++
                        sectionIndexes[firstChar] = offset
                        sectionTitles += firstChar

                        viewTypes[offset] = TYPE_HEADER
                        items[offset] = firstChar
                    }
                }
                // Example: with no other sections and cities with pinyin "beijing" then "baoding",
                // offset goes -1, then 0 for header B, 1 for the first city and 2 for the second;
                // no new header is added because both start with "b".
                offset++
                viewTypes[offset] = TYPE_CITY_PLAIN
                items[offset] = it

            }
        }
        // An empty result set adds no rows at all, not even the header, so offset stays -1.
        if (searching && searchResults.isNotEmpty()) {
            offset++
            viewTypes[offset] = TYPE_HEADER
            items[offset] = context.getString(R.string.label_search_result)
            searchResults.forEach {
                offset++
                viewTypes[offset] = TYPE_CITY_PLAIN
                items[offset] = it
            }
        }
        onItemsUpdated()
        // offset is the last used position, so the count is offset + 1; an offset of -1 (nothing
        // emitted) gives 0.
        return if (offset >= 0) offset + 1 else 0
    }

    /**
     * The cast relies on onCreateViewHolder returning only CityViewHolder subclasses.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as CityViewHolder?)?.bind(items[position], context)
    }

    /**
     * All row kinds except the group share the item_city layout, so each bind method sets padding,
     * colours and visibility itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: CityViewHolder
        if (viewType == TYPE_CITY_CLICK) {
            val itemView = inflater.inflate(R.layout.item_city, parent, false)
            viewHolder = CityHolder(itemView)
        } else if (viewType == TYPE_HEADER) {
            val itemView = inflater.inflate(R.layout.item_city, parent, false)
            viewHolder = HeaderHolder(itemView)
        } else if (viewType == TYPE_CITY_PLAIN) {
            val itemView = inflater.inflate(R.layout.item_city, parent, false)
            viewHolder = CityButtonHolder(itemView)
        } else if (viewType == TYPE_CITY_GROUP) {
            val itemView = inflater.inflate(R.layout.item_city_group, parent, false)
            viewHolder = CityGroupHolder(itemView)
        } else {
            // Reached for the -1 type that getItemViewType returns for a position with no entry in
            // the map.
            val itemView = inflater.inflate(R.layout.item_city, parent, false)
            viewHolder = CityButtonHolder(itemView)
        }
        return viewHolder
    }

    override fun getItemCount() = itemCount

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: -1
    }

    abstract class CityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(item: Any?, context: Context) {
        }
    }

    inner class HeaderHolder(view: View) : CityViewHolder(view) {
        /**
         * Headers whose text matches one of the three fixed section labels get a white background;
         * letter headers and the search-result header get gray.
         */
        override fun bind(item: Any?, context: Context) {
            val title = item as String
            if (title == context.getString(R.string.label_current_city)
                    || title == context.getString(R.string.label_his_city)
                    || title == context.getString(R.string.label_hot_city)) {
                itemView.setBackgroundResource(R.drawable.bg_white)
            } else itemView.setBackgroundResource(R.drawable.bg_gray)
            itemView.findViewById<TextView>(R.id.city_text).setPadding(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, display).toInt())
            itemView.findViewById<TextView>(R.id.city_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
            itemView.findViewById<TextView>(R.id.city_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.normal_text_size))
            // Headers hide the divider and the tag icon that city rows show.
            itemView.findViewById<View>(R.id.city_split).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.city_tag).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.city_text).text = title
        }
    }

    inner class CityHolder(view: View) : CityViewHolder(view) {
        /**
         * Used only for the current-city row; it shows the tag icon, which header and plain rows
         * hide.
         */
        override fun bind(item: Any?, context: Context) {
            val city2 = item as City
            itemView.findViewById<ImageView>(R.id.city_tag).visibility = View.VISIBLE
            // Resource id 0 clears any background the recycled view had.
            itemView.setBackgroundResource(0)
            itemView.findViewById<TextView>(R.id.city_text).setPadding(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt())
            itemView.findViewById<TextView>(R.id.city_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.origin_text_color, context.theme))
            itemView.findViewById<TextView>(R.id.city_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.normal_text_size))
            itemView.findViewById<View>(R.id.city_split).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.city_text).text = city2.name
            itemView.setOnClickListener {
                // A tap is passed on only when the city has a non-empty code; otherwise the row
                // does nothing.
                if (!city2.code.isNullOrEmpty()) {
                    cityHit(city2)
                }
            }

        }
    }

    inner class CityButtonHolder(view: View) : CityViewHolder(view) {
        override fun bind(item: Any?, context: Context) {
            val city2 = item as City
            // Plain rows from the alphabetical list and the search results always forward taps,
            // with no check on the code.
            itemView.setBackgroundResource(R.drawable.layout_btn_bg)
            itemView.findViewById<TextView>(R.id.city_text).setPadding(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt())
            itemView.findViewById<TextView>(R.id.city_text).setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
            itemView.findViewById<TextView>(R.id.city_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.normal_text_size))
            itemView.findViewById<View>(R.id.city_split).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.city_tag).visibility = View.GONE

            itemView.findViewById<TextView>(R.id.city_text).text = city2.name
            itemView.setOnClickListener { cityHit(city2) }
        }
    }

    inner class CityGroupHolder(view: View) : CityViewHolder(view) {
        /**
         * Each group holder owns its own nested grid adapter, created once and reused for every
         * array bound to this holder.
         */
        private var gridAdapter: GroupCityAdapter

        init {
            gridAdapter = GroupCityAdapter(context, {
                cityHit(it)
            })
            // Cities in a group are laid out three per row.
            val layoutManager = GridLayoutManager(context, 3)
            itemView.findViewById<RecyclerView>(R.id.city_group_rv).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.city_group_rv).adapter = gridAdapter
        }

        override fun bind(item: Any?, context: Context) {
            // The cast is unchecked; buildItems only ever stores City arrays under the group type.
            val groupCities = item as Array<City>
            gridAdapter.items = groupCities
            gridAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * The four type values are distinct and none of them is -1, the value getItemViewType uses
         * for positions it does not know.
         */
        private var TYPE_CITY_CLICK = 102
        private var TYPE_CITY_PLAIN = 105
        private var TYPE_HEADER = 112
        private var TYPE_CITY_GROUP = 113
    }
}
