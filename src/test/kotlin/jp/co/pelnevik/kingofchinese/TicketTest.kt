/*
 * Seeds the ticket preferences as a later launch would find them, then launches MainActivity. The
 * tests check the header's count and countdown, the login dialog chosen by the login record, and
 * the offers made when no ticket is left: share, then review, then video. Counts are read as
 * (ticketNum, ticketAddtionalNum) pairs.
 */
package jp.co.pelnevik.kingofchinese

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TicketTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    private val now get() = System.currentTimeMillis()
    private val day = 24 * 3600 * 1000L

    /** A later launch: already logged in today, so no login bonus unless [login] says otherwise. */
    private fun tickets(ticket: String, secondsAgo: Long = 0, login: String = "0##$now") {
        // tag_timestamp is now minus secondsAgo in milliseconds (610 s gives now − 610,000), and
        // tag_login_first is always three days back.
        AppHost.prefs("PREF_TICKET").edit().putString("tag_ticket", ticket).putLong("tag_timestamp", now - secondsAgo * 1000)
            .putString("tag_login", login).putLong("tag_login_first", now - 3 * day).commit()
    }

    private fun shown(activity: Activity, tag: String): DialogFragment {
        val manager = (activity as MainActivity).supportFragmentManager
        // == true treats a missing fragment or dialog as not yet shown, so the wait keeps polling
        // instead of failing.
        AppHost.waitUntil { manager.findFragmentByTag(tag)?.let { (it as DialogFragment).dialog?.isShowing } == true }
        return manager.findFragmentByTag(tag) as DialogFragment
    }

    private fun header(main: MainActivity) = main.findViewById<TextView>(R.id.main_ticket_num).text.toString() + " " +
        main.findViewById<TextView>(R.id.main_ticket_resttime).text.toString()

    private fun counts(main: MainActivity) = ControllerTicket(main).getInstance().loadTicketNum().let { it.ticketNum to it.ticketAddtionalNum }

    @Test
    fun headerShowsTicketsAndRecoveryOverTime() {
        // Starting with 3 tickets, the two recovered give 5. The regex below accepts 04 : 00 to 04
        // : 49, which leaves slack for launch time, and the header text is the failure message.
        tickets("3##2##0", secondsAgo = 610)
        val main = AppHost.launch()
        // Two intervals of 300 s have passed and 10 s of the third: about 04 : 49 left.
        assertTrue(header(main), header(main).matches(Regex("5 \\+ 2 04 : [0-4][0-9]")))
    }

    @Test
    fun loginStreakOpensItsDayDialog() {
        // A day-old record starting 0 opens rewarded2 and one starting 1 opens rewarded3; one
        // starting 2, or a three-day-old record, opens rewarded1.
        for ((login, dialog) in listOf("0##${now - day}" to "logged_in_rewarded2", "1##${now - day}" to "logged_in_rewarded3",
            "2##${now - day}" to "logged_in_rewarded1", "1##${now - 3 * day}" to "logged_in_rewarded1")) {
            AppHost.newProcess()
            tickets("5##0##0", login = login)
            val main = AppHost.launch()
            assertEquals(login, dialog, main.supportFragmentManager.findFragmentByTag(dialog)?.tag)
        }
    }

    @Test
    fun withoutTicketsShareThenReviewThenVideoAreOffered() {
        tickets("0##0##0")
        val main = AppHost.launch()
        AppHost.openSimpleStages(main)
        val stage = AppHost.cards(main, "tag_main_simple_stages")[0]

        // Share: Twitter returns RESULT_OK; 5 tickets once, one spent on the waiting stage.
        stage.performClick()
        shown(main, "please_share_dialog").dialog!!.findViewById<View>(R.id.dialog_three_topbutton).performClick()
        val twitter = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(twitter.intent, Activity.RESULT_OK, Intent())
        assertEquals("20010001", shadowOf(main).nextStartedActivity.getStringExtra("extra_quiz"))
        assertEquals(0 to 4, counts(main))
        // A second RESULT_OK is expected to add nothing yet still take one ticket, leaving 0 to 3.
        shadowOf(main).receiveResult(twitter.intent, Activity.RESULT_OK, Intent())
        assertEquals(0 to 3, counts(main))

        // Review, once the share was offered today: 1 ticket once.
        tickets("0##0##0")
        // tag_dialog is ##-joined and starts with now, which makes the next stage click offer the
        // review instead of the share.
        AppHost.prefs("PREF_USER").edit().putString("tag_dialog", "$now##0##0").commit()
        stage.performClick()
        shown(main, "please_review_dialog").dialog!!.findViewById<View>(R.id.dialog_one_close_button).performClick()
        ControllerTicket(main).getInstance().reviewRewardTicket()
        assertEquals(0 to 1, counts(main))

        // Then the video: its reward is spent on the waiting stage, which starts.
        tickets("0##0##0")
        // Clears earlier starts so that the wait below only sees a launch caused by the video.
        shadowOf(main).clearNextStartedActivities()
        stage.performClick()
        shown(main, "lacking_ticket_dialog").dialog!!.findViewById<View>(R.id.dialog_two_close_right).performClick()
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedActivity.
        AppHost.waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == QuizActivity::class.java.name }
        assertEquals("20010001", shadowOf(main).nextStartedActivity.getStringExtra("extra_quiz"))
        assertEquals(0 to 0, counts(main))
    }
}
