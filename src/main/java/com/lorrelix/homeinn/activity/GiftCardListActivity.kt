/*
 * Shows the cards tied to an order and lets the user redeem one. onCreate reads the order number
 * and type from the launching intent, sets up the list and adapter, and starts a getDecode
 * request. decodeCallback either fills the adapter or switches to an empty state. Tapping a card
 * goes through the adapter's lambda into recharge, and rechargeCallback reloads the same list
 * through decodeCallback after a successful recharge. Both callbacks share the progress and toast
 * dialogs, which onDestroy dismisses.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.GiftCardAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CardInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils
import kotlinx.android.synthetic.main.activity_card_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardListActivity : BaseActivity() {

    private lateinit var rv: XRecyclerView
    private lateinit var adapter: GiftCardAdapter
    private lateinit var userApi: UserAPIService
    /**
     * Filled from the "order_no" extra in onCreate and reused for every reload of the card list.
     */
    private var orderNo = ""
    /**
     * A value of 0 picks the receive title and any other value picks the other title; it is also
     * handed to the adapter as its selected position.
     */
    private var type = 0
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog

    private val decodeCallback = object : Callback<ApiResponse<ApiResponse.CardsHolder>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.CardsHolder>>?, t: Throwable?) {
            // On any transport failure the list is hidden and the custom empty state is shown.
            list?.visibility = View.GONE
            showState(state = BaseActivity.STATE_EMPTY_CUSTOM)
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.CardsHolder>>?, response: Response<ApiResponse<ApiResponse.CardsHolder>>?) {
            list?.visibility = View.GONE
            showState(state = BaseActivity.STATE_CONTENT)
            // There are three outcomes: an HTTP success with result_code 0 and non-null data shows
            // content, a nonzero code or null data shows STATE_EMPTY with the server's result
            // text, and a non-success response shows the custom empty state.
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    val data = response.body()!!.data!!

                    // The list stays hidden when no cards come back, so only the content state is
                    // visible.
                    if (data.cards.isNotEmpty()) {
                        list?.visibility = View.VISIBLE
                        adapter.cards = data.cards ?: ArrayList<ApiResponse.CardInfo>().toTypedArray()
                        adapter.selectedPosition = type
                        adapter.notifyDataSetChanged()
                    }

                } else {
                    list?.visibility = View.GONE
                    showState(BaseActivity.STATE_EMPTY, R.drawable.no_data_icon, response.body()?.result, 0)
                }

            } else {
                list?.visibility = View.GONE
                showState(state = BaseActivity.STATE_EMPTY_CUSTOM)
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_list)
        orderNo = intent.getStringExtra("order_no")
        type = intent.getIntExtra("type", 0)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        progressDialog.makeCancelable()
        userApi = ServiceFactory.getUserService()
        if (type == 0) {
            setTitleResource(R.string.title_gift_card_receive)
        } else {
            setTitleResource(R.string.title_look_pwd)
        }
        // `list` is the synthetic view from activity_card_list, so this needs setContentView to
        // have run first.
        rv = list
        // Pull-to-refresh, load-more and swipe are switched off, so reloads happen only through
        // getDecode calls in this class.
        rv.setPullLoadMoreEnable(false)
        rv.setPullRefreshEnable(false)
        rv.setLayoutManager(LinearLayoutManager(this))
        rv.setSwipeEnable(false)
        // The adapter calls this with the tapped card. The card number and pass each go through
        // rsaDecrypt and then rsaEncrypt before being sent with the auth token.
        adapter = GiftCardAdapter(this) {
            progressDialog.show()
            userApi.recharge(PreferenceManager.getAuthToken(), Utils.rsaEncrypt(Utils.rsaDecrypt(it.card_no)), Utils.rsaEncrypt(Utils.rsaDecrypt(it.pass))).enqueue(rechargeCallback)
        }
        rv.setAdapter(adapter)
        // The loading state stays up until decodeCallback replaces it.
        showState(state = BaseActivity.STATE_LOADING)
        userApi.getDecode(PreferenceManager.getAuthToken(), orderNo).enqueue(decodeCallback)
    }

    /**
     * Because this is a property initializer, it is created during construction and is already set
     * when the adapter lambda from onCreate uses it.
     */
    private val rechargeCallback = object : Callback<ApiResponse<CardInfo>> {
        override fun onFailure(call: Call<ApiResponse<CardInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<CardInfo>>?, response: Response<ApiResponse<CardInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    // On success the message is the amount followed by the server's text, so amt
                    // 50 shows "50" plus the result. The lambda reloads the card list with the
                    // same order number.
                    toast.showMessage(response.body()!!.data!!.amt.toString() + response.body()!!.result, unit = {
                        showState(state = BaseActivity.STATE_LOADING)
                        userApi.getDecode(PreferenceManager.getAuthToken(), orderNo).enqueue(decodeCallback)
                    })

                } else {
                    toast.showMessage(response.body()?.result)
                }

            } else {
                // On an HTTP failure the toast gets the body's result text, which can be null.
                toast.showMessage(response?.body()?.result)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // The analytics session is resumed here and paused in onPause, so the two calls stay
        // paired.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both dialogs are dismissed so that neither one outlives the activity's window.
        toast.dismiss()
        progressDialog.dismiss()
    }
}
