/*
 * Shows the user's bound bank cards in a swipeable list, lets a card be unbound from its swipe
 * menu, and opens a screen for adding a card. Each onResume calls onRetry, which fetches the card
 * list; unionInfoCallback then fills the adapter and picks the screen state. A swipe-menu click
 * encrypts the card number and posts an unbind request. unbindCallback reports the result and, on
 * success, fetches the list again. listLoaded and the visibility of the list and add button are
 * reset at the start of every fetch and set again in the callbacks.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.an.xrecyclerview.swipemenu.SwipeMenuBuilder
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.UnionCardAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BankCard
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_user_union.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserUnionActivity : BaseActivity() {
    private lateinit var userApi : UserAPIService
    private lateinit var toast : ToastDialog
    private lateinit var adapter : UnionCardAdapter
    private lateinit var parser : Gson
    /**
     * Read only in onResume to set the add button's visibility, but onRetry hides the button again
     * right afterwards until a response arrives.
     */
    private var addButtonHidden = false
    /**
     * Becomes true only when a non-empty card array has been put into the adapter; every fetch
     * start and every failed or empty result sets it back to false.
     */
    private var listLoaded = false
    /**
     * Holds the last non-empty card array received; an empty or failed later fetch does not reset
     * it.
     */
    private var unionCards : Array<BankCard>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_union)

        userApi = ServiceFactory.getUserService()
        adapter = UnionCardAdapter(this)
        toast = ToastDialog(this)
        parser = Gson()

        // Pull-to-refresh and load-more are off, so the list reloads only through onRetry or after
        // a successful unbind.
        union_list.setPullLoadMoreEnable(false)
        union_list.setPullRefreshEnable(false)
        union_list.setSwipeEnable(true)
        union_list.setLayoutManager(LinearLayoutManager(this))
        union_list.setAdapter(adapter)
        // Every row gets the same menu, a single delete item added to the builder.
        union_list.setMenuCreator(object : SwipeMenuCreator {
            /**
             * 滑动菜单
             * @param swipeMenuBuilder 菜单呈现方式
             */
            override fun create(swipeMenuBuilder: SwipeMenuBuilder) {
                val deleteItem = SwipeMenu(applicationContext)
                deleteItem.initBackground()
                deleteItem.setWidth(dipToPx(this@UserUnionActivity))
                deleteItem.initTitle()
                swipeMenuBuilder.addMenu(deleteItem)

            }

        })
        union_list.setOnSwipedMenuItemClickListener(object : XRecyclerView.OnSwipedMenuItemClickListener{
            /**
             * 侧滑菜单响应事件
             * @param position 响应条目索引
             * @param menuPosition 菜单索引
             */
            override fun onMenuItemClick(position: Int, menuPosition: Int) {
                MobclickAgent.onEvent(this@UserUnionActivity, "union_del")
                // The bounds check gives null for an index outside adapter.unionInfos instead of
                // indexing past the end.
                val info = if (position < adapter.unionInfos.size && position >= 0) adapter.unionInfos[position] else null
                val map = HashMap<String, String?>()
                // The map has the single key acc_no and is serialized by Gson before encryption; a
                // card number 6222 becomes {"acc_no":"6222"}.
                map.put("acc_no", info!!.BankNo)
                val key = HotelUtils.rsaEncrypt(parser.toJson(map))
                // The loading state set here is replaced with the content state in every branch of
                // unbindCallback.
                showState(STATE_LOADING)
                userApi.postUnBind(PreferenceManager.getAuthToken(), key).enqueue(unbindCallback);
            }

        })
        // After the add screen closes, onResume runs again and reloads the list, so a new card
        // shows up.
        union_add_btn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                MobclickAgent.onEvent(this@UserUnionActivity, "union_add")
                startActivity(Intent(this@UserUnionActivity, UnionVerifyActivity::class.java))

            }

        })
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        invalidateOptionsMenu()
        union_add_btn.visibility = if (addButtonHidden) View.GONE else View.VISIBLE
        onRetry()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    /**
     * Hides the list and add button before the request, so old content is not shown while loading.
     */
    override fun onRetry() {
        showState(STATE_LOADING)
        union_list.visibility = View.GONE
        union_add_btn.visibility = View.GONE
        listLoaded = false
        userApi.getUnionInfo(PreferenceManager.getAuthToken()).enqueue(unionInfoCallback)
    }
    /**
     * Outcomes: network failure or HTTP error gives the no-response state. A result code of 0 with
     * cards shows the list. Code 0 with no cards, or any other code, shows a custom empty state.
     */
    private val unionInfoCallback = object  : Callback<ApiResponse<Array<BankCard>>> {
        override fun onFailure(call: Call<ApiResponse<Array<BankCard>>>?, t: Throwable?) {
            // The ?. calls skip the update when the view lookup returns null.
            union_list?.visibility = View.GONE
            listLoaded = false
            union_add_btn?.visibility = View.VISIBLE
            showState(STATE_NO_RESPONSE)

            adapter.setUnionInfos(null)
        }

        override fun onResponse(call: Call<ApiResponse<Array<BankCard>>>?, response: Response<ApiResponse<Array<BankCard>>>?) {
            showState(STATE_CONTENT)
            union_list?.visibility = View.GONE
            listLoaded = false
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val cards = response?.body()?.data
                    if ((cards != null && cards.isNotEmpty())) {
                        //显示列表
                        unionCards = cards
                        union_list?.visibility = View.VISIBLE
                        listLoaded = true
                        //展示绑卡列表
                        adapter.setUnionInfos(cards)
                    } else {
                        // Uses the server's result text when it is non-empty. For null or "" it
                        // falls back to the union_no_card_text string.
                        val msg = response.body()?.result.takeIf { it?.isNotEmpty()?:false }?: getString(R.string.union_no_card_text)
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, msg, 8)
                    }
                } else {
                    // A non-zero result code clears the adapter and shows the server's result
                    // text.
                    adapter.setUnionInfos(null)
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                adapter.setUnionInfos(null)
                showState(STATE_NO_RESPONSE)
            }
            // Runs after every branch, so the add button is always visible once a response
            // arrives.
            union_add_btn?.visibility = View.VISIBLE
        }

    }
    private val unbindCallback = object : Callback<ApiResponse<String>> {
        /**
         * Invoked for a received HTTP response.
         *
         *
         * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
         * Call [Response.isSuccessful] to determine if the response indicates success.
         */
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            if (response != null && response.isSuccessful) {
                // Elvis binds tighter than ==, so a missing body or code becomes -1 and goes to
                // the else branch.
                if (response.body()?.result_code ?: -1 == 0) {
                    showState(STATE_CONTENT)
                    // The reload runs from the lambda passed to showMessage and repeats onRetry's
                    // steps inline.
                    toast.showMessage(response.body()?.result, unit = {
                        showState(STATE_LOADING)
                        union_list?.visibility = View.GONE
                        union_add_btn?.visibility = View.GONE
                        listLoaded = false
                        userApi.getUnionInfo(PreferenceManager.getAuthToken()).enqueue(unionInfoCallback)
                    })
                } else {
                    showState(STATE_CONTENT)
                    // A rejected unbind only shows the server's message; the list is not reloaded.
                    toast.showMessage(response.body()?.result)
                }
            } else {
                showState(STATE_CONTENT)
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        /**
         * Invoked when a network exception occurred talking to the server or when an unexpected
         * exception occurred creating the request or processing the response.
         */
        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            // On a network error the loading state is cleared and a generic message shown; the
            // list is left as it was.
            showState(STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }
}
