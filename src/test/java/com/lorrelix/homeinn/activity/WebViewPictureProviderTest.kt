package com.lorrelix.homeinn.activity

import android.os.Environment
import android.support.v4.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * WebViewActivity hands the camera a content URI for its picture file under staylodge/temp,
 * through the FileProvider authority it names; the manifest and res/xml/file_paths.xml make it.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewPictureProviderTest {
    @Test
    fun cameraPictureGetsAContentUri() {
        val file = File(Environment.getExternalStorageDirectory().path + "/staylodge/temp/" + "1.jpg")
        val uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.bthhotels.rulv.FileProvider", file)
        assertEquals("content://com.bthhotels.rulv.FileProvider/temp/1.jpg", uri.toString())
    }
}
