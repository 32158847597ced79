/*
 * Click listener that opens SearchFilterActivity with the hotel_type extra set to
 * WindowFlags.Flags.FLAG_NONE, whichever view was clicked.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.activity.SearchFilterActivity
import com.lorrelix.homeinn.base.constant.WindowFlags

class OpenSearchFilterListener(private val context: Context) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(context, SearchFilterActivity::class.java)
        intent.putExtra("hotel_type", WindowFlags.Flags.FLAG_NONE)
        context.startActivity(intent)
    }
}
