/*
 * Click handler that closes the PermissionDialog it was built with, whatever view was tapped.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.dialog.PermissionDialog

class PermissionDialogDismissListener(
        private val dialog: PermissionDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
