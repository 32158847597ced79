/*
 * Checks the copy and open actions of ShareDialog and WebMoreDialog. The clipboard is read from
 * the activity's ClipboardManager, and started intents from Robolectric's shadow. The hotel share
 * builds its link from the hotel's code. The web dialog uses the web view's loaded page until
 * setSpc supplies a link of its own.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareDialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun hotelShareCopiesTheHotelsPageLink() {
        val dialog = ShareDialog(activity)
        dialog.setShareContent(HotelInfo().apply { code = "021088"; name = "人民广场店" })
        dialog.show()

        dialog.findViewById<View>(R.id.share_copy).performClick()
        // The hotel code forms the last path segment of the copied link.
        assertEquals("http://m.hotels.example/hotels/021088", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun webPageActionsUseTheGivenLinkElseThePagesOwn() {
        val web = WebView(activity).apply { loadUrl("http://127.0.0.1/event/page") }
        val dialog = WebMoreDialog(activity).apply { setWeb(web) }
        dialog.show()
        dialog.findViewById<View>(R.id.jump).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("http://127.0.0.1/event/page", open.dataString)

        // From here on, copy takes the link given to setSpc rather than the page the web view
        // loaded.
        dialog.setSpc("http://127.0.0.1/share/page", "活动", null)
        dialog.show()
        dialog.findViewById<View>(R.id.copy).performClick()
        assertEquals("http://127.0.0.1/share/page", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertFalse(dialog.isShowing)
    }
}
