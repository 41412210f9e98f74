/*
 * Drives TgActivity under Robolectric against a MockWebServer that plays the config API. Each test
 * queues a JSON answer, points the api.url system property at the server, launches the activity
 * and runs the main looper until the answer has been handled. It then checks the request, whether
 * the WebView or a Custom Tab gets the page, the navigation controls, links routed to other apps,
 * pop-up windows and the JavaScript bridge. A FirebaseAnalytics shadow records logged events in a
 * static list.
 */
package com.brilabex.app789bet

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.browser.customtabs.CustomTabsIntent

import com.google.firebase.analytics.FirebaseAnalytics

import java.time.Duration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings

/** Keeps the events that reach Firebase Analytics, which leaves no trace of them here. */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    /**
     * Replaces FirebaseAnalytics.logEvent, so events the app logs land in logged instead of
     * reaching the SDK.
     */
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        logged += name to params
    }

    companion object {
        /**
         * Static, so it outlives each activity and test; a test must clear it before counting
         * events.
         */
        val logged = mutableListOf<Pair<String, Bundle?>>()
    }
}

/**
 * The analytics package is listed as instrumented, without which Robolectric would not apply the
 * shadow to its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class TgActivityTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, port
     * and answer queue.
     */
    private val server = MockWebServer()

    @Before
    fun pointTheAppAtTheServer() {
        server.start()
        // Set before any activity is launched, because the launch itself sends the config request
        // to this URL.
        System.setProperty("api.url", server.url("/api/data_v2").toString())
    }

    @After
    fun stopTheServer() {
        server.shutdown()
        System.clearProperty("api.url")
    }

    private fun launch(answer: String? = null): TgActivity {
        // An answer is queued only when given; setup() takes the activity through create, start
        // and resume before returning.
        answer?.let { server.enqueue(MockResponse().setBody(it)) }
        return Robolectric.buildActivity(TgActivity::class.java).setup().get()
    }

    /** Runs the main looper, where the config answer is handled, until [done] or 5 seconds. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // The answer comes back off the main thread and is handled on the main looper, so each
        // pass sleeps to let it arrive and then idles the looper to run what was posted; check
        // throws after 5 seconds so a missing answer fails the test instead of hanging it.
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun webViewOf(activity: TgActivity) = activity.findViewById<WebView>(R.id.webView)

    private fun launchHome(answer: String): TgActivity {
        val activity = launch(answer)
        idleUntil { shadowOf(webViewOf(activity)).lastLoadedUrl != null }
        return activity
    }

    private fun logged(message: String) =
        ShadowLog.getLogsForTag("TgActivity").any { it.msg.startsWith(message) }

    /**
     * Reading nextStartedActivity removes it, so this drains the queue and a later call sees only
     * newer intents.
     */
    private fun startedActivities(activity: TgActivity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startPostsTheConfigRequestAndLoadsAHomePageFromTheAnswer() {
        // A fixed default user agent, with a wv token and a non-ASCII character, makes the
        // expected string below exact.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) caf\u00e9")
        val home = listOf("https://a.example/", "https://b.example/")
        // The extra key is unknown to the model and must not break decoding; either data entry is
        // accepted as the home page.
        val activity = launchHome("""{"data": ["${home[0]}", "${home[1]}"], "event_type": "x", "extra": 1}""")
        val webView = webViewOf(activity)

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        assertEquals(setOf("country", "app", "time"), body.keys)
        assertEquals("vip777_ph", body["app"]!!.jsonPrimitive.content)

        assertTrue(shadowOf(webView).lastLoadedUrl in home)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.root).visibility)
        val uuid = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15; xx-xx) caf\\u00e9/${Build.BRAND} AppShellVer:5.0 UUID/$uuid",
            webView.settings.userAgentString
        )
    }

    @Test
    fun openBrowserFlagOpensTheHomePageInACustomTabInstead() {
        // open_browser set to 1 sends the home page to a Custom Tab instead of the WebView, which
        // stays empty and hidden.
        val activity = launch("""{"data": ["https://a.example/"], "open_browser": "1"}""")
        val started = mutableListOf<Intent>()
        idleUntil {
            // Drained intents are gone on the next pass, so they are kept across passes; the
            // Custom Tab is recognised by its session extra.
            started += startedActivities(activity)
            started.any { it.hasExtra(CustomTabsIntent.EXTRA_SESSION) }
        }
        val tab = started.first { it.hasExtra(CustomTabsIntent.EXTRA_SESSION) }
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://a.example/", tab.dataString)
        assertNull(shadowOf(webViewOf(activity)).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.root).visibility)
    }

    @Test
    fun browseControlsActOnTheWebViewAndFollowThePageLoad() {
        val activity = launchHome("""{"data": ["https://a.example/"]}""")
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        val client = shadow.webViewClient
        val back = activity.findViewById<ImageButton>(R.id.btnBack)
        val forward = activity.findViewById<ImageButton>(R.id.btnForward)
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)

        // Navigating elsewhere first shows that Home goes back to the home URL.
        webView.loadUrl("https://a.example/other")
        activity.findViewById<ImageButton>(R.id.btnHome).performClick()
        assertEquals("https://a.example/", shadow.lastLoadedUrl)
        activity.findViewById<ImageButton>(R.id.btnReload).performClick()
        assertEquals(1, shadow.reloadInvocations)

        // With no history, back and forward do not navigate, and onPageFinished leaves both
        // disabled and dimmed to 0.5 alpha.
        back.performClick()
        forward.performClick()
        client.onPageFinished(webView, "https://a.example/")
        assertEquals(0, shadow.goBackInvocations + shadow.goForwardInvocations)
        assertFalse(back.isEnabled || forward.isEnabled)
        assertEquals(0.5f, back.alpha)
        assertEquals(0.5f, forward.alpha)

        // With two entries and the second current, only back is enabled and at full opacity; after
        // going back the state flips.
        shadow.pushEntryToHistory("https://a.example/")
        shadow.pushEntryToHistory("https://a.example/next")
        client.onPageFinished(webView, "https://a.example/next")
        assertTrue(back.isEnabled && !forward.isEnabled)
        assertEquals(1f, back.alpha)
        back.performClick()
        assertEquals(1, shadow.goBackInvocations)
        client.onPageFinished(webView, "https://a.example/")
        assertTrue(!back.isEnabled && forward.isEnabled)
        assertEquals(1f, forward.alpha)
        forward.performClick()
        assertEquals(1, shadow.goForwardInvocations)

        // The bar appears when a page starts and stays while progress is below 100; reaching 100
        // hides it.
        client.onPageStarted(webView, "https://a.example/", null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadow.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        shadow.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun anUnreachableApiOrAnAnswerThatIsNotJsonLeavesALogLineAndNoPage() {
        // The first launch gets HTML that fails JSON parsing; the server is then shut, so the
        // second launch cannot connect.
        val notJson = launch("<html>busy</html>")
        idleUntil { logged("Error parsing JSON") }
        server.shutdown()
        val unreachable = launch()
        idleUntil { logged("API call failed") }
        // Either failure leaves the WebView without a page and the page area hidden.
        for (activity in listOf(notJson, unreachable)) {
            assertNull(shadowOf(webViewOf(activity)).lastLoadedUrl)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.root).visibility)
        }
        // The app asks again while the API is out of reach, and loads the page once it answers.
        val back = MockWebServer().apply { enqueue(MockResponse().setBody("""{"data": ["https://a.example/"]}""")) }
        System.setProperty("api.url", back.url("/api/data_v2").toString())
        // Advancing the looper clock brings a scheduled retry due; the page then loading shows the
        // retry read the new api.url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { shadowOf(webViewOf(unreachable)).lastLoadedUrl == "https://a.example/" }
        back.shutdown()
    }

    @Test
    fun toggleButtonsHideAndShowTheNavigationBarAndTheWebView() {
        val activity = launch()
        // Each toggle is clicked twice: the first click hides its view and labels the button Show,
        // the second shows the view again and labels it Hide.
        for ((buttonId, viewId, what) in listOf(
            Triple(R.id.btnToggleButtons, R.id.navigationLayout, "Buttons"), Triple(R.id.btnToggleWebView, R.id.webView, "WebView")
        )) {
            val toggle = activity.findViewById<Button>(buttonId)
            val view = activity.findViewById<View>(viewId)
            toggle.performClick()
            assertEquals(View.GONE, view.visibility)
            assertEquals("Show $what", toggle.text.toString())
            toggle.performClick()
            assertEquals(View.VISIBLE, view.visibility)
            assertEquals("Hide $what", toggle.text.toString())
        }
    }

    @Test
    fun linksThatLeaveTheAppStartTheirIntentAndOthersStayInTheWebView() {
        // promo.example is listed in open_browser_url_tab, so a link to it is expected to leave
        // the WebView like the fixed cases.
        val activity = launchHome("""{"data": ["https://a.example/"], "open_browser_url_tab": ["promo.example"]}""")
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        // Discards intents started so far, such as the permission request, so each
        // nextStartedActivity below belongs to one link.
        startedActivities(activity)
        val leaving = listOf(
            "tel:0123" to Intent.ACTION_DIAL, "mailto:help@a.example" to Intent.ACTION_SENDTO,
            "whatsapp://send?text=hi" to Intent.ACTION_VIEW,
            "https://t.me/vip" to Intent.ACTION_VIEW, "https://telegram.me/vip" to Intent.ACTION_VIEW,
            "https://youtu.be/x" to Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=1" to Intent.ACTION_VIEW,
            "https://promo.example/win" to Intent.ACTION_VIEW
        )
        // Each leaving link must be consumed and start an intent carrying the same URL: tel gets
        // ACTION_DIAL, mailto ACTION_SENDTO, the rest ACTION_VIEW.
        for ((url, action) in leaving) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(url, action, intent.action)
            assertEquals(url, intent.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("android-app://com.example.app/https/a.example/x")))
        val app = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.app", app.`package`)
        assertEquals("https://a.example/x", app.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan/", scanner.dataString)
        assertEquals("com.example.scanner", scanner.`package`)
        // An app that is not installed leaves the page as it is.
        shadowOf(activity.application).checkActivities(true)
        for (url in listOf("android-app://com.example.missing/https/a.example/x", "intent://scan/#Intent;scheme=missing;end")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://a.example/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The client must cancel on an SSL error; a null error is passed because only the handler
        // call is checked.
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun popUpWindowsGetANewWebViewWhoseLinksGoToTheMainOne() {
        val activity = launchHome("""{"data": ["https://a.example/"]}""")
        val webView = webViewOf(activity)
        startedActivities(activity)
        // Mimics a window request: the chrome client must put a new WebView into the transport
        // carried by the message and return true.
        fun openWindow(from: WebView): WebView {
            val transport = from.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(shadowOf(from).webChromeClient.onCreateWindow(from, false, true, message))
            return transport.webView
        }

        // The pop-up gets the same bridge; its web links are consumed and loaded in the main
        // WebView, while other schemes still start their intents.
        val popUp = openWindow(webView)
        assertNotNull(shadowOf(popUp).getJavascriptInterface("Android"))
        assertTrue(shadowOf(popUp).webViewClient.shouldOverrideUrlLoading(popUp, request("https://a.example/game")))
        assertEquals("https://a.example/game", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(popUp).webViewClient.shouldOverrideUrlLoading(popUp, request("tel:0123")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)

        // A window opened from a pop-up also sends its links to the main WebView, not to the
        // pop-up that opened it.
        val nested = openWindow(popUp)
        assertTrue(shadowOf(nested).webViewClient.shouldOverrideUrlLoading(nested, request("https://a.example/nested")))
        assertEquals("https://a.example/nested", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun theBridgeLoadsPagesAndSendsThePageEventsToAnalytics() {
        // event_type picks the bridge: x exposes Android with eventTracker, wg exposes jsBridge
        // with postMessage, and both must behave alike.
        for ((eventType, bridgeName, track) in listOf(Triple("x", "Android", "eventTracker"), Triple("wg", "jsBridge", "postMessage"))) {
            val activity = launchHome("""{"data": ["https://a.example/"], "event_type": "$eventType"}""")
            val webView = webViewOf(activity)
            val bridge = shadowOf(webView).getJavascriptInterface(bridgeName)
            // Calls a bridge method by name through reflection, every parameter typed String.
            fun call(method: String, vararg args: String) =
                bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray()).invoke(bridge, *args)

            call("openWebView", "https://a.example/$bridgeName")
            assertEquals("https://a.example/$bridgeName", shadowOf(webView).lastLoadedUrl)
            // Cleared just before the tracked call, so single() counts only its event.
            ShadowFirebaseAnalytics.logged.clear()
            call(track, "Deposit", """{"amount":100}""")
            val (name, params) = ShadowFirebaseAnalytics.logged.single()
            // The event name arrives lowercased, Deposit becoming deposit, and the JSON argument
            // passes through unchanged under event_values.
            assertEquals("deposit", name)
            assertEquals("""{"amount":100}""", params!!.getString("event_values"))
        }
    }
}
