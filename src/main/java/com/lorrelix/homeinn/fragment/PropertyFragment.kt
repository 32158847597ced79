/*
 * Shows an account page whose rows come from a PropertyAdapter created in onCreate. Each attach
 * enqueues a request for recommendations, and the callback splits the returned records by sequence
 * into the two mall sections. The callback then rebuilds the adapter's position maps for the first
 * row, the account rows and any non-empty mall section, and sets itemCount. onResume refreshes the
 * shared date range and reloads the host activity's user data and user tag.
 */
package com.lorrelix.homeinn.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.adapter.PropertyAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Recs
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import kotlinx.android.synthetic.main.fragment_property.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PropertyFragment : BaseFragment() {

    /**
     * Created with the fragment, so it is ready before onAttach sends the first request.
     */
    private val userApiService: UserAPIService = ServiceFactory.getUserService()
    private var recData = arrayOf<Recs.Rec>()
    private var moreData = arrayOf<Recs.More>()
    private lateinit var adapter: PropertyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = PropertyAdapter(activity)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_property, container, false)
    }

    override fun onViewReady() {
        super.onViewReady()
        property_rv.layoutManager = LinearLayoutManager(activity)
        property_rv.setPullLoadMoreEnable(false)
        property_rv.setPullRefreshEnable(false)
        property_rv.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new request is sent on every attach; the callback checks that the fragment still has
        // an activity before touching the adapter.
        userApiService.getRightRecs().enqueue(callback)
    }

    override fun onResume() {
        super.onResume()
        DateRange.refresh()
        (activity as MainActivity?)?.currentUser = AppPreferences.getUserData()
        (activity as MainActivity?)?.userProfile = AppPreferences.getUserTagForToken((activity as MainActivity?)?.currentUser?.auth_token)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val callback: Callback<ApiResponse<Recs>> = object : Callback<ApiResponse<Recs>> {
        // A failure only empties recData and leaves the shown rows as they were.
        override fun onFailure(call: Call<ApiResponse<Recs>>, t: Throwable) {
            recData = arrayOf()
        }

        override fun onResponse(call: Call<ApiResponse<Recs>>, response: Response<ApiResponse<Recs>>) {
            if (response?.isSuccessful == true) {
                // A non-zero result_code keeps the previous data, but the rows are still rebuilt
                // below.
                if (response.body()?.result_code == 0) {
                    recData = response.body()?.data?.rec ?: arrayOf()
                    moreData = response.body()?.data?.more ?: arrayOf()
                }
                if(activity != null){
                    // Records with sequence 3 fill the score-mall section and records with
                    // sequence 5 fill the goods-mall section. With no records at all, the previous
                    // mall items stay.
                    val recGroup = recData.groupBy { it.sequence }
                    if(recGroup.isNotEmpty()){
                        val scoreMallRecs = if (recGroup.containsKey(3)) recGroup[3]?.toTypedArray() ?: arrayOf() else arrayOf()
                        val goodsMallRecs = if (recGroup.containsKey(5)) recGroup[5]?.toTypedArray() ?: arrayOf() else arrayOf()
                        adapter.scoreMallItems = scoreMallRecs
                        adapter.goodsMallItems = goodsMallRecs
                        adapter.mallGroups = moreData
                    }

                    // Rebuild the row layout: first row, account rows when account info is present, then the non-empty mall sections
                    adapter.viewTypes.clear()
                    adapter.items.clear()
                    adapter.indexMap.clear()
                    adapter.viewTypes.put(0, PropertyAdapter.typeHeader)
                    adapter.items.put(0, null)
                    var lastPosition: Int
                    // accountInfo is refreshed only after the rows are built, so this check uses
                    // the value from the previous pass.
                    if (adapter.accountInfo != null) {
                        adapter.viewTypes.put(1, PropertyAdapter.typeTabs)
                        adapter.items.put(1, null)
                        adapter.viewTypes.put(2, PropertyAdapter.typeSeparator)
                        adapter.items.put(2, null)
                        adapter.viewTypes.put(3, PropertyAdapter.typeStatus)
                        adapter.items.put(3, null)
                        adapter.viewTypes.put(4, PropertyAdapter.typeSeparator)
                        adapter.items.put(4, null)
                        lastPosition = 4
                    } else {
                        lastPosition = 0
                    }
                    // Mall sections take the next free positions, so a row appears only for a
                    // section that has items.
                    if (adapter.scoreMallItems.isNotEmpty()) {
                        lastPosition++
                        adapter.viewTypes.put(lastPosition, PropertyAdapter.typeScoreMall)
                        adapter.items.put(lastPosition, null)
                    }
                    if (adapter.goodsMallItems.isNotEmpty()) {
                        lastPosition++
                        adapter.viewTypes.put(lastPosition, PropertyAdapter.typeGoodsMall)
                        adapter.items.put(lastPosition, null)
                    }
                    // lastPosition is never below 0 here, so this is lastPosition + 1. Example:
                    // account rows plus both malls gives 4 + 2 = 6, so itemCount is 7.
                    adapter.itemCount = if (lastPosition >= 0) lastPosition + 1 else 0

                    // Refreshed after the layout is built, so the next pass's account-row check
                    // uses this value.
                    adapter.accountInfo = AppPreferences.getUserData()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
