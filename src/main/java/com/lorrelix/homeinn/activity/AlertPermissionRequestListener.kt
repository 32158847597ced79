/*
 * Click handler that asks the system for the stored permissions under the stored request code, so
 * the answer reaches the activity's onRequestPermissionsResult.
 */
package com.lorrelix.homeinn.activity

import android.support.v4.app.ActivityCompat
import android.view.View

class AlertPermissionRequestListener(
        private val activity: WebViewActivity,
        private val permissions: Array<String> ,
        private val requestCode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
