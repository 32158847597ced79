/*
 * Checks the invoice screen of a gift card order when it is reopened with the details it returned
 * before. A personal invoice shows the normal type ticked and no tax line. The area row opens a
 * picker dialog fed from the country data saved first. The screen's done button then hands the
 * details back with the area filled in.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.RegionData
import com.lorrelix.homeinn.util.LocalDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.InputStreamReader

@RunWith(RobolectricTestRunner::class)
class GiftCardInvoiceTest {

    @Test
    fun aPersonalInvoiceWithAPickedAreaComesBackPersonal() {
        val app = RuntimeEnvironment.getApplication()
        // The area picker reads its regions from the local store, so the bundled "country" asset
        // is parsed and saved before the screen starts.
        LocalDataStore.saveCountry(app, Gson().fromJson(InputStreamReader(app.assets.open("country")), RegionData::class.java))
        // The order form hands back what this screen returned before.
        val intent = Intent(app, GiftCardInvoiceActivity::class.java).putExtra("invoice_type", "P")
                .putExtra("title", "张三").putExtra("tax_code", "").putExtra("invoice_name", "张三")
                .putExtra("invoice_tel", "13800000001").putExtra("invoice_address", "南京东路1号")
                .putExtra("province", "").putExtra("city", "").putExtra("district", "")
        val activity = Robolectric.buildActivity(GiftCardInvoiceActivity::class.java, intent).setup().get()
        assertTrue(activity.findViewById<View>(R.id.invoice_normal_check).isSelected)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.invoice_tax_layout).visibility)

        activity.findViewById<View>(R.id.invoice_province_layout).performClick()
        // Pressing done without changing anything keeps the picker's starting choice, which the
        // next line shows as three names joined by spaces.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_done).performClick()
        assertEquals("北京市 北京市 东城区", activity.findViewById<TextView>(R.id.invoice_area_text).text)
        // This done button belongs to the screen, not the dialog, and closes the screen with the
        // result.
        activity.findViewById<View>(R.id.btn_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("P", result.getStringExtra("invoice_type"))
        // The district comes back as the last part of the picked area, while the title is kept
        // from the start.
        assertEquals("东城区", result.getStringExtra("district"))
        assertEquals("张三", result.getStringExtra("title"))
    }
}
