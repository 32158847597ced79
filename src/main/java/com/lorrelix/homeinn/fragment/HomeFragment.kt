/*
 * Runs the home screen: it fills a HomeAdapter list from cached home JSON and sends each adapter
 * click to an activity, a dialog or a web view. On each resume it refreshes the top ads and the
 * trip notification through MainActivity, and reuses cached ads when the splash codes match. A
 * login-code result starts a chain of calls. First comes getUserInfo, then getUserNum (only with a
 * token), then getUserTag, and the chain ends in MainActivity.loadHomeData. The shared userToken
 * field and three reused callback objects link each step to the next. Page analytics start in
 * onResume and end in onPause.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.FeedbackTypeActivity
import com.lorrelix.homeinn.activity.HotScenicActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.StrategyDetailActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.adapter.HomeAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Channel as HomeOption
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Promotion
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.fragment_home.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Casts the host to MainActivity throughout and calls it for tab switching, locating, the API
 * clients and loading home data.
 */
class HomeFragment : BaseFragment() {

	/**
	 * Shows a hotel phone number when the adapter reports a phone click.
	 */
	private lateinit var tellDialog: TellDialog
	/**
	 * Lists the sub-entries of a hierarchical service; it is built in onCreate with a click
	 * handler that opens only http URLs.
	 */
	private lateinit var options: OptionsDialog

	var adapter: HomeAdapter? = null

	private lateinit var toast: ToastDialog

	private lateinit var userApi: UserAPIService

	/**
	 * Holds the auth token taken in onActivityResult; the three callbacks read it, so it must be
	 * set before getUserInfo is enqueued.
	 */
	private var userToken = ""

	/**
	 * Each callback is created once and reused for every request of its kind in the login chain.
	 */
	private val userInfoCallback = UserGenerateCallback()

	private val userDataCallback = UserDataCallback()

	private val userTagCallback = UserTagCallback()

	/**
	 * Builds the dialogs and the adapter here, because onViewReady attaches the adapter and
	 * expects it to exist already.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		userApi = ServiceFactory.getUserService()
		tellDialog = TellDialog(activity!!)
		toast = ToastDialog(activity!!)
		options = OptionsDialog(activity!!) { ac ->
			if (ac.android_url?.startsWith("http") == true) {
				val intent = Intent(activity, WebViewActivity::class.java)
				intent.putExtra("web_title", ac.name)
				// The web view gets need_token true only when redirect_type is exactly "oauth2";
				// any other value, null included, gives false.
				intent.putExtra("need_token", ac.redirect_type == "oauth2")
				intent.putExtra("url_data", ac.android_url)
				startActivity(intent)
			}
		}
		adapter = HomeAdapter(activity!!).apply {
			// The city picker result comes back to onActivityResult under cityRequestCode.
			onSearchClick = {
				startActivityForResult(Intent(activity, CityChoiceActivity::class.java), cityRequestCode)
			}
			// With a non-empty urls list, a hierarchical entry opens the options dialog. Otherwise
			// only urls[0] is used, so of two URLs with hierarchy false only the first opens. With
			// no urls, the entry's own http URL opens, or else its localURI is checked.
			onServiceClick = { ac ->
				val urls = ac.urls
				if (urls != null && urls.isNotEmpty()) {
					if (ac.hierarchy) {
						this@HomeFragment.options.setTitle(ac.name).setOptions(ac.urls).show()
					} else {
						if (urls[0].android_url?.startsWith("http") == true) {
							val intent = Intent(activity, WebViewActivity::class.java)
							intent.putExtra("web_title", urls[0].name)
							intent.putExtra("need_token", urls[0].redirect_type == "oauth2")
							intent.putExtra("url_data", urls[0].android_url)
							startActivity(intent)
						}
					}
				} else {
					if (ac.android_url?.startsWith("http") == true) {
						val intent = Intent(activity, WebViewActivity::class.java)
						intent.putExtra("web_title", ac.name)
						intent.putExtra("need_token", ac.redirect_type == "oauth2")
						intent.putExtra("url_data", ac.android_url)
						startActivity(intent)
					} else {
						if (!ac.localURI.isNullOrEmpty()) {
							if (ac.localURI == "homeinn://hotel") {
								(activity as MainActivity?)?.let { it.selectTab(R.id.main_tab_hotel) }
							}
						}
					}
				}
			}
			// Logs an analytics event with the brand's code and title before routing. An empty
			// android_url opens the event detail screen when an activity code is present, and a
			// non-empty one opens the web view.
			onBrandClick = { bt ->
				val map = HashMap<String, String>()
				map["event_id"] = bt.code
				map["event_name"] = bt.title
				MobclickAgent.onEvent(activity, "main_top_focus", map)
				if (bt.android_url.isNullOrEmpty()) {
					val eventCode = bt.activity
					if (!eventCode.isNullOrEmpty()) {
						val intent = Intent(activity, ActDetailActivity::class.java)
						val bundle = Bundle()
						// Passes MainActivity's current and selected cities as serializable extras
						// so the event detail screen starts with the same city context.
						bundle.putSerializable("cur_city_item", (context as MainActivity?)?.currentCity)
						bundle.putSerializable("loc_city_item", (context as MainActivity?)?.selectedCity)
						intent.putExtras(bundle)
						intent.putExtra("event_code", eventCode)
						startActivity(intent)
					}
				} else {
					val intent = Intent(activity, WebViewActivity::class.java)
					intent.putExtra("url_data", bt.android_url)
					if (bt.redirect_type == "oauth2") {
						intent.putExtra("need_token", true)
					}
					startActivity(intent)
				}
			}
			onLocateClick = {
				(activity as MainActivity?)?.startLocating()
			}
			onPhoneClick = { tell ->
				tellDialog.setHotelTell(tell).show()
			}
			onTripMoreClick = {
				(activity as MainActivity?)?.selectTab(com.bthhotels.rulv.R.id.main_tab_travel)
			}

			onMoreClick = {
				startActivity(Intent(activity, FeedbackTypeActivity::class.java))
			}

			onFeedbackRightClick = {
				startActivity(Intent(activity, FeedbackTypeActivity::class.java))
			}

			onScenicClick = { id ->
				startActivity(Intent(activity
						, TravelDetailActivity::class.java).putExtra("id", id).putExtra("kind", "hotel"))
			}

			onRecScenicClick = { cityCode ->
				startActivity(Intent(activity
						, HotScenicActivity::class.java).putExtra("city_code", cityCode))
			}

			onRecServiceClick = { id ->
				startActivity(Intent(activity
						, StrategyDetailActivity::class.java).putExtra("id", id))
			}

			onScenicIdClick = { id ->
				startActivity(Intent(activity
						, ActDetailActivity::class.java).putExtra("event_code", id))
			}

			// Starts the check-in page under loginRequestCode, so its return runs the same user
			// refresh chain as a login.
			onCheckInClick = {
				val intent = Intent(context, WebViewActivity::class.java)
				intent.putExtra("web_title", context!!.getString(R.string.title_user_check))
				intent.putExtra("need_token", true)
				intent.putExtra("url_data", ServiceFactory.ideaBaseUrl + "event/check_in/home?auth_code=%1\$s&client_info=andorid")
				intent.putExtra("spec_title_data", context!!.getString(R.string.spec_title_format, "签到"))
				intent.putExtra("spec_contnet_data", context!!.getString(R.string.label_spec_conent))
				val shareUrl = ServiceFactory.ideaBaseUrl + "event/check_in/share/" + Base64.encodeToString((PreferenceManager.getUserData()?.code
						?: "").toByteArray(), Base64.URL_SAFE)
				intent.putExtra("spec_url_data", shareUrl)
				startActivityForResult(intent, loginRequestCode)
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater?.inflate(R.layout.fragment_home, container, false)
	}

	/**
	 * Turns off both pull-to-refresh and load-more, so the list changes only through the adapter
	 * calls below.
	 */
	override fun onViewReady() {
		super.onViewReady()
		home_rv.layoutManager = LinearLayoutManager(activity)
		home_rv.setPullLoadMoreEnable(false)
		home_rv.setPullRefreshEnable(false)
		home_rv.adapter = adapter
		adapter?.let {
			// Default entries always come first and cached services are appended: for example, 4
			// defaults plus 3 services give 7 options in that order.
			val homeJson = PreferenceManager.getHomeData()
			var options = LocalDataStore.getDefaultHomeEntries()
			if (homeJson.has("services")) {
				options += it.gson.fromJson(homeJson["services"], Array<HomeOption>::class.java)
			}
			it.options = options
			// Without the "reconmended_sites" key in the cached JSON, the recommended list is
			// empty rather than null.
			it.recServices = if (homeJson.has("reconmended_sites")) {
				it.gson.fromJson(homeJson["reconmended_sites"], Array<HomeOption>::class.java)
			} else {
				emptyArray()
			}
			// itemCount has to be rebuilt after services change and before notifyDataSetChanged.
			// Otherwise the list uses the old count.
			it.itemCount = it.buildItems()
			it.notifyDataSetChanged()
		}

		(activity as MainActivity?).let {
			// If the host is not available, all three flags fall back to false, so the header
			// shows the not-located state.
			val locationDone = it?.locationDone ?: false
			val locating = it?.locating ?: false
			val hasLocation = it?.location != null
			adapter?.setLocateState(locationDone, locating, hasLocation)
		}
	}

	/**
	 * Reloads the user and tag from preferences on every resume, so changes made on other screens
	 * show up here.
	 */
	override fun onResume() {
		super.onResume()
		MobclickAgent.onPageStart(pageName)
		DateRange.refresh()
		(activity as MainActivity?)?.let {
			it.currentUser = PreferenceManager.getUserData()
			it.userProfile = PreferenceManager.getUserTagForToken(it.currentUser?.auth_token)

			val codes = it.userProfile?.splash_codes ?: ""
			val keyword = it.keyword ?: ""
			// cached top events are reused only while the splash codes are unchanged
			if (it.hotels.isNullOrEmpty() || keyword != codes) {
				adapter?.setAdsItems(null)
				it.initApi.getTopEvent(codes).enqueue(it.hotelsCallback)
			} else {
				adapter?.setAdsItems(it.hotels)
			}
			adapter?.updateFromJson(it.homeData)

			// Home data is reloaded only once locating has finished; before that, the location
			// flow is left to trigger it.
			if (it.locationDone) {
				it.loadHomeData()
			}
		}

		// The force unwrap throws if the fragment is not attached to a MainActivity; the trip
		// notification is requested on every resume with the stored auth token.
		val mainActivity = (activity as MainActivity?)!!
		mainActivity.initApi.getTripNotification(PreferenceManager.getAuthToken()).enqueue(mainActivity.notificationCallback)
	}

	/**
	 * Lets the host push locating progress into the adapter header.
	 */
	fun updateHeaderState(locationDone: Boolean, locating: Boolean, requestLocation: Boolean) {
		adapter?.setLocateState(locationDone, locating, requestLocation)
	}

	/**
	 * Lets the host hand in fetched top events; null clears them.
	 */
	fun setEventItems(brands: Array<Promotion>?) {
		adapter?.setAdsItems(brands)
	}

	/**
	 * Second step of the login chain: it merges fresh member data into the stored user, then
	 * always moves on to the tag request.
	 */
	inner class UserDataCallback : Callback<ApiResponse<MemberInfo>> {
		override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, throwable: Throwable?) {
			// Tags are still requested when member data fails, so the chain always reaches
			// loadHomeData.
			userApi.getUserTag(userToken).enqueue(userTagCallback)
		}

		override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
			// The member is stored only for an HTTP success with result_code 0 and a non-null data
			// field; any other response skips the merge but still continues the chain.
			if (response?.isSuccessful == true
					&& response.body()?.result_code == 0
					&& response.body()?.data != null) {
				val member = response.body()?.data
				// Merges the response into the stored user, and the merged result replaces both
				// the preferences copy and MainActivity.currentUser.
				val resultMember = HotelUtils.copyMemberFields(PreferenceManager.getUserData(), member, 1)
				PreferenceManager.setUserData(resultMember)
				(activity as MainActivity?)?.currentUser = resultMember
			}
			userApi.getUserTag(userToken).enqueue(userTagCallback)
		}
	}

	/**
	 * Last step of the chain: whatever the outcome, it ends by calling loadHomeData so the home
	 * screen reflects the new user state.
	 */
	inner class UserTagCallback : Callback<ApiResponse<UserPrefs>> {
		override fun onFailure(call: Call<ApiResponse<UserPrefs>>?, throwable: Throwable?) {
			(activity as MainActivity?)?.loadHomeData()
		}

		override fun onResponse(call: Call<ApiResponse<UserPrefs>>?, response: Response<ApiResponse<UserPrefs>>?) {
			if (response?.isSuccessful == true) {
				if (response.body()?.result_code == 0) {
					val profile = response.body()?.data
					if (profile != null) {
						// keep the current token when the response carries none
						if (userToken.isNotEmpty()) {
							if (profile.auth_token.isNullOrEmpty()) {
								profile.auth_token = userToken
							}
						}
						PreferenceManager.setUserTag(profile)
					}
				}
			}
			(activity as MainActivity?)?.loadHomeData()
		}
	}

    /**
     * Handles both the city picker and the login or check-in screens returning to this fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity as MainActivity?)?.let {
            if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK && data != null) {
                PreferenceManager.setHistoryCityCode(data.getStringExtra("city_code"))
                // The chosen code is saved first and then read back from preferences, so the
                // current city always matches the stored history code.
                it.currentCity = LocalDataStore.findCity(activity!!, PreferenceManager.getHistoryCityCode(), true)
                adapter?.setCity(it.currentCity)
            }

            // Runs for any result code. An empty token turns travel notifications off, and a token
            // starts the user refresh chain.
            if (requestCode == loginRequestCode) {
                if (it.currentUser?.auth_token.isNullOrEmpty()) {
                    it.setTravelNotify(false)

                } else {
                    userToken = it.currentUser?.auth_token ?: ""
                    userApi.getUserInfo(userToken)
                            .enqueue(userInfoCallback)
                }
            }

        }
    }

    /**
     * First step of the login chain. On success it stores the member, registers the push alias and
     * requests member numbers, and result codes 1043 or 1403 sign the user out locally.
     */
    inner class UserGenerateCallback : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response?.isSuccessful == true) {
                if (response.body()?.result_code == 0) {
                    val member = response.body()?.data
                    if (member != null) {
                        // keep the current token when the response carries none
                        if (userToken.isNotEmpty()) {
                            if (member.auth_token.isNullOrEmpty()) {
                                member.auth_token = userToken
                            }
                        }

                        // A member whose token is still empty after the fallback is not saved, but
                        // the push alias and number request below still run.
                        if (!member.auth_token.isNullOrEmpty()) {
                            val resultMember = HotelUtils.copyMemberFields(PreferenceManager.getUserData(), member, 0)
                            PreferenceManager.setUserData(resultMember)
                            (activity as MainActivity?)?.currentUser = resultMember
                        }
                        val pushAgent = PushAgent.getInstance(activity)
                        PushAliasThread(pushAgent).start()

                        // The next step is enqueued only with a token, so an empty userToken ends
                        // the chain here.
                        if (userToken.isNotEmpty()) {
                            userApi.getUserNum(userToken).enqueue(userDataCallback)
                        }
                    } else {
                        toast.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else {
                    // Clears the stored user and MainActivity.currentUser, then reloads home data
                    // so the screen shows the signed-out state. The alias-removal thread is
                    // started before the stored user is cleared.
                    if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                        toast.showMessage(response.body()?.result)
                        val pushAgent = PushAgent.getInstance(activity)
                        PushAliasRemoveThread(pushAgent).start()
                        PreferenceManager.clearUser(activity)
                        (activity as MainActivity?)?.currentUser = null
                        (activity as MainActivity?)?.loadHomeData()
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, throwable: Throwable?) {

        }

        /**
         * Registers the stored user's code as a push alias off the main thread. Any exception is
         * printed and not thrown, and nothing happens when no user is stored.
         */
        inner class PushAliasThread(private val agent: PushAgent) : Thread() {
            override fun run() {
                try {
                    val userData = PreferenceManager.getUserData()
                    if (userData != null) {
                        agent.addAlias(userData.code, "homeinns", object : UTrack.ICallBack {
                            override fun onMessage(isSuccess: Boolean, message: String?) {

                            }
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Mirrors PushAliasThread but removes the alias, using the user data stored when the
         * thread runs.
         */
        inner class PushAliasRemoveThread(private val agent: PushAgent) : Thread() {
            override fun run() {
                try {
                    val userData = PreferenceManager.getUserData()
                    if (userData != null) {
                        agent.deleteAlias(userData.code, "homeinns", object : UTrack.ICallBack {
                            override fun onMessage(isSuccess: Boolean, message: String?) {

                            }
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Closes the analytics page opened in onResume with the same page name.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The request codes tell apart which launched screen a result in onActivityResult belongs to.
     */
    companion object {

        private var pageName = "HomeFragment"
        private var loginRequestCode = 272
        private var cityRequestCode = 276
        private const val checkInRequestCode = 277
    }
}
