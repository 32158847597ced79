/*
 * Tests ScreenShotManager's watching of the media store. NewestImageProvider is registered under
 * the media authority and answers any query with one row: the path in its companion, taken now,
 * 300 by 400. For each path, the test sets it, notifies the external images URI and idles the main
 * looper. It expects the screenshot path to be reported once. A second test checks
 * FilePathResolver on a file URI.
 */
package com.lorrelix.homeinn.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Images.Media
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The newest image in the media store: the path each test puts here, taken just now. */
class NewestImageProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The projection, selection, arguments and sort are ignored, and every cursor has these four
     * columns in this order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Media.DATA, Media.DATE_TAKEN, Media.WIDTH, Media.HEIGHT)).apply {
                // DATE_TAKEN is the current time, so each row looks freshly taken whatever path it
                // carries.
                addRow(arrayOf(path, System.currentTimeMillis(), 300, 400))
            }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Kept in the companion so the test can change it between notifications; it is empty until
         * a test sets it.
         */
        var path = ""
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenShotManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newScreenshotsAreReportedOnce() {
        // MediaStore URIs use the authority "media", so the content resolver's queries for them
        // reach NewestImageProvider.
        Robolectric.setupContentProvider(NewestImageProvider::class.java, "media")
        val reported = ArrayList<String>()
        val manager = ScreenShotManager.create(app) { reported.add(it) }
        manager.startObserving()

        // The same screenshot comes twice, then a camera picture: only one report is expected, so
        // the repeat and the camera image are both left out.
        for (path in listOf("/sdcard/DCIM/Screenshots/Screenshot_1.png", "/sdcard/DCIM/Screenshots/Screenshot_1.png",
                "/sdcard/DCIM/Camera/IMG_2.jpg")) {
            NewestImageProvider.path = path
            app.contentResolver.notifyChange(Media.EXTERNAL_CONTENT_URI, null)
            // Runs what the notification queued on the main thread before the path changes again.
            ShadowLooper.idleMainLooper()
        }
        manager.stopObserving()

        assertEquals(listOf("/sdcard/DCIM/Screenshots/Screenshot_1.png"), reported)
    }

    @Test
    fun pickedFileGivesItsPath() {
        val picked = Intent().setDataAndType(Uri.parse("file:///sdcard/DCIM/a.jpg"), "image/jpeg")
        // A file URI gives its path part directly.
        assertEquals("/sdcard/DCIM/a.jpg", FilePathResolver.getPath(app, picked))
    }
}
