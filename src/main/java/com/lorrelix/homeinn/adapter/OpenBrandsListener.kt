/*
 * Click listener that starts BrandsActivity from the stored context, whichever view was clicked,
 * passing no extras.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.activity.BrandsActivity

class OpenBrandsListener(private val context: Context) : View.OnClickListener {

    override fun onClick(v: View?) {
        context.startActivity(Intent(context, BrandsActivity::class.java))
    }
}
