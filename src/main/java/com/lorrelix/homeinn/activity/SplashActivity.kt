/*
 * Runs the app's launch screen: it refreshes cached server data and then decides when to move on
 * to MainActivity. loadData sends a batch of requests whose callbacks store their results through
 * AppPreferences and LocalDataStore. Navigation never waits for these callbacks. If the city,
 * brand or filter caches are empty, it first imports bundled assets in LoadCityDataTask, and that
 * task sends the city, brand, filter and home requests once it finishes. SplashHandler polls
 * needInit, waits splashDelay once, and then either shows the cached landing promo with a
 * countdown and skip button or starts MainActivity directly.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BrandData
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.FestivalConfig
import com.lorrelix.homeinn.model.FilterItem
import com.lorrelix.homeinn.model.LandingInfo
import com.lorrelix.homeinn.model.LandingResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.RegionData
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : Activity() {

    private val TAG = "SplashActivity"
    /**
     * Set on the first launch check that finds needInit true, so the next check, splashDelay
     * later, makes the navigation decision.
     */
    private var landingShown = false

    private var restored = false

    private val updateCallback = VersionCallback()

    /**
     * Handles the profile reply. With code 0 and data, the reply is merged into the stored user
     * and alias registration starts. Codes 1043 and 1403 delete the push alias and clear the saved
     * user. Any other code shows the server's result text, and a failed HTTP reply shows a generic
     * message.
     */
    private val userInfoCallback: Callback<ApiResponse<MemberInfo>> = object : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    val info = response.body()?.data
                    if (info != null) {
                        // If the server returns an empty token, the token sent with the request is
                        // reused so the stored record keeps one.
                        if (!TextUtils.isEmpty(userToken) && info.auth_token.isEmpty()) {
                            info.auth_token = userToken
                        }
                        if (info.auth_token.isNotEmpty()) {
                            AppPreferences.setUserData(HotelUtils.copyMemberFields(AppPreferences.getUserData(), info, 0))
                        }
                        // The alias thread reads the stored user data, so it starts after the
                        // merge above; it still starts when no token was present and nothing was
                        // merged.
                        AddAliasThread(PushAgent.getInstance(this@SplashActivity)).start()
                    } else {
                        toast.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else {
                    if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                        DeleteAliasThread(PushAgent.getInstance(this@SplashActivity)).start()
                        AppPreferences.clearUser(this@SplashActivity)
                    } else {
                        toast.showMessage(response.body()?.result)
                    }
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            // A transport failure leaves the stored profile as it was.
            t.toString()
        }
    }

    /**
     * Stores the user's tags only on code 0 with data, backfilling an empty or null token from the
     * request token in the same way as the profile callback.
     */
    private val userTagCallback = object : Callback<ApiResponse<UserPrefs>> {
        override fun onResponse(call: Call<ApiResponse<UserPrefs>>?, response: Response<ApiResponse<UserPrefs>>?) {
            if (response!!.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()?.data != null) {
                    val tag = response.body()!!.data
                    if (!TextUtils.isEmpty(userToken) && (tag!!.auth_token == null || tag!!.auth_token.equals(""))) {
                        tag!!.auth_token = userToken
                    }
                    // Only a null token stops the save; an empty string after backfill is still
                    // stored.
                    if (tag!!.auth_token == null) {
                        return
                    }
                    AppPreferences.setUserTag(tag)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserPrefs>>?, t: Throwable?) {
            t.toString()
        }
    }

    /**
     * False while LoadCityDataTask imports bundled data; SplashHandler keeps re-checking every
     * second until onPostExecute sets it back to true.
     */
    private var needInit = true

    private val syncCallback = SyncCallback()

    /**
     * Replaces the whole city cache, but only on code 0 with non-null data.
     */
    private val citiesCallback = object : Callback<ApiResponse<CityList>> {
        override fun onResponse(call: Call<ApiResponse<CityList>>?, response: Response<ApiResponse<CityList>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null) {
                    LocalDataStore.replaceCityData(this@SplashActivity, response.body()!!.data!!)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<CityList>>?, t: Throwable?) {
            t.toString()
        }
    }

    /**
     * Parses the raw JSON body. The "activity" array under "data" becomes the saved filter list,
     * and the version, default services and city services are stored, each falling back to an
     * empty value when absent.
     */
    private val filtersCallback = object : Callback<JsonObject> {
        override fun onResponse(jsonObjectCall: Call<JsonObject>?, jsonObjectResponse: Response<JsonObject>?) {
            if (jsonObjectResponse != null && jsonObjectResponse.isSuccessful && jsonObjectResponse.body() != null) {
                val o = if (jsonObjectResponse.body()!!.has("data")
                        && jsonObjectResponse.body()!!.get("data").isJsonObject) {
                    jsonObjectResponse.body()!!.getAsJsonObject("data")
                } else {
                    null
                }
                // A missing or empty activity array leaves the previously saved filters in place.
                if (o != null && o.has("activity")) {
                    val arr = o.getAsJsonArray("activity")
                    if (arr != null && arr.size() > 0) {
                        val list = ArrayList<FilterItem>()
                        for (e in arr) {
                            val item = FilterItem()
                            // A missing key gives an empty string.
                            item.name = if (e.asJsonObject.has("name")) e.asJsonObject.get("name").asString else ""
                            item.parameter = if (e.asJsonObject.has("parameter")) e.asJsonObject.get("parameter").asString else ""
                            list.add(item)
                        }
                        LocalDataStore.saveFilters(this@SplashActivity, list)
                    }
                }
                // A reply without a version stores "" as the city version. On the next launch the
                // condition in loadData then skips the city, brand, filter and home requests
                // unless a local cache is empty.
                if (o != null && o.has("version")) {
                    AppPreferences.setCityVersion(o.get("version").asString)
                } else {
                    AppPreferences.setCityVersion("")
                }
                if (o != null && o.has("default_services")) {
                    AppPreferences.setHotelDefaultService(o.getAsJsonArray("default_services").toString())
                } else {
                    AppPreferences.setHotelDefaultService("[]")
                }
                if (o != null && o.has("city_services")) {
                    AppPreferences.setHotelCityService(o.getAsJsonObject("city_services").toString())
                } else {
                    AppPreferences.setHotelCityService("{}")
                }
            }
        }

        override fun onFailure(jsonObjectCall: Call<JsonObject>?, t: Throwable?) {
            t.toString()
        }
    }

    /**
     * Saves brands only on code 0 with data; otherwise the existing brand cache stays.
     */
    private val brandsCallback = object : Callback<ApiResponse<BrandData>> {
        override fun onResponse(call: Call<ApiResponse<BrandData>>?, response: Response<ApiResponse<BrandData>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null) {
                    LocalDataStore.saveBrands(this@SplashActivity, response.body()!!.data!!)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<BrandData>>?, t: Throwable?) {
            t.toString()
        }
    }

    private val homeDataCallback = HomeDataCallback()

    private val festivalsCallback = FestivalsCallback()

    /**
     * The image download runs on its own thread because saveLandingImage blocks while Glide
     * fetches the file.
     */
    private val landingCallback = object : Callback<LandingResponse> {
        override fun onResponse(call: Call<LandingResponse>?, response: Response<LandingResponse>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.landing != null) {
                    val thread = Thread { saveLandingImage(response) }
                    thread.start()
                }
            }
        }

        override fun onFailure(call: Call<LandingResponse>?, t: Throwable?) {
            t.toString()
            // On failure the landing record is cleared so no earlier promo is shown on later
            // launches.
            AppPreferences.clearLanding()
            AppPreferences.setLandingData(null, null)
        }
    }

    private val popupCallback = PopupCallback()

    private var userToken: String = ""
    private var countDownTime: Long = 0
    private lateinit var userApi: UserAPIService
    private lateinit var initApi: InitAPIService
    private var landing: LandingInfo? = null
    private var checkOnResume = true
    private val handler = SplashHandler()

    private lateinit var toast: ToastDialog
    private lateinit var dialog: PermissionDialog

    private val gson: Gson = Gson()
    /**
     * Blocking; must run off the main thread. It downloads the promo photo at original size
     * through Glide, copies it to landing_img.png in filesDir, and records the landing with that
     * path only when the downloaded file exceeds 10000 bytes. For example, an 8000-byte file
     * stores null landing data. Any exception clears the record as well.
     */
    private fun saveLandingImage(response: Response<LandingResponse>) {
        try {
            val file = File(filesDir, "landing_img.png")
            if (!file.exists()) {
                file.createNewFile()
            }
            val request = Glide.with(applicationContext).load(response.body()?.landing!!.photo)
            // download the original image file through the image loader
            val target = request.downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            val source: File = target.get() as File
            // Copies in 1024-byte chunks until read returns -1; both streams are closed by use
            // even if a write throws.
            FileInputStream(source).use({ fis ->
                FileOutputStream(file).use({ fos ->
                    val buffer = ByteArray(1024)
                    var count: Int = fis.read(buffer)
                    while (count != -1) {
                        fos.write(buffer, 0, count)
                        count = fis.read(buffer)
                    }
                    fos.flush()
                })
            })
            // The old record is cleared before the new one is written, so both branches below
            // start from an empty state.
            AppPreferences.clearLanding()
            if (source.length() > 10000) {
                AppPreferences.setLandingData(response.body()?.landing, file.absolutePath)
            } else {
                AppPreferences.setLandingData(null, null)
            }
        } catch (e: Exception) {
            AppPreferences.clearLanding()
            AppPreferences.setLandingData(null, null)
        }
    }

    /**
     * Cancelling the permission dialog reloads data and queues a launch check itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        toast = ToastDialog(this)
        dialog = PermissionDialog(this)
        dialog.setOnCancelListener {
            loadData()
            handler.sendEmptyMessage(msgLaunchCheck)
        }
        // When restored is true, loadData is not called here.
        if (!restored) {
            loadData()
        }
    }

    /**
     * initApi and userApi are assigned first because every callback chain, including
     * LoadCityDataTask.onPostExecute, sends through initApi. The landing shown on this launch is
     * the one cached earlier; landingCallback saves the new one for later launches only.
     */
    private fun loadData() {
        userApi = ServiceFactory.getUserService()
        initApi = ServiceFactory.initService
        landing = AppPreferences.getLandingData()
        // Any single empty cache triggers the full asset import.
        if (!LocalDataStore.hasCities(this)
                || LocalDataStore.getAllBrands(this).isEmpty()
                || LocalDataStore.getFilters(this).isEmpty()) {
            // Cleared before the task starts so the handler keeps polling. It also makes the block
            // below skip, since onPostExecute sends those same requests.
            needInit = false
            LoadCityDataTask().execute()
        }
        // The activation report is sent on each launch until SyncCallback gets code 0 and marks
        // the app activated.
        if (!AppPreferences.isActivated()) {
            initApi.postLander(HotelUtils.getUtdid(this), HotelUtils.getMetaData(this, "UMENG_CHANNEL")).enqueue(syncCallback)
        }

        val channel: String = HotelUtils.getMetaData(this, "UMENG_CHANNEL")
        initApi.getAppVersion("android", "100", channel).enqueue(updateCallback)
        userToken = AppPreferences.getAuthToken()
        if (!userToken.isEmpty()) {
            userApi.getUserInfo(userToken).enqueue(userInfoCallback)
            userApi.getUserTag(userToken).enqueue(userTagCallback)
        }
        // "0" is sent when no landing is cached; otherwise the cached version is sent.
        var landingVersion: String = "0"
        if (landing != null) {
            landingVersion = landing!!.version.toString()
        } else {
            landingVersion = "0"
        }
        initApi.getLanding(landingVersion).enqueue(landingCallback)
        // An empty stored city version skips this block, so these four requests then only run
        // through LoadCityDataTask.
        if (AppPreferences.getCityVersion() != "" && needInit) {
            initApi.getCities(AppPreferences.getCityVersion()).enqueue(citiesCallback)
            initApi.getBrands().enqueue(brandsCallback)
            initApi.getFilters(AppPreferences.getHotelServiceVersion()).enqueue(filtersCallback)
            val obj = AppPreferences.getHomeData()
            var v = ""
            // A cached home object without a version sends an empty string.
            if (obj.has("version")) {
                v = obj.get("version").asString ?: ""
            }
            initApi.getHomeData(v).enqueue(homeDataCallback)
        }
        // Festival and popup requests run regardless of needInit; the popup depends on the stored
        // user's account level and is skipped without a user.
        initApi.getFestivals(AppPreferences.getFestivalVersion()).enqueue(festivalsCallback)
        if (AppPreferences.getUserData() != null) {
            userApi.getPopup(AppPreferences.getUserData()!!.account_level).enqueue(popupCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Each resume queues an immediate launch check; onPause removes pending checks and
        // countdown ticks.
        if (checkOnResume) {
            handler.sendEmptyMessage(msgLaunchCheck)
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Since landingShown is not reset, a check after resume skips the splashDelay wait. A
        // promo interrupted mid-countdown is shown again with its full time.
        handler.removeMessages(msgLaunchCheck)
        handler.removeMessages(msgCountdown)
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Drives launch timing with two message codes. msgLaunchCheck waits for needInit, then for
     * splashDelay, then decides. msgCountdown ticks every 200 ms while a promo is visible.
     */
    private inner class SplashHandler : Handler() {

        override fun handleMessage(msg: Message) {

            // Trace: with needInit true, the first check sets landingShown and re-posts after 1500
            // ms. The second check shows the promo or opens MainActivity.
            if (msg.what == msgLaunchCheck) {
                if (!needInit) {
                    sendEmptyMessageDelayed(msgLaunchCheck, 1000)
                } else if (!landingShown) {
                    landingShown = true
                    sendEmptyMessageDelayed(msgLaunchCheck, splashDelay.toLong())
                } else {
                    // The promo is shown only when a cached landing exists and
                    // HotelUtils.isPromoActive accepts it.
                    if (landing != null && HotelUtils.isPromoActive(landing!!)) {
                        if (!this@SplashActivity.isFinishing) {
                            val glide = Glide.with(this@SplashActivity)
                            glide.load(landing?.img_path)
                                    .into(findViewById<ImageView>(R.id.imgLanding))
                        }
                        findViewById<ImageView>(R.id.imgLanding).setOnClickListener(LandingClickListener())
                        findViewById<TextView>(R.id.jump_btn).setVisibility(View.VISIBLE)
                        findViewById<TextView>(R.id.jump_btn).setOnClickListener(SkipClickListener())
                        // Display time is capped at 10 seconds. show_time 5 gives 5000 ms, which
                        // is 25 ticks of 200 ms, while show_time 15 gives 15000, capped to 10000.
                        countDownTime = if (landing!!.show_time * 1000 > 10 * 1000) {
                            (10 * 1000).toLong()
                        } else {
                            (landing!!.show_time * 1000).toLong()
                        }
                        sendEmptyMessageDelayed(msgCountdown, 200)
                    } else {
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        // Extras from the launch intent are forwarded only when it carries
                        // from_push.
                        if (this@SplashActivity.intent.hasExtra("from_push")) {
                            intent.putExtras(this@SplashActivity.intent)
                        }
                        this@SplashActivity.startActivity(intent)
                        this@SplashActivity.finish()
                    }
                }
            }


            // Trace for 1000 ms: five ticks bring it to 0, and the sixth message records the show
            // type and navigates.
            if (msg.what == msgCountdown){
                if (countDownTime > 0){
                    countDownTime -= 200
                    sendEmptyMessageDelayed(msgCountdown, 200)
                }else{
                    // Both comparisons are case-sensitive (ignoreCase is false). OLO marks the
                    // landing and DOT saves the day; other types record nothing. This runs only
                    // when the countdown runs out, not on skip or click.
                    if("OLO".equals(landing?.show_type,false)){
                        AppPreferences.markLandingOlo()
                    }else{
                        if ("DOT" == landing?.show_type){
                            AppPreferences.saveLandingDay()
                        }
                    }
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    if (this@SplashActivity.intent.hasExtra("from_push")){
                        intent.putExtras(this@SplashActivity.intent)
                    }
                    this@SplashActivity.startActivity(intent)
                    this@SplashActivity.finish()
                }
            }
        }


        /**
         * Ignores clicks when the landing has no android_url. Otherwise it logs an analytics event
         * with the title and stops the countdown. It then opens WebViewActivity with the URL and
         * title, requesting a token for oauth2 redirects, and flags from_landing.
         */
        private inner class LandingClickListener : View.OnClickListener {

            override fun onClick(v: View?) {
                val url: String? = landing?.android_url
                if (!TextUtils.isEmpty(url)) {
                    val event = HashMap<String, String>()
                    val title: String? = landing?.title
                    event["act_name"] = if (title != null) title else ""
                    MobclickAgent.onEvent(this@SplashActivity, "landing_activity", event)
                    removeMessages(msgCountdown)
                    val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                    intent.putExtra("url_data", landing?.android_url)
                    intent.putExtra("web_title", landing?.title)
                    if (landing?.redirect_type != null) {
                        if (landing?.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                    }
                    if (this@SplashActivity.intent.hasExtra("from_push")) {
                        intent.putExtras(this@SplashActivity.intent)
                    }
                    intent.putExtra("from_landing", true)
                    this@SplashActivity.startActivity(intent)
                    this@SplashActivity.finish()
                }
            }
        }

        /**
         * Stops the countdown and opens MainActivity at once; the show type is not recorded on
         * this path.
         */
        private inner class SkipClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
                removeMessages(msgCountdown)
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                if (this@SplashActivity.intent.hasExtra("from_push")) {
                    intent.putExtras(this@SplashActivity.intent)
                }
                this@SplashActivity.startActivity(intent)
                this@SplashActivity.finish()
            }
        }
    }

    /**
     * Stores the update URL and description with an available flag and the is_must flag. A
     * failure, non-zero code or null data stores "", false, false instead.
     */
    private class VersionCallback : Callback<ApiResponse<ApiResponse.UrlInfo>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.UrlInfo>>?, t: Throwable?) {
            t.toString()
            AppPreferences.setUpdateInfo("", false, false)
        }

        override fun onResponse(c: Call<ApiResponse<ApiResponse.UrlInfo>>?, response: Response<ApiResponse<ApiResponse.UrlInfo>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null) {
                    val data = response.body()!!.data
                    if (data!!.is_must) {
                        AppPreferences.setUpdateUrl(data!!.url)
                        AppPreferences.setUpdateInfo(data!!.desc, true, true)
                    } else {
                        AppPreferences.setUpdateUrl(data!!.url)
                        AppPreferences.setUpdateInfo(data!!.desc, true, false)
                    }
                    // Returns so the reset below only runs when no usable data arrived.
                    return
                }
            }
            AppPreferences.setUpdateInfo("", false, false)
        }
    }

    /**
     * Stores the announcement on code 0 with data; failures leave the stored popup unchanged.
     */
    private class PopupCallback : Callback<ApiResponse<ApiResponse.Announcement>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.Announcement>>?, t: Throwable?) {
        }

        override fun onResponse(c: Call<ApiResponse<ApiResponse.Announcement>>?, response: Response<ApiResponse<ApiResponse.Announcement>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null) {
                    val data = response.body()!!.data
                    AppPreferences.setPopup(data!!)
                }
            }
        }
    }

    /**
     * Marks the app activated on code 0, which stops loadData from sending postLander on later
     * launches.
     */
    private class SyncCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful && response.body() != null) {
                if (response.body()!!.result_code == 0) {
                    AppPreferences.markActivated()
                }
            }
        }
    }

    /**
     * Stores the data object as a JSON string; loadData sends its "version" field with the next
     * home request.
     */
    private class HomeDataCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null) {
                    val o = response.body()!!.data
                    AppPreferences.setHomeData(o.toString())
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            t.toString()
        }
    }

    /**
     * Keeps festivals whose name array is non-empty and maps date to name; a later entry with the
     * same date overwrites an earlier one. An empty festival list keeps both the old data and the
     * old version.
     */
    private class FestivalsCallback : Callback<ApiResponse<FestivalConfig>> {
        override fun onResponse(call: Call<ApiResponse<FestivalConfig>>?, response: Response<ApiResponse<FestivalConfig>>?) {
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                if (response.body()!!.data != null && response.body()!!.data!!.festivals.isNotEmpty()) {
                    val festivalMap = HashMap<String, Array<String>>()
                    val list = response.body()!!.data!!.festivals.filter {
                        it.name.isNotEmpty()
                    }
                    for (festival in list) {
                        festivalMap.put(festival.date, festival.name)
                    }
                    AppPreferences.setFestivalData(festivalMap)
                    AppPreferences.setFestivalVersion(response.body()!!.data!!.version)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<FestivalConfig>>?, t: Throwable?) {
            t.toString()
        }
    }

    /**
     * Registers the stored user's code as a push alias of type "homeinns"; nothing happens without
     * a stored user, and exceptions are only printed.
     */
    private class AddAliasThread : Thread {
        private var agent: PushAgent

        internal constructor(agent: PushAgent) {
            this.agent = agent
        }

        override fun run() {
            try {
                val userData = AppPreferences.getUserData()
                if (userData != null) {
                    agent.addAlias(userData.code, "homeinns", AddAliasCallback.INSTANCE)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Single shared callback that ignores the alias result.
     */
    private class AddAliasCallback : UTrack.ICallBack {
        companion object {
            val INSTANCE = AddAliasCallback()
        }

        private constructor()

        override fun onMessage(isSuccess: Boolean, message: String?) {

        }
    }

    /**
     * Removes the stored user's "homeinns" alias from the push agent, skipping when no user is
     * stored.
     */
    private class DeleteAliasThread : Thread {
        private var agent: PushAgent

        internal constructor(agent: PushAgent) {
            this.agent = agent
        }

        override fun run() {
            try {
                val userData = AppPreferences.getUserData()
                if (userData != null) {
                    agent.deleteAlias(userData.code, "homeinns", DeleteAliasCallback.INSTANCE)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Single shared callback that ignores the removal result.
     */
    private class DeleteAliasCallback : UTrack.ICallBack {
        companion object {
            val INSTANCE = DeleteAliasCallback()
        }

        private constructor()

        override fun onMessage(isSuccess: Boolean, message: String?) {

        }
    }

    /**
     * Imports bundled data in the background, then sends the remote refresh requests on the main
     * thread. doInBackground returns true even when a step throws, so onPostExecute always runs
     * and always sets needInit back to true.
     */
    private inner class LoadCityDataTask : AsyncTask<Void, Void, Boolean>() {
        public override fun doInBackground(vararg params: Void): Boolean {
            try {
                val reader = InputStreamReader(assets.open("city_list"))
                val cityList = reader.use { gson.fromJson(it, CityList::class.java) }
                if (cityList != null) {
                    // The bundled version is always stored, even when cities already exist, so
                    // onPostExecute's getCities sends that version.
                    AppPreferences.setCityVersion(cityList.version)
                    if (!LocalDataStore.hasCities(this@SplashActivity)) {
                        LocalDataStore.saveCities(this@SplashActivity, cityList.cities!!)
                    }
                }
                val countryReader = InputStreamReader(assets.open("country"))
                val countryList = countryReader.use { gson.fromJson(it, RegionData::class.java) }
                // The country asset is parsed every time but saved only when no provinces are
                // stored.
                if (!LocalDataStore.hasProvinces(this@SplashActivity)) {
                    LocalDataStore.saveCountry(this@SplashActivity, countryList)
                }
                LocalDataStore.loadServiceConfig(this@SplashActivity)
                LocalDataStore.importBrands(this@SplashActivity)
                // Two local filter entries replace whatever filters were saved; a successful
                // filtersCallback later can overwrite them with the server list.
                val filters = ArrayList<FilterItem>()
                var fi = FilterItem()
                fi.parameter = "new_hotel"
                fi.name = this@SplashActivity.getString(R.string.label_filter_new)
                filters.add(fi)
                fi = FilterItem()
                fi.parameter = "can_exchange"
                fi.name = this@SplashActivity.getString(R.string.label_filter_score)
                filters.add(fi)
                LocalDataStore.replaceFilters(this@SplashActivity, filters)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            needInit = true
            // Sends the same four requests that loadData skipped because needInit was false.
            initApi.getCities(AppPreferences.getCityVersion()).enqueue(citiesCallback)
            initApi.getBrands().enqueue(brandsCallback)
            initApi.getFilters(AppPreferences.getHotelServiceVersion()).enqueue(filtersCallback)
            val obj = AppPreferences.getHomeData()
            var v = ""
            if (obj.has("version")) {
                val ev = obj.get("version").asString
                if (!ev.isNullOrEmpty()) {
                    v = ev
                }
            }
            initApi.getHomeData(v).enqueue(homeDataCallback)
        }
    }

    /**
     * splashDelay is in milliseconds; the two message codes only need to differ from each other.
     */
    companion object {
        private var splashDelay = 1500
        private var msgLaunchCheck = 256
        private var msgCountdown = 272
    }
}
