/*
 * Turns incoming Firebase Cloud Messaging messages into device notifications. onMessageReceived
 * posts one from the data map, with a fixed default title and body, then another from any
 * notification payload. Both go through showNotification, which ensures the channel exists, adds a
 * TgActivity tap intent and posts. Each path catches its own exceptions, so one failing does not
 * stop the other.
 */
package com.brilabex.app789bet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCM", "Message received from: ${remoteMessage.from}")
        Log.d("FCM", "Message data payload: ${remoteMessage.data}")
        val data: Map<String, String> = remoteMessage.data

        var title: String
        var body: String?
        try {
            // Missing keys fall back to the default, so even an empty data map posts a
            // notification.
            title = data["title"] ?: "VIP777"
            body = data["body"] ?: "VIP777"

            this.showNotification(title, body)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both paths post under notification id 0, so a message carrying both payloads shows only
        // this second notification, which replaces the data-based one.
        remoteMessage.notification?.let { notification ->
            try {
                Log.d("FCM", "Message Notification Body: ${notification.body}")
                title = notification.title ?: "VIP777"
                body = notification.body

                this.showNotification(title, body)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The refreshed token is only logged; nothing here stores or sends it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("FCM", "New token: $token")
    }

    private fun showNotification(title: String, messageBody: String?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Tạo Notification Channel cho Android 8.0 trở lên
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id keeps its importance and sound, so changing those
            // here would need a new id.
            val channel = NotificationChannel(
                "FCM_VIP777_channel_id",
                "FCM VIP777 Notification Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(null, null) // Không phát âm thanh
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, TgActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, refreshed with the latest intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tạo thông báo
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "FCM_VIP777_channel_id")
                .setSmallIcon(R.mipmap.ic_launcher_m_foreground) // Icon nhỏ
                .setContentTitle(title) // Tiêu đề
                .setContentText(messageBody) // Nội dung
                .setAutoCancel(false) // Giữ thông báo khi nhấn
                .setContentIntent(pendingIntent) // Thiết lập hành động khi nhấn

        // Hiển thị thông báo
        notificationManager.notify(0, notificationBuilder.build())
    }
}
