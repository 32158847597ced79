/*
 * Feeds a RecyclerView a list of Scenic entries, optionally preceded by one header row built from
 * a JsonObject. When header is non-null it takes position 0 and every item index shifts down by
 * one. getItemCount, getItemViewType and onBindViewHolder all apply that same rule, so they stay
 * consistent for any value of header. View type 256 builds a ScenicViewHolder and any other type
 * builds a StrategyViewHolder. Both holders bind through BaseViewHolder.bind and report taps
 * through the two callback properties.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Scenic
import com.lorrelix.homeinn.view.RoundImageView

class HotItemAdapter(private val context: Context, private val displayMetrics: DisplayMetrics) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    var items: Array<Scenic> = arrayOf()
    var header: JsonObject? = null
    val parser = Gson()
    private val gridParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.act_padings)) / 2)
    private val topMarginParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    private val marginParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Both callbacks default to no-ops, so a tap before a caller assigns them does nothing.
     * onScenicClick receives the tapped Scenic's id, and onCityClick receives the header's
     * city_code string.
     */
    var onScenicClick: (String) -> Unit = {}
    var onCityClick: (String) -> Unit = {}

    init {
        topMarginParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                0)
        marginParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, displayMetrics).toInt())

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The position-0 check must match getItemViewType exactly, otherwise a ScenicViewHolder
        // could receive the JsonObject or the reverse, and the holder would fail its cast.
        val baseHolder = holder as BaseViewHolder?
        when (header == null || position != 0) {
            // The header offset converts adapter positions to array indices: with a header,
            // position 3 reads items[2]; without one, position 3 reads items[3].
            true -> baseHolder?.bind(items[position - if (header == null) {
                0
            } else {
                1
            }], context)
            else -> baseHolder?.bind(header, context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        val viewHolder: BaseViewHolder?
        when (viewType) {
            // Only scenic rows report 256; the header row reports 272 and falls through to the
            // strategy layout.
            256 -> viewHolder = ScenicViewHolder(inflater.inflate(R.layout.item_hot_scenic, parent, false))
            else -> viewHolder = StrategyViewHolder(inflater.inflate(R.layout.item_hot_strategy, parent, false))
        }

        return viewHolder
    }

    /**
     * The header adds exactly one row: 5 items plus a header gives 6 positions, and an empty items
     * array with a header still shows one row.
     */
    override fun getItemCount(): Int = if (header == null) {
        items.size
    } else {
        items.size + 1
    }

    // The header row (a strategy) is shown first when present; all other rows are scenic items.
    override fun getItemViewType(position: Int): Int {
        // The header type is 256 or 16, which is 272, so it differs from the scenic type 256.
        when (header == null || position != 0) {
            true -> return 256
            else -> return 256 or 16
        }
    }


    inner class ScenicViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun bind(o: Any?, context: Context) {
            val scenic = o as Scenic?
            when (scenic != null) {
                true -> {
                    // Binding requires the adapter's Context to be an Activity, or this cast
                    // throws. When the Activity is finishing, only the image load is skipped; the
                    // text and click listener are still set.
                    val activity = context as Activity
                    when (activity.isFinishing) {
                        false -> {
                            Glide.with(activity).load(scenic?.avatar).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<RoundImageView>(R.id.scenic_icon))
                        }
                        else -> {}
                    }
                    itemView.findViewById<TextView>(R.id.scenic_name).setText(scenic.name)
                    itemView.findViewById<TextView>(R.id.scenic_desp).setText(scenic.desp)
                    // Each bind installs a new listener capturing this row's Scenic, replacing the
                    // one left by the view's previous use.
                    itemView.setOnClickListener(object : View.OnClickListener {
                        @Instrumented
                        override fun onClick(v: View?) {
                            VdsAgent.onClick(this, v)
                            onScenicClick(scenic.id)
                        }
                    })
                }
                else -> {}
            }
        }
    }

    inner class StrategyViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun bind(o: Any?, context: Context) {
            val scenic = o as JsonObject?
            when (scenic != null) {
                true -> {
                    // The header image's corners are reset to square before loading, so this view
                    // never shows rounded corners.
                    itemView.findViewById<RoundImageView>(R.id.strategy_avatar).setCornerRadii(0f, 0f, 0f, 0f)
                    val activity = context as Activity
                    when (activity.isFinishing) {
                        false -> {
                            // The header JSON must hold string values for image, name, title and
                            // city_code; a missing key makes get return null and the asString call
                            // fails.
                            Glide.with(activity).load(scenic.get("image").asString).placeholder(R.drawable.default_homeinns_icon).into(itemView.findViewById<RoundImageView>(R.id.strategy_avatar))
                        }
                        else -> {}
                    }
                    itemView.findViewById<TextView>(R.id.strategy_name).setText(scenic.get("name").asString)
                    itemView.findViewById<TextView>(R.id.strategy_desp).setText(scenic.get("title").asString)
                    itemView.setOnClickListener(object : View.OnClickListener {
                        @Instrumented
                        override fun onClick(v: View?) {
                            VdsAgent.onClick(this, v)
                            onCityClick(scenic.get("city_code").asString)
                        }
                    })
                }
                else -> {}
            }
        }
    }

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The base implementation does nothing; each concrete holder casts o to the type it
         * expects.
         */
        open fun bind(o: Any?, context: Context) {

        }
    }
}
