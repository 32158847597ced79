/*
 * Checks that FilePathResolver.getPath turns a downloads document URI into the file path carried
 * in its document id.
 */
package com.lorrelix.homeinn.util

import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The file path of a picture chosen for a web page's upload, from the chooser's document URI. */
@RunWith(RobolectricTestRunner::class)
class FilePathResolverTest {
    @Test
    fun aDownloadWhoseIdCarriesItsPathResolvesToIt() {
        val app = RuntimeEnvironment.getApplication()
        val authority = "com.android.providers.downloads.documents"
        // The package manager here knows no documents provider, so one is registered for the
        // downloads authority under PROVIDER_INTERFACE. That lets the URI count as a document URI.
        val provider = ResolveInfo().apply { providerInfo = ProviderInfo().also { it.authority = authority } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), provider)
        // The document id is the path with a "raw:" prefix, and the expected result is the id
        // without that prefix.
        val uri = DocumentsContract.buildDocumentUri(authority, "raw:/storage/emulated/0/Download/a.jpg")
        assertEquals("/storage/emulated/0/Download/a.jpg", FilePathResolver.getPath(app, Intent().setData(uri)))
    }
}
