/*
 * Shows a bottom-sheet brand picker with two linked lists: categories on the left, and on the
 * right the brands of the chosen category, led by an "all brands" row. Categories and their brands
 * are read once from LocalDataStore during construction into dataMap, and currentCate and
 * curBrands pick which brand list is shown. Three maps hold the selection that both adapters read:
 * selBrandMap by brand code, selCategMap for categories with any pick, and allCategMap for
 * categories picked in full. Each click updates these maps and then refreshes both adapters; the
 * done button passes selBrandMap to the callback and dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.util.LocalDataStore

/**
 * done receives selBrandMap itself, not a copy.
 */
class HotelBrandDialog(context: Context,
                       theme: Int = R.style.AppDialog_tans_Bottom,
                       val done:(brands: HashMap<String, BrandInfo>) -> Unit = {})
    :BaseDialog(context, theme) {

    init {
        setBottomStyle()
    }

    private val brand: View = inflater.inflate(R.layout.dialog_brand_sel, null, false)

    // Maps a category name to one of its selected brands; only whether a key is present is read,
    // to show the category marker.
    private var selCategMap = HashMap<String, BrandInfo>()
    // Selected brands keyed by brand code.
    private var selBrandMap = HashMap<String, BrandInfo>()
    // Category name to whether every brand of it is selected; a missing key is read as false.
    private var allCategMap = HashMap<String, Boolean>()
    // Category name to its brands, filled once in the next init block.
    private var dataMap = HashMap<String, List<BrandInfo>>()

    private var category: List<BrandInfo>
    private var currentCate:String
    private var curBrands:List<BrandInfo>

    // Kotlin runs initializers and init blocks in declaration order, so brand is already inflated
    // here, and category, currentCate and curBrands must be assigned before the adapters below are
    // built.
    init {
        setContentViews(brand)
        category = LocalDataStore.queryBrandCategories(mContext, 0)
        category.forEach {
            dataMap[it.category] = LocalDataStore.queryBrands(mContext, it.category, 0)
            allCategMap[it.category] = false
        }
        // With no categories, currentCate is "" and curBrands falls back to an empty list because
        // dataMap has no such key.
        currentCate = if (category.isNotEmpty()) category[0].category else ""
        curBrands = dataMap[currentCate]?:mutableListOf()
    }

    private var cateAdapter = CategoryAdapter()
    private var brandAdapter = BrandAdapter()

    init {
        brand.findViewById<ListView>(R.id.category_list).adapter = cateAdapter
        brand.findViewById<ListView>(com.bthhotels.rulv.R.id.brand_list).adapter = brandAdapter

        brand.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            done.invoke(selBrandMap)
            dismiss()
        }
        // Clearing also drops the false entries in allCategMap, which is harmless because missing
        // keys count as not selected.
        brand.findViewById<View>(R.id.btn_clear).setOnClickListener {
            selCategMap.clear()
            selBrandMap.clear()
            allCategMap.clear()
            cateAdapter.notifyDataSetChanged()
            brandAdapter.notifyDataSetChanged()
        }
    }

    // Rebuilds all selection state from a given map. Example: a category A with two brands, both
    // passed in, gives selCategMap[A] set to one of them and allCategMap[A] = true.
    fun setSelBrand(brands: HashMap<String, BrandInfo>) {
        selBrandMap.clear()
        selCategMap.clear()
        allCategMap.clear()
        selBrandMap.putAll(brands)
        brands.values.forEach {
            selCategMap[it.category] = it
        }
        selCategMap.values.forEach {
            allCategMap[it.category] = isAllCategorySel(it.category)
        }
        cateAdapter.notifyDataSetChanged()
        brandAdapter.notifyDataSetChanged()
    }

    // Removes every brand of cate from the selection by code; an unknown category changes nothing.
    private fun clearCategoryBrand(cate: String) {
        dataMap[cate]?.let {
            if (it.isNotEmpty()) {
                it.forEach {
                    selBrandMap.remove(it.code)
                }
            }
        }
    }

    // Adds every brand of cate to the selection, keyed by code.
    private fun addAllCategoryBrand(cate: String) {
        dataMap[cate]?.let {
            if (it.isNotEmpty()) {
                it.forEach {
                    selBrandMap[it.code] = it
                }
            }
        }
    }

    // True only for a non-empty category whose every brand code is selected: 3 brands with 2
    // selected gives n = 2, not 3, so false.
    private fun isAllCategorySel(cate: String):Boolean {
        dataMap[cate]?.let {
            if (it.isNotEmpty()) {
                var n = 0
                it.forEach {
                    if (selBrandMap[it.code] != null) {
                        n++
                    }
                }
                if (n == it.size) {
                    return true
                }
            }
        }
        return false
    }

    // True when at least one brand of a known, non-empty category is selected.
    private fun isCategorySel(cate: String):Boolean {
        dataMap[cate]?.let {
            if (it.isNotEmpty()) {
                var n = 0
                it.forEach {
                    if (selBrandMap[it.code] != null) {
                        n++
                    }
                }
                if (n > 0) {
                    return true
                }
            }
        }
        return false
    }

    inner class CategoryAdapter: BaseAdapter() {
        /**
         * Every marker and colour is set on each call, so a recycled convertView keeps no state
         * from its previous row.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            var cv = convertView
            if (cv == null) {
                cv = inflater.inflate(R.layout.item_sel_brand_category, null, false)
            }
            val g = category[pos]
            cv!!.findViewById<TextView>(R.id.category_name).text = g.category
            if (selCategMap[g.category] != null) {
                cv.findViewById<View>(R.id.category_sel_tag).visibility = View.VISIBLE
            } else {
                cv.findViewById<View>(R.id.category_sel_tag).visibility = View.GONE
            }
            // The current category gets the white background and sel_tag; all others are gray.
            if (g.category == currentCate) {
                cv.findViewById<View>(R.id.sel_tag).visibility = View.VISIBLE
                cv.setBackgroundColor(ResourcesCompat.getColor(mContext.resources, R.color.white_bg_color, mContext.theme))
            } else {
                cv.findViewById<View>(R.id.sel_tag).visibility = View.GONE
                cv.setBackgroundColor(ResourcesCompat.getColor(mContext.resources, R.color.gray_bg_color, mContext.theme))
            }
            cv.tag = g
            cv.setOnClickListener {
                val cur = it.tag as BrandInfo?
                if (cur != null) {
                    currentCate = cur.category
                    // The non-null assertion holds because init put every listed category into
                    // dataMap.
                    curBrands = dataMap[currentCate]!!
                    brandAdapter.notifyDataSetChanged()
                    notifyDataSetChanged()
                }
            }
            return cv
        }

        override fun getItem(pos: Int): Any {
            return category[pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            return category.size
        }
    }

    inner class BrandAdapter: BaseAdapter() {
        /**
         * Row 0 is the "all brands" row and rows 1..n show curBrands[pos - 1], which is why
         * getCount adds one.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            var cv = convertView
            if (cv == null) {
                cv = inflater.inflate(R.layout.item_brand_checker, null, false)
            }
            // position 0 is the "all brands" row of the current category
            if (pos == 0) {
                cv!!.findViewById<TextView>(R.id.brand_name_text).text = "全部品牌"
                // The row's category is taken from the first brand of the current list.
                val cate = curBrands[0].category
                cv.findViewById<View>(R.id.checker).isSelected = allCategMap[cate] == true
                cv.tag = curBrands[0]
                cv.setOnClickListener {
                    val cur = it.tag as BrandInfo?
                    cur?.let {
                        val tagCate = it.category
                        val v = allCategMap[cate]
                        // Toggles the all-flag; a missing entry counts as false and becomes true.
                        allCategMap[tagCate] = if (v == null) true else !v
                        // Selecting all adds every brand and marks the category; deselecting
                        // removes every brand and the marker.
                        if (allCategMap[tagCate]!!) {
                            selCategMap[tagCate] = curBrands[0]
                            addAllCategoryBrand(it.category)
                        } else {
                            selCategMap.remove(tagCate)
                            clearCategoryBrand(it.category)
                        }
                        cateAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            } else {
                val g = curBrands[pos - 1]
                cv!!.findViewById<TextView>(R.id.brand_name_text).text = g.name
                val cur = selBrandMap[g.code]
                cv.findViewById<View>(R.id.checker).isSelected = cur != null
                cv.tag = g
                cv.setOnClickListener {
                    val cc = it.tag as BrandInfo?
                    if (cc!=null) {
                        // Removing a brand always clears the all-flag. Adding one recomputes it,
                        // e.g. a two-brand category with one already picked becomes true.
                        val s = selBrandMap[cc.code]
                        if (s != null) {
                            selBrandMap.remove(s.code)
                            allCategMap[cc.category] = false
                        } else {
                            selBrandMap[cc.code] = cc
                            allCategMap[cc.category] = isAllCategorySel(cc.category)
                        }
                        // Keeps the category marker while any of its brands is still selected.
                        if (isCategorySel(cc.category)) {
                            selCategMap[cc.category] = cc
                        } else {
                            selCategMap.remove(cc.category)
                        }
                        cateAdapter.notifyDataSetChanged()
                        notifyDataSetChanged()
                    }
                }
            }
            return cv
        }

        /**
         * Rows read their BrandInfo from the view tag, so getItem is not used for it.
         */
        override fun getItem(pos: Int): Any? {
            return null
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        override fun getCount(): Int {
            // One extra row for "all brands".
            return curBrands.size + 1
        }
    }
}
