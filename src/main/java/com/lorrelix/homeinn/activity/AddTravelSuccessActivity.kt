/*
 * Shows a read-only list for a newly added travel, built from the start date, name and serialized
 * recommendation group passed in the launching Intent. The data goes into an AddTravelAdapter,
 * then is flattened into two position-keyed maps on the adapter, one holding view types and one
 * holding row items. The adapter's item count is set from the last filled position before the list
 * is refreshed.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.AddTravelAdapter
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.RecommendationGroup as AddTravel
import kotlinx.android.synthetic.main.activity_add_travel_success.*

class AddTravelSuccessActivity : BaseActivity() {

    private var startDate = ""
    private var travelName = ""
    private var addTravel = AddTravel()
    private lateinit var adapter: AddTravelAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_travel_success)
        startDate = intent.getStringExtra("startDate")
        travelName = intent.getStringExtra("name")
        // The launching Intent must carry a serializable "addTravel" extra, or this cast throws.
        addTravel = intent.getSerializableExtra("addTravel") as AddTravel
        travel_rv.setPullRefreshEnable(false)
        travel_rv.setPullLoadMoreEnable(false)
        travel_rv.layoutManager = LinearLayoutManager(this)
        adapter = AddTravelAdapter(this)
        travel_rv.adapter = adapter
        adapter.let {
            it.data = addTravel
            it.date = startDate
            it.travelName = travelName
            // One title row, then two rows for every recommended hotel
            it.items.apply {
                it.viewTypes.clear()
                clear()
                // Starts at -1 so that each pre-increment lands on the next free row; for example,
                // three hotels give positions 0 through 6.
                var pos = -1
                if (it.data != null) {
                    it.viewTypes.put(++pos, AddTravelAdapter.titleType)
                    it.items.put(pos, null)
                    // Throws if rec_hotels is null; an empty list leaves only the title row at
                    // position 0.
                    val list = it.data!!.rec_hotels!!
                    if (list.isNotEmpty()) {
                        for (i in list.indices) {
                            val c = list[i]
                            it.viewTypes.put(++pos, AddTravelAdapter.dateType)
                            it.items.put(pos, c)
                            it.viewTypes.put(++pos, AddTravelAdapter.layoutType)
                            it.items.put(pos, c)

                        }
                    }
                }
                // With the title at 0 and three hotels ending at 6, the count is 7; the list stays
                // empty only if no row was added.
                adapter.itemCount = if (pos < 0) 0 else pos + 1
                adapter.notifyDataSetChanged()
            }
        }
    }
}
