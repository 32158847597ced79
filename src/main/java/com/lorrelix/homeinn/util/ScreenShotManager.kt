/*
 * Detects new screenshots by watching the MediaStore image tables and passing each new
 * screenshot's file path to a listener. create builds an instance, startObserving registers one
 * ContentObserver for internal and one for external images, and stopObserving unregisters them and
 * resets state. All three must run on the main thread. Each change notification arrives on a
 * main-looper Handler and goes to onMediaChanged, which reads the newest image row, filters it
 * with isScreenshot and drops repeats through markPathSeen before calling the listener. The screen
 * size used by the filter is measured once and cached in the companion, where every instance
 * shares it.
 */
package com.lorrelix.homeinn.util

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import android.text.TextUtils
import android.view.Display
import android.view.WindowManager
import java.util.Locale

/**
 * The listener receives the file path of each accepted screenshot and is called on the main
 * thread.
 */
class ScreenShotManager private constructor(private val context: Context, private val listener: (String) -> Unit) {
    private var internalObserver: MediaObserver? = null
    private var externalObserver: MediaObserver? = null

    /**
     * 主线程 Handler，用于接收媒体库变更回调
     */
    private val handler: Handler

    /**
     * 开始监听的时间
     */
    private var lastStartTime: Long = 0
    /**
     * 记录最近的图片路径（最多20个），防止屏幕截图多次触发回调
     */
    private val recentPaths = ArrayList<String>()

    init {
        // Observers post to this Handler, so onChange, the filters and the listener all run on the
        // main thread, the same thread that start and stop are checked to run on.
        this.handler = Handler(Looper.getMainLooper())
        // Only the first instance measures the screen; later instances reuse the cached size.
        if (sts == null) {
            sts = screenSize
        }
    }

    /**
     * 开始观察截屏
     */
    fun startObserving() {
        checkMainThread()
        recentPaths.clear()
        // isScreenshot rejects images dated before this moment.
        lastStartTime = System.currentTimeMillis()

        internalObserver = MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler)
        externalObserver = MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler)

        // Passing false means only changes to these exact Uris are reported, not changes to
        // descendant Uris.
        context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver!!)
        context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver!!)
    }

    /**
     * 停掉观察截屏服务
     */
    fun stopObserving() {
        checkMainThread()
        if (internalObserver != null) {
            // Each unregister is wrapped on its own, so a failure on one observer still lets the
            // other be released and the fields be reset.
            try {
                context.contentResolver.unregisterContentObserver(internalObserver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            internalObserver = null
        }
        if (externalObserver != null) {
            try {
                context.contentResolver.unregisterContentObserver(externalObserver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            externalObserver = null
        }
        lastStartTime = 0
        recentPaths.clear()
    }

    private inner class MediaObserver(private val uri: Uri, handler: Handler) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Forwards the outer instance and this observer's Uri, so onMediaChanged queries the
            // table that changed.
            onMediaChanged(this@ScreenShotManager, uri)
        }
    }

    private fun isScreenshot(data: String, dateTaken: Long, width: Int, height: Int): Boolean {
        // dateTaken is in milliseconds. For example, with the current time at T, an image taken at
        // T-12000 fails the 10-second window even if observing started earlier.
        if (dateTaken < lastStartTime
                || System.currentTimeMillis() - dateTaken > 10 * 1000) {
            // 时间判断
            // 如果变更时间在开始监听之前，或者与当前时间相差大于10秒，则排除
            return false
        }
        val tempSize = sts
        // An image passes if it fits the screen as is or when rotated. With a 1080x2340 screen, a
        // 2340x1080 landscape image passes, while 1200x2400 fails because 2400 exceeds 1080. The
        // check is skipped while no size is cached.
        if (tempSize != null && !(width <= tempSize.x && height <= tempSize.y) && (height > tempSize.x || width > tempSize.y)) {
            // 图片大小判断
            // 如果图片尺寸无论正向还是旋转后都超出屏幕尺寸（即不可能是截屏生成的图片），则排除
            return false
        }
        // Finally the lower-cased path must contain one of the keywords; for example,
        // /DCIM/Screenshots/Screenshot_1.png matches screenshot.
        return if (TextUtils.isEmpty(data)) {
            false
        } else data.lowercase(Locale.getDefault()).let { lowerData ->
            SCREENSHOT_KEYWORDS.any { lowerData.contains(it) }
        }

    }

    /**
     * 记录这次截屏的图片路径到最近的列表，并判断是否已经记录过
     */
    private fun markPathSeen(data: String): Boolean {
        if (recentPaths.contains(data)) {
            // 已记录在最近的列表中
            return true
        } else {
            // Dropping five at once when 20 is reached keeps the list between 16 and 20 entries
            // after each add.
            if (recentPaths.size >= 20) { // 列表满20个时移除最早的5个
                for (i in 0..4) {
                    recentPaths.removeAt(0)
                }
            }
            recentPaths.add(data)
        }
        return false
    }

    /**
     * 获取屏幕分辨率
     */
    private val screenSize: Point
        @SuppressLint("PrivateApi")
        get() {
            val size = Point()
            try {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                val display = windowManager.defaultDisplay
                // From Jelly Bean MR1 on, getRealSize is used; older devices call getRawWidth and
                // getRawHeight by reflection and fall back to the plain display width and height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size)
                } else {
                    try {
                        val mGetRawW = Display::class.java.getMethod("getRawWidth")
                        val mGetRawH = Display::class.java.getMethod("getRawHeight")
                        size.set(mGetRawW.invoke(display) as Int, mGetRawH.invoke(display) as Int)
                    } catch (e: Exception) {
                        size.set(display.width, display.height)
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                // If the window service lookup fails, the returned size stays 0x0.
                e.printStackTrace()
            }

            return size
        }

    companion object Factory {

        private const val TAG = "ScreenShotManager"

        private val SCREENSHOT_KEYWORDS = arrayOf(
                "screenshot", "screen_shot", "screen-shot", "screen shot",
                "screencapture", "screen_capture", "screen-capture", "screen capture",
                "screencap", "screen_cap", "screen-cap", "screen cap"
        )

        /**
         * Cached screen size shared by all instances; it is null until the first instance is
         * built.
         */
        private var sts: Point? = null

        /**
         * Below Jelly Bean the width and height columns are not requested, so onMediaChanged
         * decodes the bounds from the file instead.
         */
        private val PROJECTION_LEGACY = arrayOf(
                Media.DATA,
                Media.DATE_TAKEN)

        private val PROJECTION = arrayOf(
                Media.DATA,
                Media.DATE_TAKEN,
                Media.WIDTH,
                Media.HEIGHT
        )

        fun create(context: Context, l: (String) -> Unit): ScreenShotManager {
            checkMainThread()
            return ScreenShotManager(context, l)
        }

        /**
         * Throws IllegalStateException off the main thread, naming one frame of the current stack
         * trace in the message.
         */
        fun checkMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val stackTrace = Thread.currentThread().stackTrace
                val methodMsg = if (stackTrace != null && stackTrace.size >= 4) stackTrace[3].toString() else null
                throw IllegalStateException("Call the method must be in main thread: ${methodMsg!!}")
            }
        }

        private fun onMediaChanged(e: ScreenShotManager, uri: Uri) {
            var cursor: Cursor? = null
            try {
                cursor = e.context.contentResolver.query(
                        uri,
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            PROJECTION_LEGACY
                        } else {
                            PROJECTION
                        },
                        null,
                        null,
                        "${Media.DATE_ADDED} desc limit 1")
                if (cursor == null) {
                    return
                }
                if (!cursor.moveToFirst()) {
                    return
                }

                val dataIndex = cursor.getColumnIndex(Media.DATA)
                val dateTakenIndex = cursor.getColumnIndex(Media.DATE_TAKEN)
                var widthIndex = -1
                var heightIndex = -1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    widthIndex = cursor.getColumnIndex(Media.WIDTH)
                    heightIndex = cursor.getColumnIndex(Media.HEIGHT)
                }

                val data = cursor.getString(dataIndex)
                val dateTaken = cursor.getLong(dateTakenIndex)
                val width: Int
                val height: Int
                if (widthIndex >= 0 && heightIndex >= 0) {
                    width = cursor.getInt(widthIndex)
                    height = cursor.getInt(heightIndex)
                } else {
                    // Android 4.1 以下, 沒有WIDTH、HEIGHT这两个字段, 要主动计算

                    val options = BitmapFactory.Options()
                    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(data, options)
                    val bitmapSize = Point(options.outWidth, options.outHeight)
                    width = bitmapSize.x
                    height = bitmapSize.y
                }

                // The listener fires only for a screenshot whose path is not yet recorded, so a
                // repeated notification for the same file is dropped.
                if (e.isScreenshot(data, dateTaken, width, height)) {
                    if (!e.markPathSeen(data)) {
                        e.listener(data)
                    }
                }

            } catch (e1: Exception) {
                e1.printStackTrace()
            } finally {
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            }

        }
    }
}
