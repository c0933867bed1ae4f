/*
 * Checks the alarms and notifications around leaving the app. Pausing while short of full tickets
 * schedules a full-ticket alarm and a 6:00 alarm for the next day, and resuming cancels both. The
 * receiver posts one notification per action, and tapping either one opens SplashActivity.
 */
package jp.co.pelnevik.kingofchinese

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    @Test
    fun pauseSetsTheFullTicketAndDailyAlarmsAndResumeCancelsThem() {
        val now = System.currentTimeMillis()
        // The ticket and login records are stamped with now, so the alarm times can be measured
        // from that moment.
        AppHost.prefs("PREF_TICKET").edit().putString("tag_ticket", "5##0##0").putLong("tag_timestamp", now)
            .putString("tag_login", "0##$now").commit()
        val main = AppHost.launch()
        val alarms = shadowOf(main.getSystemService(AlarmManager::class.java))

        AppHost.controllers[main]!!.pause()
        // Alarms are keyed by their PendingIntent's action, so the two distinct actions give a map
        // of size 2.
        val byAction = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action }
        assertEquals(2, byAction.size)
        // Five tickets short of ten: the rest of this interval and four more of 300 s.
        val full = byAction["jp.co.pelnevik.kingofchinese.FULLTICKET"]!!.triggerAtTime - now
        // The rest of the current interval (0 to 300 s) plus 4 × 300 s gives 1 200 000 to 1 500
        // 000 ms. The bounds add 10 s below and 1 s above to allow for time passing during the
        // test.
        assertTrue("$full", full in 1_190_000L..1_501_000L)
        val daily = Calendar.getInstance().apply { timeInMillis = byAction["jp.co.pelnevik.kingofchinese.DAILY"]!!.triggerAtTime }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        // The daily alarm is expected on tomorrow's day of the month at 6:00 whatever the hour
        // now, and seconds are not compared.
        assertEquals(listOf(tomorrow.get(Calendar.DATE), 6, 0), listOf(daily.get(Calendar.DATE), daily.get(Calendar.HOUR_OF_DAY), daily.get(Calendar.MINUTE)))

        AppHost.controllers[main]!!.resume()
        // Resume must leave no alarm scheduled at all.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiverPostsEachNotification() {
        val app = RuntimeEnvironment.getApplication()
        // The receiver is called directly with each action, as a fired alarm would deliver it.
        NotificationReceiver().onReceive(app, Intent("jp.co.pelnevik.kingofchinese.FULLTICKET"))
        NotificationReceiver().onReceive(app, Intent("jp.co.pelnevik.kingofchinese.DAILY"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each action posts under its own ID, 0 for full tickets and 1 for daily, so the second
        // notification does not replace the first.
        assertEquals("パスポートがたまったよ！いつでも遊びにきてね！",
            notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("今日も「中国語の王様」で楽しく勉強！",
            notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping one leaves the other able to open the app.
        for (id in 0..1) {
            // send fires the PendingIntent, and Robolectric queues the started activity for the
            // next line to pop.
            notifications.getNotification(id).contentIntent.send()
            assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}
