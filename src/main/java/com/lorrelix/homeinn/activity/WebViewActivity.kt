/*
 * Shows one web page in a WebView under a native title bar and routes page events to native
 * screens, dialogs and sharing. onCreate wires the views, dialogs, WebView settings and both
 * clients; onResume then loads the URL while no page has finished, either directly or after
 * tokenCallback swaps in a fresh auth_code query value. A page file upload runs from the chrome
 * client's chooser hooks, which store a pending ValueCallback and show choiceDialog, through
 * checkPermissions and openCamera or openGallery, to onActivityResult, which answers that callback
 * and clears both callback fields. JsBridge, added only when the sp_share extra is true, lets page
 * scripts close the screen or start a share.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.growingio.android.sdk.agent.VdsAgent
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.dialog.WebMoreDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.FilePathResolver
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import java.io.File
import java.util.Arrays
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebViewActivity : BaseActivity() {

    private lateinit var loginAlert: HomeInnAlertDialog               // 用户未登录弹出提示框
    /**
     * Menu behind the more button; setSpc and setWeb at the end of onCreate hand it the share
     * extras and the WebView.
     */
    private lateinit var dialog: WebMoreDialog
    /**
     * Bottom sheet offering gallery or camera for a page upload; cancelling it still answers the
     * pending upload callback.
     */
    private lateinit var choiceDialog: BaseDialog
    private lateinit var toast: ToastDialog

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Warning panel shown when the token exchange fails; a tap on it retries the exchange or
     * reloads the page.
     */
    private lateinit var warView: View
    private lateinit var userApi: UserAPIService

    /**
     * Title layout with full weight and no margin; used until back navigation reveals the close
     * button.
     */
    private lateinit var norTitle: LinearLayout.LayoutParams
    /**
     * Same weight plus a 40dp right margin, applied by onBackPressed once the close button becomes
     * visible.
     */
    private lateinit var closeTitle: LinearLayout.LayoutParams

    private var webTitle: String? = null
    private var pageTitle: String? = null

    /**
     * Set by onPageFinished; onResume loads the URL only while this is false, so coming back from
     * login, camera or gallery does not reload a finished page.
     */
    private var pageFinished = false
    private var tokenLoaded = false

    /**
     * Pending upload callback from the single-Uri chooser hooks; onActivityResult and the
     * choiceDialog cancel listener answer it and set it back to null.
     */
    private var uriCallback: ValueCallback<Uri>? = null
    /**
     * Pending upload callback from onShowFileChooser; checked before uriCallback whenever an
     * answer is sent, so it wins if both are set.
     */
    private var uriArrayCallback: ValueCallback<Array<Uri>>? = null


    /**
     * Camera output path chosen by openCamera and read back by onActivityResult after a successful
     * capture.
     */
    private var imagePath: String? = null
    /**
     * Uri handed to the camera app and returned to the page: a FileProvider content Uri on API 24
     * and above, a file Uri below.
     */
    private var imageUri: Uri? = null
    /**
     * Set by the chooser hooks only when mkdirs actually creates the temp directory; openGallery
     * deletes it if set.
     */
    private var imageFile: File? = null

    /**
     * Page address from the url_data extra, or an empty string when that extra is missing or
     * empty.
     */
    private var url = ""

    @SuppressLint("SetJavaScriptEnabled")
    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        // The close button always finishes the screen; it starts hidden and onBackPressed shows it
        // after the first step back in page history.
        findViewById<View>(R.id.close_btn)?.setOnClickListener({
            finish()
        })
        findViewById<View>(R.id.close_btn)?.visibility = View.GONE

        findViewById<View>(R.id.back_btn)?.setOnClickListener({
            onBackPressed()
        })
        // The show_more extra defaults to true; when false the more button is made INVISIBLE
        // rather than GONE, so it keeps its space in the title bar, and it is also disabled.
        val from_landing = intent.getBooleanExtra("show_more", true)

        if (from_landing) {
            findViewById<View>(R.id.more_btn)?.visibility = View.VISIBLE
            findViewById<View>(R.id.more_btn)?.isEnabled = true
        } else {
            findViewById<View>(R.id.more_btn)?.visibility = View.INVISIBLE
            findViewById<View>(R.id.more_btn)?.isEnabled = false
        }
        findViewById<View>(R.id.more_btn)?.setOnClickListener({
            dialog.show()
        })

        // Screen metrics used below to turn dp into pixels.
        val dm = DisplayMetrics()
        window
                .windowManager
                .defaultDisplay
                .getMetrics(dm)

        norTitle = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)

        closeTitle = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        val margin = 40f
        // Converts 40dp to pixels for the close-title margin; for example a density of 3.0 gives
        // 120 pixels.
        closeTitle.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, dm).toInt()


        userApi = ServiceFactory.getUserService()
        (findViewById(R.id.txt_title) as TextView?)?.layoutParams = norTitle

        progressBar = findViewById(R.id.progress_show) as ProgressBar

        dialog = WebMoreDialog(this)
        toast = ToastDialog(this)
        choiceDialog = BaseDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_pic_choice, null, false)
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener { view ->
            choiceDialog.dismiss()

        }

        // checkPermissions returns true only when every needed permission is already granted;
        // otherwise it shows a request dialog and the outcome comes back through
        // onRequestPermissionsResult.
        view.findViewById<View>(R.id.photos_layout).setOnClickListener { view ->
            if (checkPermissions(this, BaseActivity.CODE_FOURTH)) {
                openGallery()
            }

        }

        // The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE before openCamera runs.
        view.findViewById<View>(R.id.camera_layout).setOnClickListener { view ->
            if (checkPermissions(this, BaseActivity.CODE_FIFTH)) {
                openCamera()
            }

        }



        // Answers whichever upload callback is pending, with an array holding one empty Uri or a
        // single empty Uri, then clears that field so it is not answered twice; when
        // uriArrayCallback is null this branch expects uriCallback to be set.
        choiceDialog.setOnCancelListener {
            if (uriArrayCallback != null) {
                val uris = arrayListOf<Uri>(Uri.parse(""))
                uriArrayCallback?.onReceiveValue(uris.toTypedArray())
                uriArrayCallback = null
            } else {
                uriCallback!!.onReceiveValue(Uri.parse(""))
                uriCallback = null
            }
        }


        choiceDialog.setContentViews(view)

        // Shown when a token is needed but none is stored: yes opens LoginActivity with back_type
        // set, and onResume retries afterwards because pageFinished is still false; cancel leaves
        // through onBackPressed.
        loginAlert = HomeInnAlertDialog(this)
                .setContent(R.string.label_unlogin_alert)
                .cancelOutside(true)
                .setSecondButton(R.string.label_yes, View.OnClickListener {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("back_type", true)
                    startActivity(intent)

                })
                .setFirstButton(R.string.label_cancel, View.OnClickListener {
                    onBackPressed()
                })

        webView = this.findViewById(R.id.web_view) as WebView
        warView = findViewById(R.id.oauth_warning)
        val urlData: String? = intent.getStringExtra("url_data")
        if (urlData.isNullOrEmpty()) {
            url = ""
        } else {
            url = urlData!!
        }

        //WebView设置项
        val settings = webView.settings as WebSettings


        settings.pluginState = WebSettings.PluginState.ON
        settings.javaScriptEnabled = true
        settings.supportMultipleWindows()          //多窗口

        settings.javaScriptCanOpenWindowsAutomatically = true  //通过js打开新窗口


        settings.loadWithOverviewMode = true
        settings.setUseWideViewPort(true)
        settings.setDatabaseEnabled(true)
        // App-private directory named database, used below as the WebView geolocation database
        // path.
        val dir = this.applicationContext.getDir("database", Context.MODE_PRIVATE).path
        //启用地理定位
        settings.setGeolocationEnabled(true)
        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(dir)


        settings.domStorageEnabled = true             //支持Dom Storage
        settings.savePassword = false               //不保存用户名、密码
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, lets an https page load http subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // Appends an app marker to the default user agent, which page scripts and servers can
        // read.
        settings.userAgentString = settings.userAgentString + ";Staylodge-App-Android-version-7.0.0"

        webTitle = intent.getStringExtra("web_title")
        if (webTitle != null) {
            (findViewById(R.id.txt_title) as TextView?)?.text = webTitle
        }

        // Retry: when a token is required and tokenLoaded is false, it repeats the token exchange,
        // with progress 10 and 30 as fixed steps around the request, or shows the login alert when
        // no token is stored; otherwise it just reloads the WebView.
        warView.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            warView.visibility = View.GONE
            if (intent.getBooleanExtra("need_token", false) && !tokenLoaded) {
                progressBar.visibility = View.VISIBLE
                if (PreferenceManager.getAuthToken() != null) {
                    progressBar.progress = 10
                    userApi.getAccessToken(PreferenceManager.getAuthToken()!!).enqueue(tokenCallback)
                    progressBar.progress = 30
                } else {
                    loginAlert.show()
                }
            } else {
                webView.reload()
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the WebView is drawn with a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.requestFocusFromTouch()
        webView.requestFocus()

        // 添加客户端支持
        if (intent.getBooleanExtra("sp_share", false)) {
            // Exposes JsBridge to page scripts as window.client; shareWithOriginUI checks the same
            // extra again before sharing.
            webView.addJavascriptInterface(JsBridge(), "client")
        }

        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE

                //如果网页内部没有获取title则用网页title替代
                if (webView.url != null && webView.title != null && !webView.url!!.contains(webView.title!!)) {
                    (findViewById(R.id.txt_title) as TextView?)?.text = webView.title
                    pageTitle = webView.title
                } else {
                    pageTitle = webTitle
                    (findViewById(R.id.txt_title) as TextView?)?.text = webTitle
                }
                pageFinished = true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            }

            // Routes each navigation: tel links open the dialer, two intent-style schemes and one
            // custom scheme go to other activities, and anything else loads in this WebView;
            // returning true means the app handled it, and returning false when parsing or
            // starting fails lets the WebView try the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("tel:")) {
                    // ACTION_DIAL only fills in the number in the dialer, so no call permission is
                    // needed.
                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(callIntent)
                } else if (url.startsWith("intent://") || url.startsWith("alipays://")) {
                    try {
                        // The URL is parsed as an intent URI, and the BROWSABLE category plus the
                        // cleared component and selector mean only activities that accept
                        // browsable links can be started.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        return false
                    }

                } else if (url.startsWith("homeinn://")) {
                    try {
                        // With flags 0 the URL becomes a view intent carrying the URL as its data;
                        // the screen finishes once the other activity starts.
                        val intent = Intent.parseUri(url, 0)
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        return false
                    }

                } else {
                    view.loadUrl(url)
                }
                return true
            }

        }


        // The chrome client is set through the analytics agent's setter rather than
        // webView.setWebChromeClient directly.
        VdsAgent.setWebChromeClient(webView, object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                //设置定位的权限为true（网页定位的选择框是否显示）
                callback.invoke(origin, true, false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }


            // Shows the page alert in the app's own dialog; returning true stops the WebView from
            // showing its default one, and the yes button confirms the result so the page script
            // can continue.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                HomeInnAlertDialog(this@WebViewActivity)
                        .setContent(message)
                        .setFirstButton(R.string.label_yes, JsResultConfirmListener(result))
                        .show()
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress

            }

            // Single-Uri chooser hooks; the one-argument version stores the callback, tries to
            // prepare the temp image file and opens choiceDialog, and a null callback is ignored.
            fun openFileChooser(result: ValueCallback<Uri>?) {
                if (result != null) {
                    uriCallback = result
                    "up load open file = $uriCallback"

                    val fileName = "compress.jpg"
                    // Temp directory under external storage; imageFile is set only when mkdirs
                    // creates the directory now, so it stays as before when the directory already
                    // exists.
                    val extStorageDirectory = Environment.getExternalStorageDirectory().path + "/staylodge/temp"
                    val outFile = File(extStorageDirectory)
                    if (outFile.mkdirs()) {
                        imageFile = File(extStorageDirectory + File.separator + fileName)
                    }
                    choiceDialog.show()
                }
            }

            // The two- and three-argument overloads ignore type and capture and pass the callback
            // on to the one-argument version.
            fun openFileChooser(result: ValueCallback<Uri>, type: String) {
                openFileChooser(result)
            }

            override fun openFileChooser(result: ValueCallback<Uri>, type: String, capture: String) {
                openFileChooser(result, type)
            }

            override fun onShowFileChooser(mWebView: WebView, result: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
                // Any earlier pending array callback is answered with null before being replaced,
                // so the WebView never waits on a callback that no longer has an answer.
                uriArrayCallback?.onReceiveValue(null)
                uriArrayCallback = result
                "up load open file = $uriArrayCallback"

                val fileName = "compress.jpg"
                val extStorageDirectory = Environment.getExternalStorageDirectory().path + "/staylodge/temp"
                val outFile = File(extStorageDirectory)
                if (outFile.mkdirs()) {
                    imageFile = File(extStorageDirectory + File.separator + fileName)
                }
                choiceDialog.show()
                // Returning true tells the WebView that the app shows the chooser and will answer
                // the callback itself.
                return true
            }


            // Titles arriving while the page loads replace the title bar text, and onPageFinished
            // may replace it again.
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                (findViewById(R.id.txt_title) as TextView?)?.text = title
                pageTitle = title
            }
        })

        // Passes the spec extras on to the more menu as they are; any of them may be null when the
        // intent lacks it.
        dialog.setSpc(
                intent.getStringExtra("spec_url_data"),
                intent.getStringExtra("spec_title_data"),
                intent.getStringExtra("spec_contnet_data")
        )
        dialog.setWeb(webView)
    }

    /**
     * Handles the access-token exchange on the main thread: failure or a rejected response shows
     * warView, and only a successful HTTP response with result_code 0 and non-null data leads to a
     * page load.
     */
    private val tokenCallback = object : Callback<ApiResponse<ApiResponse.AuthCode>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.AuthCode>>?, t: Throwable?) {
            warView.visibility = View.VISIBLE
            progressBar.progress = 100
            progressBar.visibility = View.GONE
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.AuthCode>>?, response: Response<ApiResponse<ApiResponse.AuthCode>>?) {
            progressBar.progress = 100
            progressBar.visibility = View.GONE

            if (response != null && response.isSuccessful
                    && response.body()?.result_code == 0
                    && response.body()?.data != null) {


                var newUrl = ""
                val uri = Uri.parse(url)
                // Rebuilds the query with the new code in place of the old one, for example
                // ?a=1&auth_code=old becomes ?a=1&auth_code=NEW; a repeated key such as a=1&a=2
                // keeps only its first value.
                if (uri.getQueryParameter("auth_code") != null) {
                    val builder = Uri.parse(url).buildUpon().clearQuery();

                    for (key in uri.queryParameterNames) {
                        if (key == "auth_code") {
                            builder.appendQueryParameter(key, response.body()!!.data!!.auth_code)
                        } else {
                            builder.appendQueryParameter(key, uri.getQueryParameter(key))
                        }
                    }

                    newUrl = builder.build().toString()
                }

                // When the URL has no auth_code parameter, newUrl stays empty and the original URL
                // loads unchanged.
                if (newUrl.isNullOrEmpty()) {
                    "load android_url = $url"
                    webView.loadUrl(url)
                } else {
                    webView.loadUrl(newUrl)
                }


            } else {
                warView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Also reports the resume to the analytics agent, and starts the first load here rather than
     * in onCreate.
     */
    override protected fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)

        // Until a page finishes, each resume either runs the token exchange, when need_token is
        // set and a non-empty token is stored, or shows the login alert, or loads the URL
        // directly.
        if (!pageFinished) {
            if (intent.getBooleanExtra("need_token", false)) {
                progressBar.visibility = View.VISIBLE
                if (!PreferenceManager.getAuthToken().isNullOrEmpty()) {
                    progressBar.progress = 10
                    userApi.getAccessToken(PreferenceManager.
                            getAuthToken()!!).
                            enqueue(tokenCallback)
                    progressBar.progress = 30
                } else {
                    loginAlert.show()
                }
            } else {
                "load android_url = $url"
                webView.loadUrl(url)
            }
        }
    }

    /**
     * Takes camera and gallery results for a pending page upload; with no pending callback the
     * result is passed to the share API instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        "up load = $uriCallback"

        choiceDialog.dismiss()
        if (uriCallback == null && uriArrayCallback == null) {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent)
        } else {
            choiceDialog.dismiss()

            // An empty Uri is the default answer, so a cancelled camera or a result with other
            // codes still sends a value back to the page.
            var result: Uri? = Uri.parse("")
            if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
                // A successful capture is added to the MediaStore under its file path, and the
                // page gets the Uri handed to the camera app.
                val imageFile = File(imagePath!!)
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                result = imageUri
            } else if (requestCode == galleryRequestCode && intent != null) {
                "up load $intent"
                // Only paths ending in .png, .PNG, .jpg or .JPG are accepted: photo.jpg becomes a
                // file Uri, while photo.jpeg or photo.Jpg shows a warning toast and sends null.
                val imagePath = FilePathResolver.getPath(this, intent)

                if (imagePath.isNullOrEmpty()) {
                    toast.showMessageRes(R.string.warning_pic_find)
                    result = null
                } else if (imagePath != null && (imagePath.endsWith(".png") || imagePath.endsWith(".PNG") || imagePath.endsWith(".jpg") || imagePath.endsWith(".JPG"))) {
                    val imageFile = File(imagePath)
                    result = Uri.fromFile(imageFile)
                } else {
                    toast.showMessageRes(R.string.warning_pic_choice)
                    result = null
                }
            }

            "up load uri = $result"

            // The array callback gets an empty array when result is null and a one-item array
            // otherwise; the single-Uri callback gets result as it is, null included.
            if (uriArrayCallback != null) {
                val uris = arrayListOf<Uri>()
                if (result != null) {
                    uris.add(result)
                }
                uriArrayCallback?.onReceiveValue(uris.toTypedArray())
            } else if (uriCallback != null) {
                uriCallback?.onReceiveValue(result)
            }
            // Both fields are cleared so a later result cannot answer an upload that has already
            // been answered.
            uriArrayCallback = null
            uriCallback = null
        }
    }

    /**
     * Each capture gets a new file named with the current time in milliseconds under the temp
     * directory; the parent directories are created when the file is new, and an existing file of
     * that name is deleted.
     */
    private fun openCamera() {
        val colorIntent = Intent("android.media.action.IMAGE_CAPTURE")
        imagePath = Environment.getExternalStorageDirectory().path + "/staylodge/temp/" + System.currentTimeMillis() + ".jpg"
        val imageFile = File(imagePath!!)
        if (!imageFile.exists()) {
            imageFile.parentFile.mkdirs()
        } else if (imageFile.exists()) {
            imageFile.delete()
        }
        // From API 24 a file Uri passed to another app throws FileUriExposedException, so a
        // FileProvider content Uri is used with the read grant flag.
        if (Build.VERSION.SDK_INT >= 24) {
            colorIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            imageUri = FileProvider
                    .getUriForFile(this, "com.bthhotels.rulv.FileProvider", imageFile)
        } else {
            imageUri = Uri.fromFile(imageFile)
        }
        // The camera app writes the full picture to imageUri; onActivityResult tells camera and
        // gallery apart by the request code.
        colorIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(colorIntent, cameraRequestCode)
    }

    private fun openGallery() {
        // Deletes any temp image file left from before, then opens a system chooser over the apps
        // that return an image.
        imageFile?.delete()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, null), galleryRequestCode)
    }


    // 重写按钮返回点击事件
    override fun onBackPressed() {
        // Back first walks the page history, showing the close button and switching the title to
        // the narrower layout; with no history a from_landing screen opens MainActivity, copying
        // all extras when from_push is present, and finishes; otherwise the normal back behavior
        // runs.
        if (webView.canGoBack()) {
            (findViewById(R.id.close_btn) as ImageView?)?.visibility = View.VISIBLE

            (findViewById(R.id.txt_title) as TextView?)?.layoutParams = closeTitle

            webView.goBack()
        } else if (this.intent.getBooleanExtra("from_landing", false)) {

            val intent = Intent(this, MainActivity::class.java)
            if (this.getIntent().hasExtra("from_push")) {
                intent.putExtras(this.getIntent())
            }

            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override protected fun onDestroy() {
        // Destroys the WebView and closes the login alert together with the activity.
        super.onDestroy()
        webView.destroy()
        loginAlert.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Storage results from the gallery path reopen the chooser if it is hidden, whatever the user
     * chose; camera results open the camera only when the result array is non-empty and every
     * entry is granted; other codes go to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        "permissions > " + Arrays.toString(permissions) + " , grantResults > " + Arrays.toString(grantResults)

        if (requestCode == BaseActivity.CODE_FOURTH) {
            if (!choiceDialog.isShowing) {
                choiceDialog.show()
            }
        } else if (requestCode == BaseActivity.CODE_FIFTH) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                openCamera()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {

        /**
         * 对外开放申请权限
         * @param simpleActivity 申请权限父类
         * @param state          申请权限目的
         * @return 允许操作
         */
        @JvmStatic
        fun checkPermissions(simpleActivity: WebViewActivity, state: Int): Boolean {
            // Each state selects the permissions and dialog texts to use; any other state leaves
            // the list empty and uses the camera texts, so only the dialog below runs.
            var permissions = arrayOf<String>()
            val simpleime: Int
            val marker: Int
            if (state == BaseActivity.CODE_FOURTH) {
                permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                simpleime = R.string.label_permission_external_storage_title
                marker = R.string.label_permission_external_storage_rationale
            } else if (state == BaseActivity.CODE_FIFTH) {
                permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                simpleime = R.string.label_permission_camera_title
                marker = R.string.label_permission_camera_for_take_picture
            } else {
                simpleime = R.string.label_permission_camera_title
                marker = R.string.label_permission_camera_for_take_picture
            }

            // 无需申请的权限为空时也弹出提示框
            if (permissions.isNotEmpty()) {
                var isAllGranted = true
                for (p in permissions.indices) {
                    if (ContextCompat.checkSelfPermission(simpleActivity, permissions[p]) != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false
                        break
                    }
                }
                if (isAllGranted) {
                    return true
                }
            }


            var permission: String? = null
            // The rationale check always looks at WRITE_EXTERNAL_STORAGE, whichever state was
            // passed in.
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            // Check if we should explain permission first
            if (ActivityCompat.shouldShowRequestPermissionRationale(simpleActivity, permission)) {
                val simpleIMEDialog = PermissionDialog(simpleActivity)
                simpleIMEDialog.cancelOutside(true)
                simpleIMEDialog.setTitles(simpleime)
                simpleIMEDialog.setContent(marker)
                simpleIMEDialog.setFirstButton(
                        R.string.label_request_permission,
                        PermissionRequestListener(
                                simpleActivity,
                                permissions,
                                state)
                )
                simpleIMEDialog.setSecondButton(R.string.label_request_permission_cancel, PermissionDialogDismissListener(simpleIMEDialog))
                simpleIMEDialog.show()
            } else {
                val mAlertDialog = HomeInnAlertDialog(simpleActivity)
                mAlertDialog.cancelOutside(true)
                mAlertDialog.setTitles(simpleime)
                mAlertDialog.setContent(marker)
                mAlertDialog.setFirstButton(R.string.label_request_permission, AlertPermissionRequestListener(simpleActivity, permissions, state))
                mAlertDialog.setSecondButton(R.string.label_request_permission_cancel, AlertDismissListener(mAlertDialog))
                mAlertDialog.show()
            }
            return false
        }

        /**
         * startActivityForResult request codes that onActivityResult uses to tell camera results
         * from gallery results.
         */
        private var cameraRequestCode = 0x0003
        private var galleryRequestCode = 0x0004
    }

    /**
     * Methods called by page scripts; they run on a WebView background thread, not the main
     * thread, so UI work is posted with runOnUiThread.
     */
    inner class JsBridge {

        @JavascriptInterface
        fun close() {
            finish()
        }

        /**
                 * 带有界面的分享接口
                 *
                 * @param type    分享类型
                 */
                @JavascriptInterface
                fun shareWithOriginUI(type: Int, title: String, desc: String, img: String, url: String) {
                        // Loads the share image at full size with a blocking Glide get, which is
                        // allowed because this runs off the main thread; a finishing activity or
                        // any load error leaves the bitmap null and the bundled share_icon is
                        // used.
                        var imagee: Bitmap? = null
                        try {
                            if (!this@WebViewActivity.isFinishing()) {
                                val requestBuilder = Glide
                                        .with(this@WebViewActivity)
                                        .load(img)
                                imagee = requestBuilder.asBitmap()
                                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get() as Bitmap
                            } else {
                                imagee = null
                            }
                        } catch (e: Exception) {
                        }

                    this@WebViewActivity.runOnUiThread(Runnable {
                        if (intent.getBooleanExtra("sp_share", false)) {
                            val shareAction = ShareAction(this@WebViewActivity)

                            val umimage: UMImage
                            if (imagee != null) {
                                umimage = UMImage(this@WebViewActivity, imagee)
                            } else {
                                umimage = UMImage(this@WebViewActivity, R.drawable.share_icon)
                            }

                            // Plain-text body for text-only channels: title, description and URL
                            // separated by line breaks.
                            val msg = title + " \n " + desc + " \n " + url
                            val web = UMWeb(url)
                            web.title = title
                            web.setThumb(umimage)
                            web.description = desc
                            // Types 0, 1 and 2 share a web card with title, description and
                            // thumbnail; 13 and 14 send the plain text over SMS and email; any
                            // other value does nothing.
                            when (type) {
                                0 -> {
                                    shareAction.setPlatform(SHARE_MEDIA.SINA).withMedia(web).share()
                                }
                                1 -> {
                                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).share()
                                }
                                2 -> {
                                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).share()
                                }
                                14 -> {
                                    shareAction.setPlatform(SHARE_MEDIA.EMAIL).withText(msg).share()
                                }
                                13 -> {
                                    shareAction.setPlatform(SHARE_MEDIA.SMS).withText(msg).share()
                                }
                            }
                        }
                    })
                }
    }

}
