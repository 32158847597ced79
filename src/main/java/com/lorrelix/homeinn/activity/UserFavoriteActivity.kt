/*
 * Shows the favorite hotels for the stored auth token as a paged, swipeable list, and lets the
 * user remove entries from it. onCreate sets up the list, adapter, swipe menu and load-more
 * listener, then requests page 0. loadFavorites sends the current page, and listCallback either
 * rebuilds the list (page 0) or appends to the favorites array (later pages), caching the result
 * in preferences. Load-more increments page before requesting, and a failed later page steps it
 * back so the same page is asked for next time. A successful delete resets page to 0 and reloads
 * everything.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelAdapter2
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_user_favorite.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserFavoriteActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var adapter: HotelAdapter2
    private lateinit var toast: ToastDialog

    /**
     * Zero-based index of the page last requested; callers change it before loadFavorites, and the
     * callbacks roll it back on failure.
     */
    private var page: Int = 0
    /**
     * Every hotel received since the last page-0 load, in arrival order; later pages hand this
     * whole array to the adapter.
     */
    private var favorites = emptyArray<Hotel>()

    override fun onRetry() {
        loadFavorites()
    }

    private fun loadFavorites() {
        // The request carries whatever page holds now, so page must already be set to the wanted
        // value before this is called.
        showState(BaseActivity.STATE_LOADING)
        userApi.getFavoriteHotels(PreferenceManager.getAuthToken(), page)
                .enqueue(listCallback)
    }

    private val listCallback = object : Callback<ApiResponse<Array<Hotel>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>, response: Response<ApiResponse<Array<Hotel>>>) {
            showState(BaseActivity.STATE_CONTENT)
            // More pages are only offered when this page came back with more than 8 entries
            favorite_list?.setPullLoadMoreEnable(response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data?.size ?: 0 > 8)
            // Both spinners are stopped on every response, whichever branch follows.
            favorite_list?.stopLoadMore()
            favorite_list?.stopRefresh()

            // A page-0 response replaces the list, and clearing favorites first keeps a reload
            // from appending onto stale rows.
            if (page <= 0) {
                favorites = emptyArray()

                if (response.isSuccessful) {
                    val hotels = response.body()?.data

                    if (response.body()?.result_code == 0 && hotels != null) {
                        // Only this first page is cached, even when it is empty, so the stored
                        // list matches what the server returned.
                        PreferenceManager.setFavorHotels(hotels)
                        if (hotels.isEmpty()) {
                            adapter.setHotels(null)
                            // An empty successful page shows the empty state, using the server's
                            // result text if present or the local no-favorite label otherwise.
                            showState(BaseActivity.STATE_EMPTY, R.drawable.no_data_icon, response.body()?.result ?: getString(R.string.label_no_favorite))
                        } else {
                            favorites += hotels
                            adapter.setHotels(hotels)
                        }
                    } else {
                        adapter.setHotels(null)
                        // A nonzero result_code or missing data is shown as an empty state, not as
                        // a network error.
                        showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result ?: getString(R.string.label_no_favorite), 0)
                    }
                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                    adapter.setHotels(null)
                }
            } else {
                // A failed or rejected later page steps the page back, and the rows already shown
                // stay.
                if (response.isSuccessful) {
                    val hotels = response.body()?.data

                    if (response.body()?.result_code == 0 && hotels != null) {
                        favorites += hotels
                        // The whole accumulated list is cached, e.g. 9 rows from page 0 plus 5
                        // from page 1 stores 14.
                        PreferenceManager.setFavorHotels(favorites)
                        adapter.setHotels(favorites)
                    } else {
                        page -= 1
                    }
                } else {
                    page -= 1
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>, t: Throwable) {
            // For a later page the shown rows are restored and load-more is re-enabled, so the
            // user can pull again to retry the same page.
            if (page > 0) {
                page -= 1
                showState(BaseActivity.STATE_CONTENT)
                favorite_list?.stopLoadMore()
                adapter.setHotels(favorites)
                favorite_list?.setPullLoadMoreEnable(true)
            } else {
                // A failed first page has no rows to fall back on, so load-more is turned off
                // along with the no-response state.
                showState(BaseActivity.STATE_NO_RESPONSE)
                favorite_list?.setPullLoadMoreEnable(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_favorite)

        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        favorite_list?.setPullLoadMoreEnable(false)
        favorite_list?.setPullRefreshEnable(false)
        favorite_list?.layoutManager = LinearLayoutManager(this)
        favorite_list?.setSwipeEnable(true)
        // Tapping a row opens the room screen for that hotel, passing its code and name as extras.
        adapter = HotelAdapter2(this) { hotel ->
            MobclickAgent.onEvent(this, "favorite_sel")
            val intent = Intent(this, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", hotel.hotel_code)
            intent.putExtra("hotel_name", hotel.name)
            startActivity(intent)
        }
        favorite_list?.adapter = adapter

        // The creator adds a single menu item, which is why the click handler below only acts on
        // menuIndex 0.
        favorite_list?.setMenuCreator(object : com.an.xrecyclerview.swipemenu.SwipeMenuCreator {
            override fun create(menu: com.an.xrecyclerview.swipemenu.SwipeMenuBuilder) {
                val item = com.an.xrecyclerview.swipemenu.SwipeMenu(applicationContext)
                item.initBackground()
                item.setWidth(BaseActivity.dipToPx(this@UserFavoriteActivity))
                item.setTitle("取消收藏")
                item.initTitleSize()
                item.initTitleColor()
                item.initTitle()
                menu.addMenu(item)
            }
        })

        favorite_list?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            // Left empty because pull-to-refresh is disabled in onCreate.
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                // The page is advanced here and rolled back in listCallback if that page does not
                // load.
                page += 1
                onRetry()
            }
        })

        favorite_list?.setOnSwipedMenuItemClickListener(object : XRecyclerView.OnSwipedMenuItemClickListener {
            override fun onMenuItemClick(position: Int, menuIndex: Int) {
                // getHotel may return null for the position, and the request is only sent when a
                // hotel is found.
                if (menuIndex == 0 && adapter.getHotel(position) != null) {
                    MobclickAgent.onEvent(this@UserFavoriteActivity, "favorite_del")
                    showState(BaseActivity.STATE_LOADING)
                    userApi.postDelFavoriteHotel(PreferenceManager.getAuthToken(), adapter.getHotel(position)!!.hotel_code)
                            .enqueue(deleteCallback)
                }
            }
        })

        loadFavorites()
    }

    private val deleteCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            showState(BaseActivity.STATE_CONTENT)
            if (response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The reload runs only from the toast's callback; page goes back to 0 so the
                    // list is rebuilt from the server instead of removing one row locally.
                    toast.showMessageRes(R.string.warning_favorite_del_success) {
                        adapter.setHotels(null)
                        page = 0
                        loadFavorites()
                    }
                } else {
                    // The server answered but rejected the delete; the list is left as it was.
                    toast.showMessageRes(R.string.warning_favorite_del_failed)
                }
            } else {
                // An HTTP error status is reported the same way as a network failure in onFailure.
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showState(BaseActivity.STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        // The toast dialog is dismissed before super.onDestroy so it is not left open on a
        // finishing activity.
        toast.dismiss()
        super.onDestroy()
    }
}
