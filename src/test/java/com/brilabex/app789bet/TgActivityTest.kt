package com.brilabex.app789bet

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.browser.customtabs.CustomTabsIntent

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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class TgActivityTest {
    private val server = MockWebServer()

    @Before
    fun pointTheAppAtTheServer() {
        server.start()
        System.setProperty("api.url", server.url("/api/data_v2").toString())
    }

    @After
    fun stopTheServer() {
        server.shutdown()
        System.clearProperty("api.url")
    }

    private fun launch(answer: String? = null): TgActivity {
        answer?.let { server.enqueue(MockResponse().setBody(it)) }
        return Robolectric.buildActivity(TgActivity::class.java).setup().get()
    }

    /** Runs the main looper, where the config answer is handled, until [done] or 5 seconds. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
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

    @Test
    fun startPostsTheConfigRequestAndLoadsAHomePageFromTheAnswer() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) caf\u00e9")
        val home = listOf("https://a.example/", "https://b.example/")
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
        val activity = launch("""{"data": ["https://a.example/"], "open_browser": "1"}""")
        val started = mutableListOf<Intent>()
        idleUntil {
            started += generateSequence { shadowOf(activity).nextStartedActivity }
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

        webView.loadUrl("https://a.example/other")
        activity.findViewById<ImageButton>(R.id.btnHome).performClick()
        assertEquals("https://a.example/", shadow.lastLoadedUrl)
        activity.findViewById<ImageButton>(R.id.btnReload).performClick()
        assertEquals(1, shadow.reloadInvocations)

        back.performClick()
        forward.performClick()
        client.onPageFinished(webView, "https://a.example/")
        assertEquals(0, shadow.goBackInvocations + shadow.goForwardInvocations)
        assertFalse(back.isEnabled || forward.isEnabled)
        assertEquals(0.5f, back.alpha)
        assertEquals(0.5f, forward.alpha)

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
        val notJson = launch("<html>busy</html>")
        idleUntil { logged("Error parsing JSON") }
        server.shutdown()
        val unreachable = launch()
        idleUntil { logged("API call failed") }
        for (activity in listOf(notJson, unreachable)) {
            assertNull(shadowOf(webViewOf(activity)).lastLoadedUrl)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.root).visibility)
        }
    }

    @Test
    fun toggleButtonsHideAndShowTheNavigationBarAndTheWebView() {
        val activity = launch()
        val toggleButtons = activity.findViewById<Button>(R.id.btnToggleButtons)
        val toggleWebView = activity.findViewById<Button>(R.id.btnToggleWebView)
        val navigation = activity.findViewById<View>(R.id.navigationLayout)
        val webView = webViewOf(activity)

        toggleButtons.performClick()
        assertEquals(View.GONE, navigation.visibility)
        assertEquals("Show Buttons", toggleButtons.text.toString())
        toggleButtons.performClick()
        assertEquals(View.VISIBLE, navigation.visibility)
        assertEquals("Hide Buttons", toggleButtons.text.toString())

        toggleWebView.performClick()
        assertEquals(View.GONE, webView.visibility)
        assertEquals("Show WebView", toggleWebView.text.toString())
        toggleWebView.performClick()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("Hide WebView", toggleWebView.text.toString())
    }
}
