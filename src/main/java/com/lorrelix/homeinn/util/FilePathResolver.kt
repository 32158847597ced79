package com.lorrelix.homeinn.util

import android.content.ContentUris
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.lorrelix.homeinn.base.rom.MiuiDetector

object FilePathResolver {

    fun getPath(context: Context, intent: Intent): String? {
        var uri = Uri.EMPTY
        val sdk = Build.VERSION.SDK_INT
        if ("file".equals(intent.data!!.scheme, ignoreCase = true) && intent.type?.contains("image/") == true) {
            /**
             * 针对miui的特殊处理，需要把file://xxx转化成MediaStore.Images.Media类型的uri
             */
            if (MiuiDetector.isMiui && sdk > Build.VERSION_CODES.KITKAT) {
                val encodedPath = intent.data!!.encodedPath
                if (null != encodedPath) {
                    val filePath = Uri.decode(encodedPath)
                    val resolver = context.contentResolver
                    val where = StringBuffer()
                    where.append("(").append(MediaStore.Images.ImageColumns.DATA).append("=?").append(")")
                    // Looks up the MediaStore row whose _data equals the decoded path (for example
                    // %20 becomes a space), so that its _ID can build a content Uri.
                    val cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.ImageColumns._ID), where.toString(), arrayOf(filePath), null)

                    cursor!!.moveToFirst()
                    var id = 0
                    // The loop keeps the _ID of the last row it reads.
                    do {
                        id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                        cursor.moveToNext()
                    } while (!cursor.isAfterLast)
                    cursor.close()
                    // An id of 0 means no row was read, which leaves uri as Uri.EMPTY.
                    if (0 != id) {
                        uri = Uri.parse("content://media/external/images/media/$id") ?: Uri.EMPTY
                    }
                }
            } else {
                uri = intent.data!!
            }
        } else {
            uri = intent.data!!
        }
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (null != cursor) {
                cursor.moveToFirst()
                val data = cursor.getString(cursor.getColumnIndex(projection[0]))
                cursor.close()
                return data
            }
        } else if (sdk >= Build.VERSION_CODES.KITKAT) {
            return getDocumentPath(context, uri)
        } else {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            // The loader is never started, so loadInBackground runs the query on the calling
            // thread.
            val loader = CursorLoader(context, uri, projection, null, null, null)
            val cursor = loader.loadInBackground()
            if (null != cursor) {
                cursor.moveToFirst()
                val data = cursor.getString(cursor.getColumnIndex(projection[0]))
                cursor.close()
                return data
            }
        }
        // Reached when the query before Honeycomb or below KitKat returns no cursor.
        return ""
    }

    private fun getDocumentPath(context: Context, uri: Uri): String? {
        // Document Uris are decoded by provider authority; document Uris from any other provider
        // fall through to the final empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as primary:DCIM/a.jpg splits into a volume and a relative
                // path. Only the primary volume is mapped, giving the external storage directory
                // plus /DCIM/a.jpg.
                val split = docId.split(":".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                if ("primary".equals(split[0], ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                }
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                val id = DocumentsContract.getDocumentId(uri)
                // Newer providers prefix the id: "raw:" is followed by the file's own path, and
                // other prefixed ids ("msf:12") have no row among the public downloads.
                if (id.startsWith("raw:")) return id.substring(4)
                if (id.contains(":")) return ""
                val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)!!)
                return queryDataColumn(context, contentUri, null, null)
            } else if ("com.android.providers.media.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as image:42 selects the image table and the row with _id 42; an
                // unknown type returns an empty string.
                val split = docId.split(":".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                val contentUri: Uri
                val type = split[0]

                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                } else {
                    return ""
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                return queryDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else {
            // Non-document Uris: Google Photos content Uris yield their last path segment, other
            // content Uris are queried, and file Uris give their path.
            if ("content".equals(uri.scheme, ignoreCase = true)) {
                if ("com.google.android.apps.photos.content" == uri.authority) {
                    return uri.lastPathSegment
                } else {
                    return queryDataColumn(context, uri, null, null)
                }

            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
            return ""
        }
        return ""
    }

    /**
     * Returns the _data value of the first row, or null when there is no cursor or no row. The
     * finally block closes the cursor on every path, including the early return.
     */
    private fun queryDataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = MediaStore.Images.Media.DATA
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                val path = cursor.getString(columnIndex)
                return path
            }
        } finally {
            cursor?.close()
        }
        return null
    }
}
