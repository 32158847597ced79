/*
 * Shows cities in one RecyclerView, grouped under letter headers. updateCities fills two maps
 * keyed by row position, one for the row's view type and one for its item. It also rebuilds the
 * letter index that callers read through letters and letterPositions. getItemViewType,
 * onCreateViewHolder and onBindViewHolder then read the maps back. Both row kinds inflate the same
 * item_city layout and differ only in how bind styles it, and a tap on a city row hands its
 * TrafficCity to cityHit.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.TrafficCity
import kotlinx.android.synthetic.main.item_city.view.*

class CityAdapter(
        private val context: Context,
        private val display: DisplayMetrics,
        private val cityHit: (TrafficCity) -> Unit
) : RecyclerView.Adapter<CityAdapter.BaseViewHolder>() {
    // Row count reported to the RecyclerView; only updateCities changes it, and only after the
    // maps are rebuilt.
    private var itemTotal = 0
    private val viewTypes = hashMapOf<Int, Int>()
    private val items = hashMapOf<Int, Any>()
    // Maps each upper-cased initial to a row index. The first letter maps to its header row 0, but
    // later letters map to the row after their header: for pinyin a, a, b the entries are A=0 and
    // B=4, with B's header at row 3.
    var letterPositions = hashMapOf<String, Int>()
    // Initials in the order their headers appear, so [A, B] for the example above.
    var letters = arrayOf<String>()
    private var cities = arrayOf<TrafficCity>()
    private val inflater = LayoutInflater.from(context)
    // Called from updateCities after letters and letterPositions are rebuilt, but before itemTotal
    // changes and before the list is notified.
    var onUpdated: () -> Unit = {}

    override fun onBindViewHolder(holder: BaseViewHolder?, position: Int) {
        // The item comes back as Any, and each holder's bind casts it to the type it expects.
        holder?.bind(items.get(position), context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        // Every branch inflates item_city and only the holder class differs; the -1 that
        // getItemViewType returns for an unknown row falls into the else branch as a letter
        // holder.
        when (viewType) {
            cityViewType -> {
                val view = inflater.inflate(R.layout.item_city, parent, false)
                return CityViewHolder(view)
            }
            letterViewType -> {
                val view = inflater.inflate(R.layout.item_city, parent, false)
                return LetterViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_city, parent, false)
                return LetterViewHolder(view)
            }
        }
    }

    // Flattens the cities into rows, with a letter header before each new pinyin initial
    fun updateCities(newCities: Array<TrafficCity>?) {
        cities = newCities ?: arrayOf()
        viewTypes.clear()
        items.clear()
        letterPositions.clear()
        letters = arrayOf()
        var currentTag = ""
        var position = -1
        for (city in cities) {
            val pinyin = city.pinyin
            // A city with null or empty pinyin gets no header of its own and is listed under the
            // current letter.
            if (pinyin != null && pinyin.isNotEmpty()) {
                val firstLetter = pinyin.substring(0, 1)
                // The raw first character is compared before upper-casing, so this check is
                // case-sensitive.
                if (firstLetter != currentTag) {
                    currentTag = pinyin.substring(0, 1)
                    val upperTag = currentTag.toUpperCase()
                    position++
                    letterPositions[upperTag] = if (position == 0) 0 else position + 1
                    letters = letters + upperTag
                    viewTypes[position] = letterViewType
                    items[position] = upperTag
                }
            }
            // Each city takes the next row, so headers and cities fill positions from 0 up with no
            // gaps.
            viewTypes[++position] = cityViewType
            items[position] = city
        }
        onUpdated()
        // Empty input leaves position at -1, which gives zero rows.
        itemTotal = if (position >= 0) position + 1 else 0
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemTotal
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes.get(position) ?: -1
    }

    abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(item: Any?, context: Context) {}
    }

    inner class CityViewHolder(view: View) : BaseViewHolder(view) {

        override fun bind(item: Any?, context: Context) {
            val city = item as TrafficCity
            // Every property is set on each bind because a holder is reused for other cities and
            // must not keep values from an earlier row.
            itemView.setBackgroundResource(R.drawable.layout_btn_bg)
            // Converts 15dp side padding and 18dp vertical padding to pixels with the given
            // display metrics, truncating the result; at density 2.0 that is 30 and 36 px.
            itemView.city_text.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, display).toInt())
            itemView.city_text.setTextColor(ResourcesCompat.getColor(context.resources, R.color.normal_text_color, context.theme))
            // getDimension already returns pixels, so the size is applied as PX to avoid scaling
            // it a second time.
            itemView.city_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.normal_text_size))
            itemView.city_split.visibility = View.VISIBLE
            itemView.city_tag.visibility = View.GONE
            itemView.city_text.text = city.name
            // The listener is replaced on each bind so that it captures this row's city; VdsAgent
            // is told of the click before cityHit runs.
            itemView.setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(view: View?) {
                    VdsAgent.onClick(this, view)
                    cityHit(city)
                }
            })
        }
    }

    inner class LetterViewHolder(view: View) : BaseViewHolder(view) {

        override fun bind(item: Any?, context: Context) {
            val letter = item as String
            // Header rows use the same layout with a gray background, 6dp vertical padding and the
            // divider hidden.
            itemView.setBackgroundResource(R.drawable.bg_gray)
            itemView.city_text.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, display).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, display).toInt())
            itemView.city_text.setTextColor(ResourcesCompat.getColor(context.resources, R.color.dark_gray_text_color, context.theme))
            itemView.city_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.normal_text_size))
            itemView.city_split.visibility = View.GONE
            itemView.city_tag.visibility = View.GONE
            itemView.city_text.text = letter
        }
    }

    companion object {
        /**
         * Distinct keys that tell the two row kinds apart in viewTypes and in onCreateViewHolder.
         */
        private var cityViewType = 102
        private var letterViewType = 103
    }
}
