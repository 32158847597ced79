/*
 * Shows brands grouped by category in a RecyclerView, with one row per category: a title and a
 * grid of brand images three across. Categories and their brands are read once from LocalDataStore
 * when the adapter is built, so later changes to the store are not seen. Tapping an image passes
 * the BrandInfo held in its tag to onBrandClick.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.util.LocalDataStore

/**
 * The context must be an Activity, because binding casts it to one before loading images.
 */
class BrandAdapter(val context: Context, val onBrandClick: (BrandInfo) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var brands: List<BrandInfo>

    val inflater = LayoutInflater.from(context)

    /**
     * Holds each category's brands, keyed by category name, so bind can look them up by the name
     * on the row.
     */
    var brandsByCategory = hashMapOf<String, List<BrandInfo>>()

    init {
        brands = LocalDataStore.getBrandCategories(context)
        brands.forEach {
            brandsByCategory.put(it.category, LocalDataStore.getBrandsByCategory(context, it.category))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, i: Int) {
        (holder as BrandHolder?)?.bind(brands[i], context)
    }

    /**
     * Every position uses the same layout and holder, whatever the view type.
     */
    override fun onCreateViewHolder(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_brands, group, false)
        return BrandGroupHolder(view)
    }

    inner class BrandGroupHolder(view: View) : BrandHolder(view) {
        override fun bind(content: BrandInfo, context: Context) {
            itemView.findViewById<TextView>(R.id.brand_group_name).text = content.category
            val group = brandsByCategory.get(content.category)

            // Brands are laid out three per row
            val size = group?.size ?: 0
            // The row count is size divided by three, rounded up. For example, 7 brands give 7/3 =
            // 2 plus one, so 3 rows, and the last row shows brand 6 followed by two blank cells.
            val total = if(size%3==0) size/3 else size/3 +1
            val contain = itemView.findViewById<LinearLayout>(R.id.brand_group_container)
            // The container is cleared first because a recycled holder still carries the rows of
            // its previous category.
            contain.removeAllViews()
            for (i in 0 until total) {
                val groupView = inflater.inflate(R.layout.item_brand_group, contain, false) as ViewGroup
                if (group == null || group.isEmpty()) {
                    itemView.findViewById<TextView>(R.id.brand_group_name).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.brand_group_container).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.brand_group_name).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.brand_group_container).visibility = View.VISIBLE

                    for (j in 0..2) {
                        // Cell j of row i shows brand 3*i+j. A cell past the end of the list, or
                        // one whose brand has an empty code, is made INVISIBLE so the row keeps
                        // its three-column spacing. Its tag is also cleared so a recycled cell
                        // cannot report an old brand.
                        if (group.size <= 3 * i + j || group[3 * i + j].code.isEmpty()) {
                            groupView.getChildAt(j).setTag(R.id.tag_first, null)
                            groupView.getChildAt(j).visibility = View.INVISIBLE
                        } else {
                            groupView.getChildAt(j).visibility = View.VISIBLE
                            groupView.getChildAt(j).setTag(R.id.tag_first, group[3 * i + j])
                            val activity = this@BrandAdapter.context as Activity
                            // Images are loaded only while the activity is not finishing.
                            if (!activity.isFinishing) {
                                Glide.with(activity).load(group[3 * i + j].picture).into(groupView.getChildAt(j) as ImageView)
                            }
                        }
                        // The listener reads the tag when the cell is tapped, so a blank cell with
                        // a null tag does nothing.
                        groupView.getChildAt(j).setOnClickListener{
                            var info=it.getTag(R.id.tag_first) as BrandInfo?
                            info?.let {
                                onBrandClick(info)
                            }
                        }
                        // The row is added to the container once its third cell is set.
                        if (j == 2) {
                            contain.addView(groupView)
                            break
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // There is one item per category.
        return brands.size
    }

    abstract class BrandHolder(view: View) : RecyclerView.ViewHolder(view), BrandBinder

    interface BrandBinder {
        fun bind(brand: BrandInfo, context: Context)
    }
}
