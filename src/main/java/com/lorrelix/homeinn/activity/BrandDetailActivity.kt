/*
 * Shows one brand: it looks up the brand locally from the launch extras, shows its icon, loads the
 * brand's feature pages from the server, then searches that brand's hotels and lists them as
 * tappable rows. Control runs onCreate → onRetry → brandInfoCallback → hotelListCallback →
 * showHotels. The second request is sent only from the first callback, after brandInfo and the
 * pager pages are set. The hotel callback relies on that order. The fields brand, brandId,
 * brandInfo and adapter carry state between these steps. Tapping a row goes through
 * HotelClickListener and onHotelClick to open HotelRoomActivity.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.PagerAdapter
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.FeatureGroup
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelSearchResult
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_brand_detail.*
import kotlinx.android.synthetic.main.item_hotel.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BrandDetailActivity : BaseActivity() {

    /**
     * Filled by getMetrics in onCreate; only its widthPixels is read, to size the pager and its
     * page margin.
     */
    private val displayMetrics = DisplayMetrics()
    private lateinit var initApi: InitAPIService
    private lateinit var hotelApi: HotelAPIService
    /**
     * Stays empty until onCreate resolves it, either from the extra or from the brand found by
     * code; onRetry sends it to getBrandDetail.
     */
    private var brandId = ""
    private lateinit var toast: ToastDialog
    private lateinit var adapter: InfoAdapter
    private lateinit var inflater: LayoutInflater
    /**
     * Set once in onCreate from LocalDataStore; its code becomes the "brand" filter of the hotel
     * search.
     */
    private var brand: BrandInfo? = null
    /**
     * Set by brandInfoCallback; hotelListCallback later reads its traits again when it rebuilds
     * the pager.
     */
    private var brandInfo: FeatureGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        // Either extra is enough; when both are present the id wins and the code is ignored.
        val idStr = intent.getStringExtra("brand_id")
        val code = intent.getStringExtra("brand_code")
        if (idStr.isNullOrEmpty() && code.isNullOrEmpty()) {
            // Returns before setContentView, so no layout is ever shown; finish is passed as the
            // toast's callback.
            toast.showMessage("品牌信息错误", unit = { finish() })
            return
        }
        if (!idStr.isNullOrEmpty()) {
            brandId = idStr
            brand = LocalDataStore.findBrandById(this, brandId)
            if (brand == null) {
                toast.showMessage("品牌信息错误", unit = { finish() })
                return
            }
        } else {
            brand = LocalDataStore.findBrandByCode(this, code)
            if (brand == null) {
                toast.showMessage("品牌信息错误", unit = { finish() })
                return
            }
            // Derived from the brand found by code, so onRetry always requests by id.
            brandId = brand!!.id.toString()
        }
        setContentView(R.layout.activity_brand_detail)
        // Skips the icon load if the activity is already finishing.
        if (!isFinishing && brand != null) {
            Glide.with(this).load(brand!!.icon).into(img_title)
        }
        initApi = ServiceFactory.initService
        hotelApi = ServiceFactory.getHotelService()
        inflater = LayoutInflater.from(this)
        adapter = InfoAdapter(this)
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Pager pages take 75% of the screen width at a 7:10 aspect ratio
        val width = (75 * displayMetrics.widthPixels / 100f).toInt()
        // Example: at 1080 px wide the page is 810 px wide and 810 * 10 / 7 = 1157 px tall
        // (integer division).
        val params = LinearLayout.LayoutParams(width, width * 10 / 7)
        brand_pager.layoutParams = params
        // The gap between pages is 5% of the screen width, e.g. 54 px at 1080 px.
        brand_pager.pageMargin = (5 * displayMetrics.widthPixels / 100f).toInt()
        brand_pager.adapter = adapter
        onRetry()
    }

    /**
     * Hides the hotel list and shows the loading state before each brand request, so a retry
     * starts from a clean screen.
     */
    override fun onRetry() {
        brand_list.visibility = View.GONE
        showState(BaseActivity.STATE_LOADING)
        initApi.getBrandDetail(brandId)
                .enqueue(brandInfoCallback)
    }

    /**
     * The callback object is built when the activity is constructed, so it already exists when
     * onRetry first enqueues it.
     */
    private val brandInfoCallback = object : Callback<ApiResponse<FeatureGroup>> {
        override fun onFailure(call: Call<ApiResponse<FeatureGroup>>?, t: Throwable?) {
            brand_list?.visibility = View.GONE
            showState(STATE_NO_RESPONSE)
        }

        override fun onResponse(call: Call<ApiResponse<FeatureGroup>>?, response: Response<ApiResponse<FeatureGroup>>?) {
            // Success needs a non-null response, an HTTP success and result_code 0; any other
            // outcome hides the list and shows the no-response state.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                brand_list?.visibility = View.VISIBLE
                brandInfo = response.body()?.data
                adapter.setInfos(brandInfo!!.traits)
                // An empty array hides the hotel header and container until the hotel search
                // answers; the loading state stays until then.
                showHotels(arrayOf())
                val searchParams = HashMap<String, String>()
                val range = DateRange.getRange()
                // Asks for the first page, sorted by "rec", with brand detail enabled.
                searchParams.put("page", "0")
                searchParams.put("sort", "rec")
                searchParams.put("brand", brand!!.code)
                searchParams.put("brand_detail", "1")
                // Elements 1 and 2 of the range are the check-in and check-out dates, sent as
                // yyyy-MM-dd.
                searchParams.put("start_date", HotelUtils.formatDate(range[1], "yyyy-MM-dd"))
                searchParams.put("end_date", HotelUtils.formatDate(range[2], "yyyy-MM-dd"))
                hotelApi.getHotelList(searchParams).enqueue(hotelListCallback)
            } else {
                brand_list?.visibility = View.GONE
                showState(STATE_NO_RESPONSE)
            }
        }
    }

    private val hotelListCallback = object : Callback<ApiResponse<HotelSearchResult>> {
        override fun onFailure(call: Call<ApiResponse<HotelSearchResult>>?, t: Throwable?) {
            // A failed hotel search still shows the brand pages, just without hotels.
            showState(STATE_CONTENT)
        }

        override fun onResponse(call: Call<ApiResponse<HotelSearchResult>>?, response: Response<ApiResponse<HotelSearchResult>>?) {
            if (response != null && response.isSuccessful) {
                // A non-zero result_code leaves the hotel section hidden, but the content state is
                // still shown below.
                if (response.body()?.result_code == 0) {
                    brand_list?.visibility = View.VISIBLE
                    // Rebuilds the pager from the same traits before filling the hotel rows.
                    adapter.setInfos(brandInfo!!.traits)
                    showHotels(response.body()?.data!!.hotels)
                }
            }
            showState(STATE_CONTENT)
        }
    }

    /**
     * Opens the room screen for the tapped hotel, passing its code and name as extras.
     */
    private val onHotelClick = { hotel: Hotel ->
        val intent = Intent(this, HotelRoomActivity::class.java)
        intent.putExtra("hotel_code", hotel.hotel_code)
        intent.putExtra("hotel_name", hotel.name)
        startActivity(intent)
    }

    /**
     * Inner class, so it inflates pages with the activity's inflater. It builds all page views up
     * front in setInfos and hands the prebuilt views to the pager.
     */
    inner class InfoAdapter(private val context: Context) : PagerAdapter() {
        private var infos: Array<FeatureGroup.FeatureItem>? = arrayOf()
        private var pageViews: Array<View> = arrayOf()

        fun setInfos(infos: Array<FeatureGroup.FeatureItem>?) {
            this.infos = infos
            // Null or empty input still yields one page. Otherwise pageCount is the item count
            // divided by 3, rounded up. For example, 7 items give 3 pages and 3 items give 1 page.
            val total = if (infos == null || infos.isEmpty()) 1 else infos.size
            val pageCount = if (total % 3 == 0) total / 3 else total / 3 + 1
            val viewList = ArrayList<View>()
            for (i in 0 until pageCount) {
                val pageLayout = inflater.inflate(R.layout.item_brand_info, null, false) as ViewGroup
                val activity = context as Activity?
                if (infos == null || infos.isEmpty() || activity == null || activity.isFinishing) {
                    pageLayout.findViewById<ImageView>(R.id.brand_img).setImageResource(0)
                } else {
                    Glide.with(activity).load(infos[i].picture).into(pageLayout.findViewById<ImageView>(R.id.brand_img))
                }
                // Texts are set only for pages with a matching item; the placeholder page keeps
                // the layout's defaults.
                if (infos != null && infos.size > i) {
                    pageLayout.findViewById<TextView>(R.id.brand_title).text = infos[i].title
                    pageLayout.findViewById<TextView>(R.id.brand_desp).text = infos[i].desc
                    // The description block is hidden whenever the item has no title, even if it
                    // has a description.
                    if (infos[i].title.isNullOrEmpty()) {
                        pageLayout.findViewById<View>(R.id.brand_desp_layout).visibility = View.GONE
                    } else {
                        pageLayout.findViewById<View>(R.id.brand_desp_layout).visibility = View.VISIBLE
                    }
                }
                viewList.add(pageLayout)
            }
            // Replacing the array makes old views unknown to getItemPosition, so
            // notifyDataSetChanged removes and re-creates every page.
            pageViews = viewList.toTypedArray()
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return pageViews.size
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // Adds the prebuilt view rather than inflating a new one; that same view is the key
            // object for isViewFromObject.
            collection.addView(pageViews[position])
            return pageViews[position]
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getItemPosition(o: Any): Int {
            // Old pages report POSITION_NONE after setInfos swaps in a new array, which makes the
            // pager drop them.
            return if (pageViews.contains(o)) PagerAdapter.POSITION_UNCHANGED else PagerAdapter.POSITION_NONE
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view == o
        }
    }

    /**
     * Null or empty input hides both the header and the container. Otherwise it clears the
     * container and inflates one row per hotel, in array order.
     */
    private fun showHotels(hotels: Array<Hotel>?) {
        if (hotels == null || hotels.isEmpty()) {
            hotel_tag?.visibility = View.GONE
            hotel_container?.visibility = View.GONE
            return
        }
        hotel_tag?.visibility = View.VISIBLE
        hotel_container?.visibility = View.VISIBLE
        hotel_container?.removeAllViews()
        for (hotel in hotels) {
            val item = inflater.inflate(R.layout.item_hotel, null, false)
            // Available hotels get the normal background and price colour; unavailable ones get a
            // gray background and gray text.
            if (hotel.enable) {
                item.setBackgroundResource(R.drawable.layout_btn_bg)
                item.price_start.setTextColor(ResourcesCompat.getColor(resources, R.color.price_text_color, theme))
                item.price_end.setTextColor(ResourcesCompat.getColor(resources, R.color.price_text_color, theme))
                item.text_hotel_price.setTextColor(ResourcesCompat.getColor(resources, R.color.price_text_color, theme))
            } else {
                item.setBackgroundResource(R.drawable.layout_btn_gray_bg)
                item.price_start.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                item.price_end.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                item.text_hotel_price.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
            }
            if (!isFinishing) {
                // Shows the default icon until the hotel photo loads.
                Glide.with(this).load(hotel.photo).placeholder(R.drawable.default_homeinns_icon).into(item.hotel_icon)
            }
            item.new_hotel_icon.visibility = if (hotel.new_hotel) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the tag row's space, so rows with and without tags
            // line up.
            if (hotel.tags_with_colour.isNullOrEmpty()) {
                item.hotel_special_icon_cnt.visibility = View.INVISIBLE
            } else {
                item.hotel_special_icon_cnt.visibility = View.VISIBLE
                item.hotel_special_icon_cnt.removeAllViews()
                for (special in hotel.tags_with_colour!!) {
                    val label = inflater.inflate(R.layout.item_special_icon, null, false)
                    // mutate gives this tag its own drawable state, so setting the stroke does not
                    // recolour other tags that share the resource; the resource is cast to
                    // GradientDrawable.
                    val background = ResourcesCompat.getDrawable(resources, R.drawable.tag_stroke_box, theme)?.mutate() as GradientDrawable
                    // Falls back to the default colour unless the value looks like #RRGGBB or #AARRGGBB
                    val tagColor = special.colour.let {
                        if (it.isNullOrEmpty()) {
                            "#FF4B99EC"
                        } else {
                            // Only the length and the leading '#' are checked. For example,
                            // "#4B99EC" is kept, while "4B99EC" (length 6) falls back to the
                            // default.
                            if (it.length == 7 || it.length == 9) {
                                if (it[0] == '#') {
                                    it
                                } else {
                                    "#FF4B99EC"
                                }
                            } else {
                                "#FF4B99EC"
                            }
                        }
                    }
                    // The same colour is used for the border stroke and the tag text.
                    background.setStroke(resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(tagColor))
                    label.findViewById<View>(R.id.special_text).background = background
                    label.findViewById<TextView>(R.id.special_text).setTextColor(Color.parseColor(tagColor))
                    label.findViewById<TextView>(R.id.special_text).text = special.content.orEmpty()
                    item.hotel_special_icon_cnt.addView(label)
                }
            }
            item.text_hotel_name.text = hotel.name
            // Distance is always blanked on this screen.
            item.text_hotel_distance.text = ""
            if (hotel.enable) {
                // A negative price shows the no-content label; zero still shows "0" with the price
                // labels.
                if (hotel.price < 0) {
                    item.price_start.visibility = View.GONE
                    item.price_end.visibility = View.GONE
                    item.text_hotel_price.setText(R.string.label_no_content)
                } else {
                    item.price_start.visibility = View.VISIBLE
                    item.price_end.visibility = View.VISIBLE
                    item.text_hotel_price.text = hotel.price.toString()
                }
            } else {
                // Unavailable hotels hide the price labels and show the room-full text, whatever
                // their price.
                item.price_start.visibility = View.GONE
                item.price_end.visibility = View.GONE
                item.text_hotel_price.setText(R.string.label_room_full)
            }
            // A score of exactly 0 counts as no score; for example, 4.5 is shown through
            // score_format as "4.5".
            if (hotel.sum_avg != 0.0f) {
                item.text_hotel_score.text = getString(R.string.score_format, hotel.sum_avg.toString())
            } else {
                item.text_hotel_score.setText(R.string.label_no_content)
            }
            // The listener reads the hotel back from this tag, so it must be set before the row
            // can be tapped.
            item.tag = hotel
            item.setOnClickListener(HotelClickListener(this))
            hotel_container?.addView(item)
        }
    }

    /**
     * Holds the activity so that every row can share one code path into the private onHotelClick.
     */
    private class HotelClickListener(private val activity: BrandDetailActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            val hotel = view.tag as Hotel
            activity.onHotelClick(hotel)
        }
    }
}
