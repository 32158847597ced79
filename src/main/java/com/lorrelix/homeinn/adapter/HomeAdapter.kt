/*
 * Builds the home screen as one RecyclerView whose rows are sections: a search bar, an optional
 * locate row, an ad banner, an option strip, a trip or strategy card, services, a check-in row,
 * activities, brands, feedback and a closing picture. Data arrives through updateFromJson,
 * setAdsItems, setLocateState and setCity, which store it in fields. All but setCity then call
 * buildItems, which writes the section order into two position-keyed maps and returns the row
 * count. getItemViewType reads the type map, onCreateViewHolder maps each type to a holder, and
 * onBindViewHolder passes the matching data entry to that holder's bind. Most holders read the
 * adapter's fields rather than that entry, and taps leave through the public callback properties,
 * which the host should assign before the list is shown.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.BrandDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.model.Channel
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.Promotion
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import kotlinx.android.synthetic.main.home_item_act.view.*
import kotlinx.android.synthetic.main.home_item_check.view.*
import kotlinx.android.synthetic.main.home_item_egg.view.*
import kotlinx.android.synthetic.main.home_item_feedback.view.*
import kotlinx.android.synthetic.main.home_item_locate.view.*
import kotlinx.android.synthetic.main.home_item_option.view.*
import kotlinx.android.synthetic.main.home_item_recommend.view.*
import kotlinx.android.synthetic.main.home_item_scenic.view.*
import kotlinx.android.synthetic.main.home_item_service.view.*
import kotlinx.android.synthetic.main.home_item_splash.view.*
import kotlinx.android.synthetic.main.home_item_title.view.*
import kotlinx.android.synthetic.main.home_item_travle.view.*
import kotlinx.android.synthetic.main.home_item_user.view.*

class HomeAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type codes returned by getItemViewType and switched on in onCreateViewHolder, so each
    // value must stay distinct. A position with no entry reports TYPE_UNKNOWN, and
    // onCreateViewHolder turns that into a divider row.
    companion object {
        private const val TYPE_USER = 1
        private const val TYPE_SPLASH = 2
        private const val TYPE_OPTION = 3
        private const val TYPE_LOCATE = 4
        private const val TYPE_UNKNOWN = 0x100
        private const val TYPE_DIVIDER = 0x200

        private const val TYPE_TRIP_TITLE = 0x131 //分组标题：行程攻略
        private const val TYPE_SCENIC = 0x132
        private const val TYPE_NEXT_TITLE = 0x121 //分组标题：下一站
        private const val TYPE_TRAVEL = 0x122

        private const val TYPE_SERVICE = 0x14  //推荐服务
        private const val TYPE_CHECK_IN = 0x20

        private const val TYPE_RECOMMEND_TITLE = 0x31       //推荐
        private const val TYPE_RECOMMEND = 0x32
        private const val TYPE_WELLNESS = 0x33

        private const val TYPE_ACT_TITLE = 0x40
        private const val TYPE_ACT = 0x41   //推荐活动

        private const val TYPE_BRAND_TITLE = 0x50
        private const val TYPE_BRAND = 0x51   //品牌推荐

        private const val TYPE_FEEDBACK = 0x60  //底部反馈卡片
        private const val TYPE_EGG = 0x70  //底部彩蛋
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * key = position, value = viewType
     */
    private val viewTypes = HashMap<Int, Int>()

    /**
     * key = position, value = viewData
     */
    private val viewData = HashMap<Int, Any?>()

    // Cleared at the start of every buildItems together with the two maps above.
    private val viewIndexes = HashMap<Int, Int>()

    // Set by the host and read only when the recommend row binds. Its first two entries fill the
    // two service slots of that row, and entries past the second are not shown.
    var recServices = arrayOf<Channel>()
    // Handed to the shared option adapter on every bind of the option row; null gives the strip an
    // empty array.
    var options: Array<Channel>? = null
    // Exposed as a plain JVM field and returned by getItemCount. It only changes when a caller
    // stores the result of buildItems, so the maps and this count must be updated together to keep
    // positions and types in step.
    @JvmField
    var itemCount = 0
    // Section data filled by updateFromJson, plus setAdsItems for the banner. buildItems decides
    // from these fields which sections appear, and the holders read them again while binding.
    private var adsItems: Array<Promotion>? = null
    private var order: OrderInfo? = null
    private var strategy: Channel? = null
    private var spot: Channel? = null
    private var recommendedServices = arrayOf<Channel>()
    private var recActivity: Channel? = null
    private var recBrands = arrayOf<BrandInfo>()
    private var festivalPic: Channel? = null
    private var wellnessCenters = arrayOf<Channel>()

    // Together these decide whether a locate row follows the search row. It appears when
    // showLocate is true and the lookup has either not failed or is still running.
    private var showLocate = true
    private var locating = false
    private var locateFailed = false

    private var city: City2? = null
    // Filled in init from the default display and used for every dp-to-pixel conversion in the
    // adapter and its holders.
    private val metrics = DisplayMetrics()
    var gson = Gson()

    // Click callbacks start as no-ops. The host replaces them, and each holder calls whatever is
    // assigned at the moment of the tap.
    var onSearchClick = {}
    var onLocateClick = {}
    var onServiceClick: (Channel) -> Unit = {}
    var onBrandClick: (Promotion) -> Unit = {}
    var onPhoneClick: (String) -> Unit = {}
    var onTripMoreClick = {}
    var onMoreClick = {}
    var onFeedbackRightClick = {}

    var onScenicClick: (String) -> Unit = {}
    var onRecScenicClick: (String) -> Unit = {}
    var onRecServiceClick: (String) -> Unit = {}
    var onScenicIdClick: (String) -> Unit = {}
    var onCheckInClick: () -> Unit = {}

    // The lambdas read onBrandClick and onServiceClick when they run, not when they are created.
    // Callbacks assigned after construction therefore still reach these two shared inner adapters.
    private val adsAdapter = AdsAdapter(context) { onBrandClick(it) }
    private val optionAdapter = OptionsAdapter(context) { onServiceClick(it) }

    // Shared by every holder that uses them and computed once from the screen width, so all banner
    // and card images keep the same aspect ratio.
    private val linearParams: LinearLayout.LayoutParams
    private val scenicParams: FrameLayout.LayoutParams
    private val bannerParams: FrameLayout.LayoutParams

    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        // The starting city is looked up from the stored history city code, so the search row can
        // show a name before setCity is called.
        city = LocalDataStore.findCity(context, AppPreferences.getHistoryCityCode(), true)

        // Height keeps a 34:20 ratio over the width minus 35dp. For example, a 1080 px wide screen
        // at density 3 gives 35dp = 105 px, and (1080 - 105) * 20 / 34 = 573.5, truncated to 573
        // px. The bottom margin is 15dp = 45 px.
        linearParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0f, metrics)) * 20 / 34f).toInt())
        linearParams.setMargins(0, 0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt())

        // Height keeps a 35:17 ratio over the width minus 30dp. On the same 1080 px, density 3
        // screen: (1080 - 90) * 17 / 35 = 480.86, truncated to 480 px, with a 15dp bottom margin.
        bannerParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics)) * 17 / 35f).toInt())
        bannerParams.setMargins(0, 0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt())

        // Height keeps a 345:124 ratio over the width minus 30dp: 990 * 124 / 345 = 355.8,
        // truncated to 355 px. These params carry no margin.
        scenicParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((metrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics)) * 124 / 345f).toInt())
    }

    // The data passed is the viewData entry for this position, which is null for most rows. Every
    // holder made in onCreateViewHolder extends BaseHolder, so the cast holds.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as BaseHolder?)?.bind(viewData[position], context)
    }

    // The four title types share home_item_title but map to different holders, which differ only
    // in the link text and its click target. Service and wellness share home_item_service, and
    // activity and brand share home_item_act.
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_USER -> SearchHolder(inflater.inflate(R.layout.home_item_user, parent, false))
            TYPE_SPLASH -> AdsHolder(inflater.inflate(R.layout.home_item_splash, parent, false))
            TYPE_OPTION -> OptionHolder(inflater.inflate(R.layout.home_item_option, parent, false))
            TYPE_LOCATE -> LocateHolder(inflater.inflate(R.layout.home_item_locate, parent, false))
            TYPE_NEXT_TITLE -> TripTitleHolder(inflater.inflate(R.layout.home_item_title, parent, false))
            TYPE_TRAVEL -> TravelHolder(inflater.inflate(R.layout.home_item_travle, parent, false))
            TYPE_TRIP_TITLE -> MoreTitleHolder(inflater.inflate(R.layout.home_item_title, parent, false))
            TYPE_SCENIC -> ScenicHolder(inflater.inflate(R.layout.home_item_scenic, parent, false))
            TYPE_DIVIDER -> DividerHolder(inflater.inflate(R.layout.home_item_divider, parent, false))
            TYPE_SERVICE -> ServiceHolder(inflater.inflate(R.layout.home_item_service, parent, false))
            TYPE_RECOMMEND_TITLE -> PlainTitleHolder(inflater.inflate(R.layout.home_item_title, parent, false))
            TYPE_RECOMMEND -> RecommendHolder(inflater.inflate(R.layout.home_item_recommend, parent, false))
            TYPE_WELLNESS -> WellnessHolder(inflater.inflate(R.layout.home_item_service, parent, false))
            TYPE_ACT_TITLE -> AllTitleHolder(inflater.inflate(R.layout.home_item_title, parent, false))
            TYPE_ACT -> ActivityHolder(inflater.inflate(R.layout.home_item_act, parent, false))
            TYPE_BRAND_TITLE -> HotActTitleHolder(inflater.inflate(R.layout.home_item_title, parent, false))
            TYPE_BRAND -> BrandHolder(inflater.inflate(R.layout.home_item_act, parent, false))
            TYPE_FEEDBACK -> FeedbackHolder(inflater.inflate(R.layout.home_item_feedback, parent, false))
            TYPE_CHECK_IN -> CheckInHolder(inflater.inflate(R.layout.home_item_check, parent, false))
            TYPE_EGG -> EggHolder(inflater.inflate(R.layout.home_item_egg, parent, false))
            else -> DividerHolder(inflater.inflate(R.layout.home_item_divider, parent, false))
        }
    }

    // Each key that is present replaces its field, and absent keys keep their previous values. A
    // null json does nothing, not even a rebuild.
    fun updateFromJson(json: JsonObject?) {
        json?.let {
            if (json.has("order")) {
                // For order, strategy and rec_act, an empty JSON object clears the field to null,
                // which drops those sections on the rebuild below.
                order = if (!json["order"].asJsonObject.keySet().isEmpty()) gson.fromJson(json["order"], OrderInfo::class.java) else null
            }

            if (json.has("strategy")) {
                strategy = if (!json["strategy"].asJsonObject.keySet().isEmpty()) gson.fromJson(json["strategy"], Channel::class.java) else null
            }

            if (json.has("recommended_services")) {
                // Array sections are replaced outright. An empty array makes buildItems leave out
                // the rows that depend on it.
                recommendedServices = gson.fromJson(json["recommended_services"], Array<Channel>::class.java)
            }

            if (json.has("spot")) {
                spot = gson.fromJson(json["spot"], Channel::class.java)
            }

            if (json.has("wellness_centers")) {
                wellnessCenters = gson.fromJson(json["wellness_centers"], Array<Channel>::class.java)
            }

            if (json.has("rec_act")) {
                recActivity = if (!json["rec_act"].asJsonObject.keySet().isEmpty()) gson.fromJson(json["rec_act"], Channel::class.java) else null
            }

            if (json.has("recommended_brands")) {
                recBrands = gson.fromJson(json["recommended_brands"], Array<BrandInfo>::class.java)
            }

            if (json.has("festival_pic")) {
                festivalPic = gson.fromJson(json["festival_pic"], Channel::class.java)
            }

            // The count must be rebuilt before the full refresh so that getItemCount and
            // getItemViewType agree with the new layout.
            itemCount = buildItems()
            notifyDataSetChanged()
        }
    }

    // Only the search row shows the city, and the row layout does not depend on it. No rebuild is
    // needed here, but every visible row is still redrawn.
    fun setCity(newCity: City2?) {
        city = newCity
        notifyDataSetChanged()
    }

    // Toggling these flags can add or remove the locate row, which shifts every later position by
    // one. That is why the maps are rebuilt and all rows refreshed.
    fun setLocateState(isShow: Boolean, isLoding: Boolean, isLocateFailed: Boolean) {
        locateFailed = isLocateFailed
        showLocate = isShow
        locating = isLoding
        itemCount = buildItems()
        notifyDataSetChanged()
    }

    // Only the banner row is refreshed. After the rebuild the banner sits at position 1 when no
    // locate row was inserted and at 2 when one was, so the type found at 1 picks the right
    // position.
    fun setAdsItems(items: Array<Promotion>?) {
        adsItems = items
        itemCount = buildItems()
        notifyItemChanged(if (viewTypes[1] == TYPE_SPLASH) 1 else 2)
    }

    override fun getItemViewType(position: Int): Int {
        // Positions missing from the map fall back to TYPE_UNKNOWN and render as dividers.
        return viewTypes[position] ?: TYPE_UNKNOWN
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * 构建列表
     *
     * @return 列表整体长度
     */
    fun buildItems(): Int {
        //首页全部条目
        viewTypes.clear()
        // Clearing first stops entries from a longer previous layout from lingering past the new
        // end.
        viewData.clear()
        viewIndexes.clear()

        // The search row is always at position 0. index then holds the last filled position, and
        // each ++index writes the next free slot, so keys stay contiguous from 0.
        viewTypes[0] = TYPE_USER
        viewData[0] = null

        var index = 0
        // For example, a failed lookup that is being retried (locating true) still shows the row,
        // while a failed lookup that is not retrying leaves it out.
        if (showLocate && (!locateFailed || locating)) {
            viewTypes[++index] = TYPE_LOCATE
            viewData[index] = null
        }

        viewTypes[++index] = TYPE_SPLASH
        viewData[index] = null

        viewTypes[++index] = TYPE_OPTION
        viewData[index] = null

        viewTypes[++index] = TYPE_DIVIDER
        viewData[index] = null

        //行程
        if (order != null) {
            // A trip order takes precedence: when it exists, the strategy card is not added even
            // if strategy is set.
            viewTypes[++index] = TYPE_NEXT_TITLE
            viewData[index] = "下一站"

            viewTypes[++index] = TYPE_TRAVEL
            viewData[index] = order
        }

        // The strategy block is only the fallback when there is no order.
        if (order == null && strategy != null) {
            viewTypes[++index] = TYPE_TRIP_TITLE
            viewData[index] = "行程攻略"

            viewTypes[++index] = TYPE_SCENIC
            viewData[index] = strategy
        }

        // The service row appears when there are recommended services or when a trip or strategy
        // block exists, so it can be added with an empty array. ServiceHolder then hides both of
        // its slots.
        if (recommendedServices.isNotEmpty() || order != null || strategy != null) {
            viewTypes[++index] = TYPE_SERVICE
            viewData[index] = null
        }

        // This closing divider is added only when an order or strategy block was added above.
        if (!(order == null && strategy == null)) {
            viewTypes[++index] = TYPE_DIVIDER
            viewData[index] = null
        }

        // The check-in row and its divider exist only while stored user data is present. The data
        // is stored as the row item, but CheckInHolder reads the preferences again when it binds.
        AppPreferences.getUserData()?.let {
            viewTypes[++index] = TYPE_CHECK_IN
            viewData[index] = it
            viewTypes[++index] = TYPE_DIVIDER
            viewData[index] = null
        }

        //推荐服务
        viewTypes[++index] = TYPE_RECOMMEND_TITLE
        // The recommend title and row are always added, even when spot and recServices are empty.
        viewData[index] = "推荐服务"

        viewTypes[++index] = TYPE_RECOMMEND
        viewData[index] = null

        // The wellness row reuses the service layout and appears only when there is at least one
        // center.
        if (wellnessCenters.isNotEmpty()) {
            viewTypes[++index] = TYPE_WELLNESS
            viewData[index] = null
        }

        viewTypes[++index] = TYPE_DIVIDER
        viewData[index] = null

        // Title, card and divider are added as one block, so the card's item is never null when
        // ActivityHolder binds it.
        if (recActivity != null) {
            viewTypes[++index] = TYPE_ACT_TITLE
            viewData[index] = "热门活动"

            viewTypes[++index] = TYPE_ACT
            viewData[index] = recActivity

            viewTypes[++index] = TYPE_DIVIDER
            viewData[index] = null
        }

        // The whole brand array is stored as one row; BrandHolder picks which brand to show.
        if (recBrands.isNotEmpty()) {
            viewTypes[++index] = TYPE_BRAND_TITLE
            viewData[index] = "品牌推荐"

            viewTypes[++index] = TYPE_BRAND
            viewData[index] = recBrands

            viewTypes[++index] = TYPE_DIVIDER
            viewData[index] = null

        }

        // The footer is always these four rows: feedback, divider, egg and divider.
        viewTypes[++index] = TYPE_FEEDBACK
        viewData[index] = null

        viewTypes[++index] = TYPE_DIVIDER
        viewData[index] = null

        viewTypes[++index] = TYPE_EGG
        viewData[index] = null

        viewTypes[++index] = TYPE_DIVIDER
        viewData[index] = null

        // index starts at 0 and only grows, so the count is the last position plus one. For
        // example, with no locate row, order, strategy, services, user data, wellness, activity or
        // brands, the positions are search, banner, options, divider, title, recommend, divider,
        // feedback, divider, egg and divider. The last index is 10, and 11 is returned.
        return if (index >= 0) {
            index + 1
        } else {
            0
        }
    }

    // The default bind does nothing; each row type overrides it with its own drawing and click
    // wiring.
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(item: Any?, context: Context) {

        }
    }

    // Forces the row to 105dp and gives the inner list a new horizontal layout manager on each
    // bind (orientation 0 is LinearLayoutManager.HORIZONTAL). The one shared optionAdapter then
    // receives the current options and is fully refreshed.
    inner class OptionHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.layoutParams?.apply {
                height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105.0f, metrics).toInt()
            }
            itemView.home_option_rv.layoutManager = LinearLayoutManager(context).apply {
                setOrientation(0)
            }
            itemView.home_option_rv.adapter = optionAdapter
            optionAdapter.items = options ?: arrayOf()
            optionAdapter.notifyDataSetChanged()
        }
    }

    // Shows the section title with a visible link, and taps on the link go to onTripMoreClick.
    inner class TripTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_item_title_text.text = item?.toString() ?: ""
            itemView.home_item_more_text.visibility = View.VISIBLE
            itemView.home_item_more_text.text = "更多行程"
            itemView.home_item_more_text.setOnClickListener { onTripMoreClick() }
        }
    }

    // The item is the OrderInfo placed by buildItems. A null item leaves the views as they were.
    inner class TravelHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            val info = item as OrderInfo?
            info?.let { order ->
                itemView.travel_hotel_name.text = order.hotel_name
                itemView.travel_date_text.text = "${order.start_date}-${order.end_date}"
                itemView.travel_room_name.text = order.room_name
                // Navigation is wired only when both coordinates are positive. Clearing the
                // listener otherwise stops a recycled row from keeping the handler of an earlier
                // order.
                if (order.lat > 0 && order.lng > 0) {
                    itemView.travel_navi_btn.setOnClickListener(OpenMapListener(context, order))
                } else {
                    itemView.travel_navi_btn.setOnClickListener(null)
                }
                itemView.travel_tell_btn.setOnClickListener { onPhoneClick(order.tel) }
                // A tap on the whole card passes the order code to onScenicClick, while the phone
                // button passes the hotel phone number to onPhoneClick.
                itemView.setOnClickListener { onScenicClick(order.order_code) }
            }
        }
    }

    // Same target as the trip title, onTripMoreClick, but with a shorter link label; this one
    // heads the strategy block.
    inner class MoreTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_item_title_text.text = item?.toString() ?: ""
            itemView.home_item_more_text.visibility = View.VISIBLE
            itemView.home_item_more_text.text = "更多"
            itemView.home_item_more_text.setOnClickListener { onTripMoreClick() }
        }
    }

    // Reads the adapter's strategy field rather than the item. The image takes the shared banner
    // params, and Glide runs only while the activity is not finishing.
    inner class ScenicHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_scenic_image.layoutParams = bannerParams
            (context as Activity).takeIf { !it.isFinishing }?.let {
                Glide.with(it)
                        .load(strategy?.cover)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .error(R.drawable.default_homeinns_icon)
                        .into(itemView.home_scenic_image)
            }
            itemView.home_scenic_title.text = strategy?.name ?: ""
            // The tap is ignored when the strategy id is null or empty; otherwise the id goes to
            // onRecServiceClick.
            itemView.setOnClickListener {
                strategy?.id?.takeIf { it.isNotEmpty() }?.let { onRecServiceClick(it) }
            }
        }
    }

    // These params are built once per holder and reused on each bind. The icon is a fixed 40dp
    // square.
    inner class ServiceHolder(view: View) : BaseHolder(view) {
        private val iconParams = FrameLayout.LayoutParams(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, metrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, metrics).toInt())
        private val titleParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        private val descParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        private val titleFullParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        /**
         * The 50dp left margin leaves room for the 40dp icon. titleParams adds 10dp below the
         * title and descParams adds 10dp above the description, so the pair stacks around the
         * vertical center, while titleFullParams centers the title alone.
         */
        init {
            iconParams.gravity = Gravity.CENTER_VERTICAL
            titleFullParams.gravity = Gravity.CENTER_VERTICAL
            titleFullParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics).toInt(), 0, 0, 0)
            titleParams.gravity = Gravity.CENTER_VERTICAL
            titleParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics).toInt(), 0, 0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics).toInt())
            descParams.gravity = Gravity.CENTER_VERTICAL
            descParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics).toInt(), 0, 0)
        }

        /**
         * Fills up to two slots from recommendedServices; the second slot mirrors the first with
         * index 1.
         */
        override fun bind(item: Any?, context: Context) {
            //第一个
            val activity = context as Activity
            if (recommendedServices.isNotEmpty()) {
                itemView.service_first_pic.layoutParams = iconParams
                itemView.service_first_desp.layoutParams = descParams
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(recommendedServices[0].icon)
                            .placeholder(R.drawable.default_app_icon)
                            .error(R.drawable.default_app_icon)
                            .into(itemView.service_first_pic)
                }
                itemView.service_first_title.text = recommendedServices[0].name
                itemView.service_first_desp.text = recommendedServices[0].desc
                itemView.service_first_desp.maxLines = 1
                // Without a description, the title switches to the centered params and the
                // description is removed from layout.
                if (recommendedServices[0].desc.isNullOrEmpty()) {
                    itemView.service_first_title.layoutParams = titleFullParams
                    itemView.service_first_desp.visibility = View.GONE
                } else {
                    itemView.service_first_title.layoutParams = titleParams
                    itemView.service_first_desp.visibility = View.VISIBLE
                }
                // The listener reads the Channel from the view's tag at tap time, so the handler
                // follows whatever entry was bound last.
                itemView.service_first_layout.tag = recommendedServices[0]
                itemView.service_first_layout.setOnClickListener {
                    val data = it.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
                itemView.service_first_layout.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the slot's space, so the second slot does not move when the
                // first is empty.
                itemView.service_first_layout.visibility = View.INVISIBLE
            }

            //第二个
            if (recommendedServices.size > 1) {
                itemView.service_second_pic.layoutParams = iconParams
                itemView.service_second_desp.layoutParams = descParams
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(recommendedServices[1].icon)
                            .placeholder(R.drawable.default_app_icon)
                            .error(R.drawable.default_app_icon)
                            .into(itemView.service_second_pic)
                }
                itemView.service_second_title.text = recommendedServices[1].name
                itemView.service_second_desp.text = recommendedServices[1].desc
                itemView.service_second_desp.maxLines = 1
                if (recommendedServices[1].desc.isNullOrEmpty()) {
                    itemView.service_second_title.layoutParams = titleFullParams
                    itemView.service_second_desp.visibility = View.GONE
                } else {
                    itemView.service_second_title.layoutParams = titleParams
                    itemView.service_second_desp.visibility = View.VISIBLE
                }
                itemView.service_second_layout.tag = recommendedServices[1]
                itemView.service_second_layout.setOnClickListener {
                    val data = it.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
                itemView.service_second_layout.visibility = View.VISIBLE
            } else {
                itemView.service_second_layout.visibility = View.INVISIBLE
            }
        }
    }

    inner class PlainTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_item_title_text.text = item?.toString() ?: ""
            itemView.home_item_more_text.visibility = View.GONE
        }
    }

    // Sizes the container with the shared linearParams. It then fills the scenic tile from spot
    // and the two service tiles from the first two entries of recServices.
    inner class RecommendHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.service_container_layout.layoutParams = linearParams
            val activity = context as Activity
            spot?.let {
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(spot?.image)
                            .placeholder(R.drawable.default_homeinns_icon)
                            .error(R.drawable.default_homeinns_icon)
                            .into(itemView.rec_scenic_img)
                }
                // Titles and descriptions are set to empty strings, so these tiles show only their
                // images.
                itemView.rec_scenic_title.text = ""
                itemView.rec_scenic_desp.text = ""
                itemView.rec_scenic_layout.setOnClickListener {
                    // The tap is ignored when spot or its code is null or empty; otherwise the
                    // code goes to onRecScenicClick.
                    spot?.code?.takeIf { it.isNotEmpty() }?.let { onRecScenicClick(it) }
                }
            }
            if (recServices.isNotEmpty()) {
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(recServices[0].image)
                            .placeholder(R.drawable.default_homeinns_icon)
                            .error(R.drawable.default_homeinns_icon)
                            .into(itemView.rec_service_first_img)
                }
                itemView.rec_service_first_title.text = ""
                itemView.rec_service_first_desp.text = ""
                itemView.rec_service_first_layout.tag = recServices[0]
                itemView.rec_service_first_layout.setOnClickListener { view ->
                    val data = view.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
            }
            if (recServices.size > 1) {
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(recServices[1].image)
                            .placeholder(R.drawable.default_homeinns_icon)
                            .error(R.drawable.default_homeinns_icon)
                            .into(itemView.rec_service_second_img)
                }
                itemView.rec_service_second_title.text = ""
                itemView.rec_service_second_desp.text = ""
                itemView.rec_service_second_layout.tag = recServices[1]
                itemView.rec_service_second_layout.setOnClickListener { view ->
                    val data = view.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
            }
        }
    }

    // Uses the same layout and slot rules as ServiceHolder but with wellnessCenters. Unlike
    // ServiceHolder, it keeps the layout params from the layout file.
    inner class WellnessHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context) {
            //第一个
            val activity = context as Activity
            if (wellnessCenters.isNotEmpty()) {
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(wellnessCenters[0].icon)
                            .placeholder(R.drawable.default_app_icon)
                            .error(R.drawable.default_app_icon)
                            .into(itemView.service_first_pic)
                }
                itemView.service_first_title.text = wellnessCenters[0].name
                itemView.service_first_desp.text = wellnessCenters[0].desc
                itemView.service_first_desp.visibility = if (wellnessCenters[0].desc.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                itemView.service_first_layout.tag = wellnessCenters[0]
                itemView.service_first_layout.setOnClickListener {
                    val data = it.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
                itemView.service_first_layout.visibility = View.VISIBLE
            } else {
                itemView.service_first_layout.visibility = View.INVISIBLE
            }

            //第二个
            if (wellnessCenters.size > 1) {
                activity.takeIf { !it.isFinishing }?.let {
                    Glide.with(it)
                            .load(wellnessCenters[1].icon)
                            .placeholder(R.drawable.default_app_icon)
                            .error(R.drawable.default_app_icon)
                            .into(itemView.service_second_pic)
                }
                itemView.service_second_title.text = wellnessCenters[1].name
                itemView.service_second_desp.text = wellnessCenters[1].desc
                itemView.service_second_desp.visibility = if (wellnessCenters[1].desc.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                itemView.service_second_layout.tag = wellnessCenters[1]
                itemView.service_second_layout.setOnClickListener {
                    val data = it.tag as Channel?
                    data?.let { onServiceClick(it) }
                }
                itemView.service_second_layout.visibility = View.VISIBLE
            } else {
                itemView.service_second_layout.visibility = View.INVISIBLE
            }
        }
    }

    // Reads the stored user at bind time instead of the item, so a rebind after a check-in shows
    // the new state. Once the user has checked in, the button is disabled.
    inner class CheckInHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            val member = AppPreferences.getUserData()
            if (member != null && member.checked_in) {
                itemView.check_status_txt.text = "今日已签到"
                itemView.check_tip_txt.text = ""

                itemView.check_btn.isEnabled = false
                itemView.check_btn.text = "已签到"
            } else {
                itemView.check_status_txt.text = "今日还未签到"
                itemView.check_tip_txt.text = "每日签到赢好礼"

                itemView.check_btn.isEnabled = true
                itemView.check_btn.text = "立即签到"
            }
            itemView.check_btn.setOnClickListener {
                onCheckInClick()
            }
        }
    }

    // The "all" link opens through OpenActListListener built with the current context.
    inner class AllTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_item_title_text.text = item?.toString() ?: ""
            itemView.home_item_more_text.visibility = View.VISIBLE
            itemView.home_item_more_text.text = "全部"
            itemView.home_item_more_text.setOnClickListener(OpenActListListener(context))
        }
    }

    // The cast expects a non-null Channel, which holds because buildItems adds this row only when
    // recActivity is set. Padding is 15dp on the sides and bottom and 5dp on top.
    inner class ActivityHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            val option = item as Channel
            itemView.act_img.layoutParams = scenicParams
            itemView.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt())
            (context as Activity).takeIf { !it.isFinishing }?.let {
                Glide.with(it)
                        .load(option.image)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .into(itemView.act_img)
            }
            itemView.tag = option
            // Taps pass the activity id to onScenicIdClick only when the id is non-empty.
            itemView.setOnClickListener {
                val data = it.tag as Channel?
                data?.id?.takeIf { it.isNotEmpty() }?.let { onScenicIdClick(it) }
            }
        }
    }

    // The link opens through OpenBrandsListener built with the current context.
    inner class HotActTitleHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.home_item_title_text.text = item?.toString() ?: ""
            itemView.home_item_more_text.visibility = View.VISIBLE
            itemView.home_item_more_text.text = "更多"
            itemView.home_item_more_text.setOnClickListener(OpenBrandsListener(context))
        }
    }

    // Uses the activity layout with the shared scenic params. The top padding is 10dp instead of
    // the activity row's 5dp.
    inner class BrandHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.act_img.layoutParams = scenicParams
            itemView.setPadding(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics).toInt())
            // A random brand is picked on every bind, so a rebind can show a different one. For
            // example, 5 brands and a unit value of 0.6 give (5 * 0.6).toInt() = 3. The click
            // handler below uses the same index.
            val index = (recBrands.size * HotelUtils.randomUnit()).toInt().coerceAtMost(recBrands.size - 1)
            (context as Activity).takeIf { !it.isFinishing }?.let {
                Glide.with(it)
                        .load(recBrands[index].image)
                        .error(R.drawable.default_homeinns_icon)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .into(itemView.act_img)
            }
            itemView.setOnClickListener {
                // A non-empty redirect URL opens the web view with that URL and the brand name as
                // its title. Otherwise the brand detail screen opens with the brand code.
                if (recBrands[index].redirect_url.length > 0) {
                    context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("url_data", recBrands[index].redirect_url)
                            .putExtra("web_title", recBrands[index].name))
                } else {
                    context.startActivity(Intent(context, BrandDetailActivity::class.java).putExtra("brand_code", recBrands[index].code))
                }
            }
        }
    }

    // Only wires the two buttons: the left one goes to onMoreClick and the right one to
    // onFeedbackRightClick.
    inner class FeedbackHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            itemView.feedback_left_button.setOnClickListener {
                onMoreClick()
            }
            itemView.feedback_right_button.setOnClickListener {
                onFeedbackRightClick()
            }
        }
    }

    // Loads the festival picture, falling back to an empty string when festivalPic or its image is
    // null. default_egg shows while loading, and default_homeinns_icon shows on error.
    inner class EggHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            (context as Activity).takeIf { !it.isFinishing }?.let {
                val image = festivalPic?.image ?: ""
                Glide.with(it)
                        .load(image)
                        .error(R.drawable.default_homeinns_icon)
                        .placeholder(R.drawable.default_egg)
                        .into(itemView.home_egg_img)
            }
        }
    }

    // Like the option row, this forces a 105dp height and a horizontal manager, then refreshes the
    // one shared adsAdapter.
    inner class AdsHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context) {
            itemView.layoutParams?.apply {
                height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105.0f, metrics).toInt()
            }
            itemView.ads_rv.layoutManager = LinearLayoutManager(context).apply {
                setOrientation(0)
            }
            itemView.ads_rv.adapter = adsAdapter
            // A null or empty ad list is replaced by two default Promotion entries, so the strip
            // is never blank.
            adsAdapter.items = adsItems?.takeIf { it.isNotEmpty() } ?: Array<Promotion>(2, { Promotion() })
            adsAdapter.notifyDataSetChanged()
        }
    }

    // While locating, the progress indicator shows and the retry button is hidden; otherwise the
    // button shows. buildItems adds this row only when the lookup has not failed or is running, so
    // a bind that is not locating always reaches the second branch.
    inner class LocateHolder(view: View) : BaseHolder(view) {
        override fun bind(item: Any?, context: Context) {
            if (locating) {
                itemView.locate_status_text.text = "定位中..."
                itemView.locate_progress.visibility = View.VISIBLE
                itemView.locate_btn.visibility = View.GONE
            } else if (!locateFailed) {
                itemView.locate_status_text.text = "未能获取位置信息"
                itemView.locate_progress.visibility = View.GONE
                itemView.locate_btn.visibility = View.VISIBLE
            }

            itemView.locate_btn.setOnClickListener { onLocateClick() }
        }
    }

    // Shows the current city name, or an empty string when there is none. Tapping the city calls
    // onSearchClick, and the search button opens through OpenSearchFilterListener.
    inner class SearchHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context) {
            itemView.home_search_btn.setOnClickListener(OpenSearchFilterListener(context))
            itemView.home_city_text.text = city?.name ?: ""
            itemView.home_city_text.setOnClickListener { onSearchClick() }
        }
    }


    // Forces a 10dp height. This holder also serves TYPE_UNKNOWN and any other type not matched in
    // onCreateViewHolder.
    inner class DividerHolder(view: View) : BaseHolder(view) {

        override fun bind(item: Any?, context: Context) {
            itemView.layoutParams?.apply {
                height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics).toInt()
            }
        }
    }


}
