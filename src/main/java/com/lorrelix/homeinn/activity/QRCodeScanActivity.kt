/*
 * Runs the zxing capture flow on a SurfaceView. The camera opens on the preview surface either in
 * onResume, if the surface already exists, or in surfaceCreated once it appears. hasSurface keeps
 * these two paths from opening it twice. After the camera opens, a capture handler is built and
 * held until onPause disposes of it and releases the camera. The overridden interface methods give
 * the library the viewfinder and the handler, plus hooks to set a result, finish, start an
 * activity and receive decoded results.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.zxing.google.android.view.ViewfinderView
import kotlinx.android.synthetic.main.activity_activation_scan.*
import java.util.Vector

/**
 * Scans QR codes with the camera: http links are opened in a browser, any other content is shown as a toast.
 */
class QRCodeScanActivity : BaseActivity(), SurfaceHolder.Callback, com.zxing.google.android.c.a_2 {
    /**
     * This is null before the camera opens and again after onPause, so each resume builds a fresh
     * one; f() can therefore return null.
     */
    private var captureHandler: com.zxing.google.android.b.a_2? = null

    private var viewfinderView: ViewfinderView? = null
    /**
     * Set true on surfaceCreated and false on surfaceDestroyed, which tells onResume whether it
     * can open the camera right away or must wait for the callback.
     */
    private var hasSurface: Boolean = false
    private var decodeFormats: Vector<com.zxing.google.a_2>? = null
    private var characterSet: String? = null
    private var inactivityTimer: com.zxing.google.android.b.f? = null
    private var previewView: SurfaceView? = null

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        hasSurface = false
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
        // From API 11 the surface type is set automatically and this call is ignored, so it runs
        // only on older levels.
        if (Build.VERSION.SDK_INT < 11)
            @Suppress("DEPRECATION")
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    override fun c(): ViewfinderView {
        return viewfinderView!!
    }

    override fun a(result: com.zxing.google.l) {
        inactivityTimer!!.a()
        val resultString = result.b().toString() + ":" + result.a()
        if (resultString != "") {
            // process the result here
            val result_info = result.a()
            // "https" also starts with "http", so secure links open in a browser as well, while
            // plain text such as "ABC123" goes to the toast.
            if (result_info != null && result_info != "" && result_info.startsWith("http")) {
                val uri = Uri.parse(result_info)
                val it = Intent()
                it.data = uri
                it.action = "android.intent.action.VIEW"
                // Below API 13 the intent is pinned to the stock browser class; on later levels
                // the system resolves the VIEW intent.
                if (Build.VERSION.SDK_INT < 13) {
                    it.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                }
                startActivity(it)
            } else {
                Toast.makeText(this, result.a(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun d() {
        viewfinderView!!.a()
    }

    override fun a(intent: Intent?) {
        setResult(Activity.RESULT_OK, intent)
    }

    override fun e() {
        finish()
    }


    override fun b(intent: Intent?) {
        startActivity(intent)
    }

    override fun f(): Handler? {
        return captureHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_scan)
        // This is called with the activity before any camera use; initCamera and onPause later
        // reach the same class through c.a().
        com.zxing.google.android.a.c.a(this)

        inactivityTimer = com.zxing.google.android.b.f(this)

        viewfinderView = viewfinder_view

        previewView = preview_view

        hasSurface = false

        hideToolbarSplit()

        setBackIconWhite()

        setToolbarColor(R.color.transparent)

        btn_activation_input.setOnClickListener {
            val intent = Intent(this, ActivationInputActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * If attaching the camera to the surface throws, a camera-permission toast is shown and no
     * handler is created, so f() keeps returning null.
     */
    private fun initCamera(surfaceHolder: SurfaceHolder) {
        try {
            com.zxing.google.android.a.c.a().a(surfaceHolder)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.label_permission_camera_for_qrcode, Toast.LENGTH_SHORT).show()
            return
        }

        if (captureHandler == null) {
            captureHandler = com.zxing.google.android.b.a_2(this, decodeFormats, characterSet)
        }
    }

    override fun onResume() {
        super.onResume()

        val surfaceHolder = previewView!!.holder
        if (hasSurface) {
            initCamera(surfaceHolder)
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this)
            if (Build.VERSION.SDK_INT < 11)
                @Suppress("DEPRECATION")
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }

        // Both values are null from the start and stay null, so every handler built in initCamera
        // receives null formats and a null character set.
        decodeFormats = null
        characterSet = null
    }


    override fun onPause() {
        super.onPause()
        // Disposing of the handler and nulling it lets the next initCamera build a new one after
        // the camera reopens.
        if (captureHandler != null) {
            captureHandler!!.a()
            captureHandler = null
        }
        com.zxing.google.android.a.c.a().b()
    }


    override fun onDestroy() {
        // The !! calls assume onCreate completed, since that is where both fields are assigned.
        inactivityTimer!!.b()
        viewfinderView!!.b()
        super.onDestroy()
    }

}
