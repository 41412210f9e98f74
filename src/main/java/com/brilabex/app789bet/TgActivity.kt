package com.brilabex.app789bet

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.IOException
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TgActivity : AppCompatActivity() {
    private var useAdjust = false
    private var useAppsFlyer = false
    private var eventType: String? = null
    private var homeUrl = ""
    private var showBottom = false
    private lateinit var root: LinearLayout
    private lateinit var webView: WebView
    private lateinit var btnBack: ImageButton
    private lateinit var btnHome: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnForward: ImageButton
    private lateinit var btnToggleButtons: Button
    private lateinit var btnToggleWebView: Button
    private lateinit var navigationLayout: LinearLayout
    private lateinit var progressBar: ProgressBar

    private var linkOpenBrowser: ArrayList<String> = arrayListOf()
    private var linkOpenBrowserTab: ArrayList<String> = arrayListOf()

    private var isNavigationVisible = true
    private var isWebViewVisible = true
    
    private var appsFlyerAttributionData: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsHelper.listen(this)
        setContentView(R.layout.activity_tg)
        
        // Fullscreen mode for TgActivity
        setupFullScreenMode()
        
        askNotificationPermission()

        initViews()
        setupWebView()
        setupButtonListeners()
        fetchDataAndLoadWebView()
    }

    private fun setupFullScreenMode() {
        // Create the insets controller
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        // Set the behavior to show bars by swipe
        windowInsetsController.systemBarsBehavior = 
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Listener to consume insets (hide when found)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        
        // Let the user rotate freely
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

        // Hide the action bar for full-screen experience
        actionBar?.hide()
    }

    private fun askNotificationPermission() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("vip777_all")
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.d("FCM", "Subscription failed")
                    } else {
                        Log.d("FCM", "Subscribed to topic")
                    }
                }
        } catch (e: Exception) { }
        
        // Ask for the notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(this)
                .withPermissions(
                    Manifest.permission.POST_NOTIFICATIONS
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
        }
    }

    private fun initViews() {
        root = findViewById(R.id.root)
        webView = findViewById(R.id.webView)
        btnBack = findViewById(R.id.btnBack)
        btnHome = findViewById(R.id.btnHome)
        btnReload = findViewById(R.id.btnReload)
        btnForward = findViewById(R.id.btnForward)
        btnToggleButtons = findViewById(R.id.btnToggleButtons)
        btnToggleWebView = findViewById(R.id.btnToggleWebView)
        navigationLayout = findViewById(R.id.navigationLayout)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupWebView() {
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = CustomWebChromeClient()

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportMultipleWindows(true)
        
        // Set user agent with version and UUID
        settings.userAgentString = getUserAgent(this, BuildConfig.VERSION_NAME, getDeviceUUID())
    }
    
    /**
     * Build the User-Agent sent to the server
     */
    private fun getUserAgent(context: Context, version: String?, uuid: String?): String {
        // Default user agent
        val defaultUA = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            System.getProperty("http.agent") ?: "Mozilla/5.0 (Linux; Android)"
        }
        
        // Escape control and non-ASCII characters
        val sb = StringBuilder()
        for (ch in defaultUA) {
            if (ch.code in 0x20..0x7E) sb.append(ch) else sb.append(String.format("\\u%04x", ch.code))
        }
        var ua = sb.toString()
        
        // Mask the WebView marker
        ua = ua.replace("; wv", "; xx-xx")
        
        val safeVersion = version ?: "1.0"
        val safeUuid = uuid ?: "unknown"
        
        return String.format(
            "%s/%s AppShellVer:%s UUID/%s",
            ua,
            Build.BRAND,
            safeVersion,
            safeUuid
        )
    }
    
    /**
     * Get device UUID
     */
    private fun getDeviceUUID(): String {
        return try {
            // Android ID, or "unknown" when not available
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (e: Exception) {
            Log.e(TAG, "Error getting device UUID", e)
            "unknown"
        }
    }

    private fun setupButtonListeners() {
        btnBack.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        btnHome.setOnClickListener {
            if (homeUrl.isNotEmpty()) {
                webView.loadUrl(homeUrl)
            }
        }

        btnReload.setOnClickListener {
            webView.reload()
        }

        btnForward.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
        
        btnToggleButtons.setOnClickListener {
            toggleNavigationButtons()
        }
        
        btnToggleWebView.setOnClickListener {
            toggleWebView()
        }
    }
    
    private fun toggleNavigationButtons() {
        isNavigationVisible = !isNavigationVisible
        navigationLayout.visibility = if (isNavigationVisible) View.VISIBLE else View.GONE
        btnToggleButtons.text = if (isNavigationVisible) "Hide Buttons" else "Show Buttons"
    }
    
    private fun toggleWebView() {
        isWebViewVisible = !isWebViewVisible
        webView.visibility = if (isWebViewVisible) View.VISIBLE else View.GONE
        btnToggleWebView.text = if (isWebViewVisible) "Hide WebView" else "Show WebView"
    }

    private fun updateNavigationButtons() {
        btnBack.isEnabled = webView.canGoBack()
        btnBack.alpha = if (webView.canGoBack()) 1.0f else 0.5f
        
        btnForward.isEnabled = webView.canGoForward()
        btnForward.alpha = if (webView.canGoForward()) 1.0f else 0.5f
    }

    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showProgress(true)
            Log.d(TAG, "Page loading started: $url")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            showProgress(false)
            Log.d(TAG, "Page loading finished: $url")
            updateNavigationButtons()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url ?: return false
            return handleSpecialUrls(url.toString())
        }
        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            handler?.cancel()
        }
    }
    private inner class CustomWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            progressBar.progress = newProgress
            showProgress(newProgress < 100)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
        }
        
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            return handleCreateWindow(resultMsg)
        }
    }
    
    private fun handleSpecialUrls(url: String): Boolean {
        // Handle special URL schemes
        if (linkOpenBrowserTab.any { url.contains(it, ignoreCase = true) }) {
            openIntent(Intent.ACTION_VIEW, url)
            return true
        }

        if (url.startsWith("tel:")) {
            openIntent(Intent.ACTION_DIAL, url)
            return true
        }
        
        if (url.startsWith("mailto:")) {
            openIntent(Intent.ACTION_SENDTO, url)
            return true
        }
        
        if (url.startsWith("whatsapp:")) {
            openIntent(Intent.ACTION_VIEW, url)
            return true
        }
        
        if (url.startsWith("intent://")) {
            try {
                // Opened as a browser opens it: only an activity that takes browsable links.
                startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                })
            } catch (e: Exception) {
                Log.e(TAG, "Error opening URL: $url", e)
            }
            return true
        }
        
        if (url.startsWith("android-app://")) {
            try {
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME)
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error opening URL: $url", e)
            }
            return true
        }
        
        // Handle Telegram
        val host = url.toUri().host?.lowercase()?.removePrefix("www.")
        if (host == "t.me" || host == "telegram.me") {
            openIntent(Intent.ACTION_VIEW, url)
            return true
        }

        if (url.contains("youtube.com/channel/", ignoreCase = true) || url.contains("youtu.be", ignoreCase = true) || url.contains("youtube.com/", ignoreCase = true)) {
            openIntent(Intent.ACTION_VIEW, url)
            return true
        }
        
        return false
    }

    private fun openIntent(action: String, url: String) {
        try {
            startActivity(Intent(action, url.toUri()))
        } catch (e: Exception) {
            Log.e(TAG, "Error opening URL: $url", e)
        }
    }

    private fun handleCreateWindow(resultMsg: Message?): Boolean {
        try {
            Log.e(TAG, "Start in onCreateWindow$resultMsg")
            // Create a new WebView for the popup
            val newWebView = WebView(this).apply {
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        val url = request?.url?.toString() ?: return false
                        Log.d(TAG, "New WebView loading URL: $url")

                        // Handle special URLs (Telegram, tel, mailto, etc.)
                        if (handleSpecialUrls(url)) {
                            return true
                        }

                        // Load the URL in the main WebView
                        runOnUiThread {
                            webView.loadUrl(url)
                        }
                        return true
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        Log.d(TAG, "New WebView page started: $url")
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        Log.d(TAG, "New WebView page finished: $url")
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(
                        view: WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message?
                    ): Boolean {
                        Log.d(TAG, "Nested window creation in new WebView")
                        // Handle nested popup windows recursively
                        return handleCreateWindow(resultMsg)
                    }

                    override fun onCloseWindow(window: WebView?) {
                        Log.d(TAG, "Closing new WebView window")
                        super.onCloseWindow(window)
                        window?.destroy()
                    }
                }

                // Same settings as the main WebView
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    allowFileAccess = true
                    allowContentAccess = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    
                    // Enable multiple windows support
                    setSupportMultipleWindows(true)
                    
                    // Set user agent with version and UUID
                    userAgentString = getUserAgent(this@TgActivity, BuildConfig.VERSION_NAME, getDeviceUUID())
                }
                if (eventType == "wg") {
                    addJavascriptInterface(WgInterface(this@TgActivity), "jsBridge")
                } else {
                    addJavascriptInterface(JsInterface(this@TgActivity), "Android")
                }
            }

            // Attach the new WebView to the transport
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = newWebView
            resultMsg?.sendToTarget()

            Log.d(TAG, "New WebView created and assigned to transport successfully")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreateWindow", e)
            return false
        }
    }

    private fun fetchDataAndLoadWebView() {
        val client = OkHttpClient()
        val body = createApiRequestBody()
        val request = Request.Builder()
            .url(API_URL)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "API call failed" + e.message, e)
                // Ask again while the API is out of reach, until this screen is destroyed.
                webView.postDelayed({ if (!isDestroyed) fetchDataAndLoadWebView() }, RETRY_DELAY_MS)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    onFailure(call, IOException("HTTP ${response.code}"))
                    return
                }
                response.body?.string()?.let { jsonString ->
                    try {
                        val json = Json { ignoreUnknownKeys = true }
                        val data = json.decodeFromString<ResultData>(jsonString)
                        runOnUiThread {
                            handleResultData(data)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing JSON", e)
                    }
                }
            }
        })
    }

    private fun createApiRequestBody(): RequestBody {
        val country = Locale.getDefault().country.lowercase()
        val timezone = TimeZone.getDefault().id.lowercase()
        val jsonBody = """{"country": "$country", "app":"$APP_NAME", "time": "$timezone"}"""
        return jsonBody.toRequestBody("application/json".toMediaTypeOrNull())
    }

    private fun handleResultData(data: ResultData) {
        setupTracking(data)
        startCheck(data, null, null)
    }

    private fun setupTracking(data: ResultData) {
        useAdjust = data.appToken.isNotEmpty()
        list = data.events
        // AppsFlyer setup
        useAppsFlyer = data.appsflyerToken.isNotEmpty()

        eventType = data.eventType
        linkOpenBrowser = data.openBrowserUrl
        linkOpenBrowserTab = data.openBrowserUrlTab

        showBottom = data.showBottom.contains("1")
    }

    private fun startCheck(data: ResultData, campaign: String?, adgroup: String?) {
        val finalUrl = buildUrl(data, campaign, adgroup)
        homeUrl = finalUrl

        // Open browser if configured
        if (data.openBrowser.contains("1")) {
            openTabChrome(this, finalUrl)
            return
        }
        
        // Setup JavaScript interface based on link type
        if (eventType == "wg") {
            webView.addJavascriptInterface(WgInterface(this), "jsBridge")
        } else {
            webView.addJavascriptInterface(JsInterface(this), "Android")
        }
        root.visibility = View.VISIBLE
        
        webView.loadUrl(finalUrl)
    }

    private fun buildUrl(data: ResultData, campaign: String?, adgroup: String?): String {
        val baseUrl = data.data.randomOrNull() ?: ""
        return if (!campaign.isNullOrEmpty()) {
            val match = data.dataCampaign?.flatMap { it.entries }
                ?.find { it.key.equals(campaign, ignoreCase = true) }
            val url = if (match != null) match.value + campaign else baseUrl + campaign
            if (adgroup != null && data.adgroup != null) url + "&${data.adgroup}=$adgroup" else url
        } else baseUrl
    }

    private fun openTabChrome(context: Context, url: String) {
        val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
        if (context !is Activity) customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, url.toUri())
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    private inner class JsInterface(private val context: Context) {
        @JavascriptInterface
        fun openWebView(url: String?) {
            Log.d(TAG, "JavaScript called openWebView with URL: $url")
            url?.let { 
                runOnUiThread {
                    webView.loadUrl(it)
                }
            }
        }
        @JavascriptInterface
        fun eventTracker(eventType: String, eventValues: String) {
            Log.e("TAG", "postMessage  name==$eventType")
            Log.e("TAG", "postMessage  data==$eventValues")

            AnalyticsHelper.trackScreenLog(eventType.lowercase(), eventValues)
        }
    }

    private inner class WgInterface(private val appContext: Context) {
        @JavascriptInterface
        fun openWebView(url: String?) {
            Log.d(TAG, "JavaScript called openWebView with URL: $url")
            url?.let {
                runOnUiThread {
                    webView.loadUrl(it)
                }
            }
        }

        @JavascriptInterface
        fun postMessage(name: String, data: String) {
            Log.e("TAG", "postMessage  name==$name")
            Log.e("TAG", "postMessage  data==$data")

            AnalyticsHelper.trackScreenLog(name.lowercase(), data)
        }
    }

    companion object {
        private const val TAG = "TgActivity"
        private val API_URL get() = System.getProperty("api.url", "https://api-server.example/api/data_v2")
        private const val APP_NAME = "vip777_ph"
        private const val RETRY_DELAY_MS = 5000L
        var list: ArrayList<Event> = arrayListOf()
    }
}
