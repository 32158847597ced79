/*
 * Click handler that closes the HomeInnAlertDialog it was built with, whatever view was tapped.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog

class AlertDismissListener(
        private val dialog: HomeInnAlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
