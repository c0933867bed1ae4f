/*
 * Turns two broadcast actions into notifications that open SplashActivity: FULLTICKET says
 * passports have piled up, and DAILY invites a study session. Both branches set up the same
 * channel on Android 8.0 and newer, then post an auto-cancelling notification with a dark accent.
 * FULLTICKET uses notification id and request code 0, and DAILY uses 1, so each kind replaces only
 * its own earlier notification. Any other action, or a null intent, posts nothing.
 */
package jp.co.pelnevik.kingofchinese

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(givenContext: Context, givenIntent: Intent?) {

        // String?.equals returns false for a null receiver here, so a null intent or action skips
        // this branch; the match is case-sensitive.
        val ifFullTicket =
            givenIntent?.action.equals("jp.co.pelnevik.kingofchinese.FULLTICKET", ignoreCase = false)

        if (ifFullTicket) {

            // The same resource string serves as the channel id for both kinds and as the
            // channel's visible name.
            val channel =
                givenContext.resources?.getString(R.string.default_notification_channel_id) ?: ""

            // Channels exist only from API 26. Creating one again with an existing id only updates
            // its name and description, so repeating this on every broadcast changes no user
            // settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val notificationManager =
                    givenContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val notificationChannel =
                    NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT)

                notificationChannel.description = "中国語の王様"

                notificationManager.createNotificationChannel(notificationChannel)
            }

            // FLAG_ONE_SHOT lets it fire once, so each notification has its own request code
            // (its notification id): a tap on one leaves the other's intent alive.
            val pendingIntent = PendingIntent.getActivity(
                givenContext,
                0,
                Intent(givenContext, SplashActivity::class.java),
                PendingIntent.FLAG_ONE_SHOT
            )

            // The builder takes the channel id, which is ignored below API 26.
            val notification =
                NotificationCompat.Builder(givenContext, channel)
                    .setContentTitle("中国語の王様")
                    .setSmallIcon(R.drawable.ic_elephant_cap)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            givenContext.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setContentText("パスポートがたまったよ！いつでも遊びにきてね！")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build()

            // Sets the accent color to opaque dark grey (50, 50, 50) on the built notification.
            notification.color = Color.argb(255, 50, 50, 50)

            val notificationManager = NotificationManagerCompat.from(givenContext)

            // Id 0: a later FULLTICKET broadcast replaces this notification instead of adding
            // another.
            notificationManager.notify(0, notification)

        }

        // Checked independently of the first branch; the two actions differ, so one intent matches
        // at most one branch.
        val ifDaily =
            givenIntent?.action.equals("jp.co.pelnevik.kingofchinese.DAILY", ignoreCase = false)

        if (ifDaily) {

            val channel =
                givenContext.resources?.getString(R.string.default_notification_channel_id) ?: ""

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val notificationManager =
                    givenContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val notificationChannel =
                    NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT)

                notificationChannel.description = "中国語の王様"

                notificationManager.createNotificationChannel(notificationChannel)
            }

            // Request code 1 keeps this PendingIntent distinct from the FULLTICKET one with code
            // 0.
            val pendingIntent = PendingIntent.getActivity(
                givenContext,
                1,
                Intent(givenContext, SplashActivity::class.java),
                PendingIntent.FLAG_ONE_SHOT
            )

            // Same shape as the FULLTICKET notification except for the small icon and the text.
            val notification =
                NotificationCompat.Builder(givenContext, channel)
                    .setContentTitle("中国語の王様")
                    .setSmallIcon(R.drawable.ic_chat)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            givenContext.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setContentText("今日も「中国語の王様」で楽しく勉強！")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build()

            notification.color = Color.argb(255, 50, 50, 50)

            val notificationManager = NotificationManagerCompat.from(givenContext)

            // Id 1, so the daily reminder never replaces the passport notification.
            notificationManager.notify(1, notification)

        }
    }
}
