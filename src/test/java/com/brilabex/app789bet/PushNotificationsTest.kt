/*
 * Checks, under Robolectric, how MyFirebaseMessagingService turns a RemoteMessage into a posted
 * notification, and that the first activity start asks for the notification permission. Each
 * message test builds a fresh service, feeds it a Bundle of string keys and reads the one
 * notification back from the shadow NotificationManager. The @After step resets the Firebase and
 * Dexter singletons so one test's state does not carry into the next.
 */
package com.brilabex.app789bet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.karumi.dexter.Dexter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val manager =
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * FirebaseApp and Dexter keep process-wide instances; clearing both, Dexter's private static
     * field through reflection, lets the next test create them anew.
     */
    @After
    fun resetLibraries() {
        FirebaseApp.clearInstancesForTest()
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Builds a RemoteMessage from string pairs, delivers it to a new service and returns the
     * notification posted; single() fails the test if none or several were posted.
     */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        return shadowOf(manager).allNotifications.single()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun aMessageBecomesANotificationThatOpensTheApp() {
        val notification = receive("title" to "Bonus", "body" to "Your bonus is ready")
        assertEquals("Bonus", notification.title)
        assertEquals("Your bonus is ready", notification.text)
        assertEquals("FCM_VIP777_channel_id", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.channelId).importance)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(TgActivity::class.java.name, opens.component!!.className)

        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("New token: token-1", ShadowLog.getLogsForTag("FCM").last().msg)
    }

    @Test
    fun aMessageWithoutTitleOrBodyGetsTheDefaults() {
        val notification = receive()
        assertEquals("VIP777", notification.title)
        assertEquals("VIP777", notification.text)
    }

    @Test
    fun aNotificationPayloadIsShownLast() {
        // gcm.n.e set to 1 marks the bundle as carrying a notification payload, and its
        // gcm.n.title and gcm.n.body must win over the plain data title.
        val notification = receive("title" to "Data", "gcm.n.e" to "1", "gcm.n.title" to "Payload", "gcm.n.body" to "From the payload")
        assertEquals("Payload", notification.title)
        assertEquals("From the payload", notification.text)
    }

    @Test
    fun theStartAsksForTheNotificationPermission() {
        // Without this provider FirebaseApp is not initialised when TgActivity starts, since the
        // test host creates no manifest providers on its own.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.brilabex.app789bet.firebaseinitprovider")
        val activity = Robolectric.buildActivity(TgActivity::class.java).setup().get()
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals("com.karumi.dexter.DexterActivity", asked.component!!.className)
    }
}
