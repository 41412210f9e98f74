package com.brilabex.app789bet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent

import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start where Robolectric is its host (README): launches TgActivity as the launcher
 * does, runs the main looper, its clock kept in step with the real one, until the page or the
 * Custom Tab opens (10 seconds at most) and prints what the app then shows. Given push.title or
 * push.body, it then hands that message to MyFirebaseMessagingService as the messaging host does
 * and prints the notification posted.
 * Surefire's plain run leaves it out (its name ends in no "Test").
 *
 *   mvn -q test -Dtest=AppLauncher -Dapi.url=http://127.0.0.1:8377/api/data_v2 [-Dpush.title=T -Dpush.body=B]
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        // Android creates the declared provider before the app runs; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.brilabex.app789bet.firebaseinitprovider")
        val activity = Robolectric.buildActivity(TgActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val started = mutableListOf<Intent>()
        fun handled(): Boolean {
            started += generateSequence { shadowOf(activity).nextStartedActivity }
            return shadowOf(webView).lastLoadedUrl != null || started.any { it.hasExtra(CustomTabsIntent.EXTRA_SESSION) }
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (!handled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }

        ShadowLog.getLogsForTag("TgActivity").forEach { println("Log: ${it.msg} ${it.throwable ?: ""}") }
        for (intent in started) {
            val what = if (intent.hasExtra(CustomTabsIntent.EXTRA_SESSION)) "Custom Tab opened" else "Activity started"
            println("$what: ${intent.dataString ?: intent.component?.className}")
        }
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("JavaScript bridge: ${listOf("Android", "jsBridge").filter { shadowOf(webView).getJavascriptInterface(it) != null }}")
        println("root visible: ${activity.findViewById<View>(R.id.root).visibility == View.VISIBLE}")
        println("User agent: ${webView.settings.userAgentString}")

        val message = Bundle()
        System.getProperty("push.title")?.let { message.putString("title", it) }
        System.getProperty("push.body")?.let { message.putString("body", it) }
        if (message.isEmpty) return
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in shadowOf(manager).allNotifications) {
            println("Notification on ${notification.channelId}: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " / ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}, opens ${shadowOf(notification.contentIntent).savedIntent.component?.className}")
        }
    }
}
