/*
 * A bottom dialog lets the user pick a province, a city and a district from three linked wheels,
 * using data loaded from LocalDataStore. Each wheel's adapter reads a shared list that the handler
 * refills in place. Turning the province wheel queues a delayed message that reloads cities and
 * districts and resets both lower wheels. Turning the city wheel queues a reload of districts
 * only. The done button first applies any queued reload, then passes the three selected names to
 * the listener.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.View
import ben.upsilon.pickerview.WheelView
import ben.upsilon.pickerview.b_2
import ben.upsilon.pickerview.d
import ben.upsilon.pickerview.e
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.util.LocalDataStore

class CityPickerDialog
/**
 * 选择地区的对话框
 *
 * @param listener 三个参数分别为省、市、县/区
 */
(context: Context, theme: Int = R.style.AppDialog_White_Bottom, listener: (String, String, String) -> Unit) : BaseDialog(context, theme) {

    // These are the province, city and district wheels in that order; each one's current index
    // selects an entry in mProvinces, mCities or mCounties.
    lateinit var opts1: WheelView
    lateinit var opts2: WheelView
    lateinit var opts3: WheelView

    internal var provinceAdapter: b_2? = null
    internal var cityAdapter: b_2? = null
    internal var countyAdapter: b_2? = null

    // The adapters read these lists on every call, so changing a list's contents changes what its
    // wheel shows; the list objects themselves are never replaced.
    private val mProvinces = ArrayList<CnProvince>()
    private val mCities = ArrayList<CnCity>()
    private val mCounties = ArrayList<CnDistrict>()

    // Handler() binds to the looper of the thread that builds the dialog, so the delayed reloads
    // run on that thread.
    private val mHandler: Handler

    init {
        setBottomStyle()
        val view = getLayoutInflater().inflate(R.layout.dialog_city_picker, null)
        setContentViews(view)
        // The province list loads once; setDefaultArea then fills cities and districts for the
        // first province and its first city.
        mProvinces.addAll(LocalDataStore.getProvinces(mContext))
        initViews()
        setDefaultArea()
        findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener {
            // This applies any reload still waiting out its 200 ms delay, so the city and district
            // lists belong to the rows now shown before they are indexed below.
            flushPendingUpdates()
            // Each value is the list entry at its wheel's current index, or null when that list is
            // empty.
            val provinceCode = if (mProvinces.size > 0) mProvinces[opts1.getCurrentItem()] else null
            val cityCode = if (mCities.size > 0) mCities[opts2.getCurrentItem()] else null
            val districtCode = if (mCounties.size > 0) mCounties[opts3.getCurrentItem()] else null
            listener(provinceCode?.provincename!!, cityCode?.cityname!!, districtCode?.districtname!!)
            dismiss()
        }
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // A message that arrives after the dialog is no longer showing is dropped.
                if (!isShowing())
                    return
                when (msg.what) {
                    // On a province change, cities reload for mProvinces[arg1], then districts
                    // reload for the new first city. For example, stopping the province wheel on 3
                    // loads the cities of mProvinces[3] and the districts of the new mCities[0].
                    UPDATE_CITY_WHEEL -> {
                        mCities.clear()
                        mCities.addAll(LocalDataStore.getCitiesByProvince(mContext, mProvinces[msg.arg1].id))
                        opts2.a(true)
                        opts2.`setCurrentItem$2563266`(0)
                        mCounties.clear()
                        mCounties.addAll(LocalDataStore.getDistrictsByCity(mContext, mCities[0].id))
                        opts3.a(true)
                        opts3.`setCurrentItem$2563266`(0)
                    }
                    // On a city change, only the districts of mCities[arg1] reload.
                    UPDATE_COUNTY_WHEEL -> {
                        mCounties.clear()
                        mCounties.addAll(LocalDataStore.getDistrictsByCity(mContext, mCities[msg.arg1].id))
                        opts3.a(true)
                        opts3.`setCurrentItem$2563266`(0)
                    }
                }
            }
        }
    }

    private fun flushPendingUpdates() {
        // The queued message is replaced by a direct call that uses the wheel's current index.
        // Province goes first because its reload replaces mCities, which the district reload then
        // indexes.
        if (mHandler.hasMessages(UPDATE_CITY_WHEEL)) {
            mHandler.removeMessages(UPDATE_CITY_WHEEL)
            mHandler.handleMessage(Message.obtain(mHandler, UPDATE_CITY_WHEEL, opts1.getCurrentItem(), 0))
        }
        if (mHandler.hasMessages(UPDATE_COUNTY_WHEEL)) {
            mHandler.removeMessages(UPDATE_COUNTY_WHEEL)
            mHandler.handleMessage(Message.obtain(mHandler, UPDATE_COUNTY_WHEEL, opts2.getCurrentItem(), 0))
        }
    }

    /**
     * 设置默认显示的地址（第一个省、第一个市、第一个区）
     */
    private fun setDefaultArea() {
        mCities.clear()
        mCities.addAll(LocalDataStore.getCitiesByProvince(mContext, mProvinces[0].id))
        mCounties.clear()
        mCounties.addAll(LocalDataStore.getDistrictsByCity(mContext, mCities[0].id))
    }

    private fun initViews() {
        // 地区
        opts1 = findViewById(R.id.wv_opt1) as WheelView
        opts2 = findViewById(R.id.wv_opt2) as WheelView
        opts3 = findViewById(R.id.wv_opt3) as WheelView

        // Count and labels come from the shared lists at the moment of each call.
        provinceAdapter = object : b_2(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mProvinces.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mProvinces[index].provincename
            }
        }

        cityAdapter = object : b_2(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mCities.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mCities[index].cityname
            }
        }

        countyAdapter = object : b_2(mContext, R.layout.item_wheel_opts_text) {
            override fun getItemsCount(): Int {
                return mCounties.size
            }

            override fun getItemText(index: Int): CharSequence {
                return mCounties[index].districtname
            }
        }
        opts1.setViewAdapter(provinceAdapter)
        opts1.setCyclic(false)
        opts1.setVisibleItems(DEFAULT_ITEMS)
        opts2.setViewAdapter(cityAdapter)
        opts2.setCyclic(false)
        opts2.setVisibleItems(DEFAULT_ITEMS)
        opts3.setViewAdapter(countyAdapter)
        opts3.setCyclic(false)
        opts3.setVisibleItems(DEFAULT_ITEMS)

        // Clicking a row other than the current one calls a(item, true, 500) on that wheel;
        // clicking the current row does nothing.
        val clickListener = object : e {
            override fun onItemClicked(view: WheelView?, item: Int) {
                if (item != view!!.getCurrentItem()) {
                    view!!.a(item, true, 500)
                }
            }
        }
        opts1.a(clickListener)
        opts2.a(clickListener)
        opts3.a(clickListener)

        // Each change cancels any pending city reload and queues a new one 200 ms later. Scrolling
        // quickly through several provinces therefore reloads cities once, for the last value.
        opts1.a(object : d {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                mHandler.removeMessages(UPDATE_CITY_WHEEL)
                val msg = Message.obtain()
                msg.what = UPDATE_CITY_WHEEL
                msg.arg1 = newValue
                mHandler.sendMessageDelayed(msg, 200)
            }
        })

        // The city wheel uses the same cancel-and-requeue pattern, but it reloads districts only.
        opts2.a(object : d {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                mHandler.removeMessages(UPDATE_COUNTY_WHEEL)
                val msg = Message.obtain()
                msg.what = UPDATE_COUNTY_WHEEL
                msg.arg1 = newValue
                mHandler.sendMessageDelayed(msg, 200)
            }
        })
    }

    companion object {

        /**
         * These are the handler's message codes; the done button also uses them to find and cancel
         * queued reloads.
         */
        private val UPDATE_CITY_WHEEL = 11
        private val UPDATE_COUNTY_WHEEL = 12
        /**
         * This is the row count passed to setVisibleItems for all three wheels.
         */
        private val DEFAULT_ITEMS = 5
    }
}
