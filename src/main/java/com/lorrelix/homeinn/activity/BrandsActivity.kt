/*
 * Shows the brands from BrandAdapter in an XRecyclerView with pull-to-refresh and load-more turned
 * off, and opens a brand when its row is tapped.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.BrandAdapter
import com.lorrelix.homeinn.base.BaseActivity

class BrandsActivity : BaseActivity() {

    private lateinit var adapter: BrandAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brands)
        val brandsList = findViewById(R.id.brand_list) as XRecyclerView
        brandsList.layoutManager = LinearLayoutManager(this)
        brandsList.setPullLoadMoreEnable(false)
        brandsList.setPullRefreshEnable(false)
        // Each tap logs a brand_detail event with the brand name. A non-empty redirect_url opens
        // in WebViewActivity, titled with the name. An empty one opens BrandDetailActivity,
        // passing the id as a string.
        adapter = BrandAdapter(this, {
            val params = HashMap<String, String>()
            params.put("brand_name", it.name)
            MobclickAgent.onEvent(this, "brand_detail", params)
            if (it.redirect_url.length > 0) {
                startActivity(Intent(this, WebViewActivity::class.java).putExtra("url_data", it.redirect_url).putExtra("web_title", it.name))
            } else {
                startActivity(Intent(this, BrandDetailActivity::class.java).putExtra("brand_id", it.id.toString()))
            }
        })
        brandsList.adapter = adapter

    }

}
