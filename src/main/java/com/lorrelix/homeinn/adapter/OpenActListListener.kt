/*
 * Click listener that starts ActListActivity from the stored context, whichever view was clicked,
 * passing no extras.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.activity.ActListActivity

class OpenActListListener(private val context: Context) : View.OnClickListener {

    override fun onClick(v: View?) {
        context.startActivity(Intent(context, ActListActivity::class.java))

    }
}
