/*
 * Walks the main screen's lists. It covers series totals and card states for both scripts, stage
 * states that follow saved progress, starting a quiz and going back, leaving the screen while work
 * is pending, and returning from the background to the stages or check mode screen. A card's state
 * is read from which title view it contains. showsList waits until a list is visible, fully built
 * and unmasked before anything is asserted.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import net.nend.android.NendAdNativeMediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    private fun states(main: MainActivity, tag: String) = AppHost.cards(main, tag).map {
        when {
            // The cleared title is checked before the locked one, and a card with neither title
            // counts as open.
            it.findViewById<View>(R.id.stage_title_cleared) != null -> "cleared"
            it.findViewById<View>(R.id.stage_title_locked) != null -> "locked"
            else -> "open"
        }
    }

    private fun text(main: MainActivity, tag: String, id: Int) =
        main.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<TextView>(id).text.toString()

    private fun showsList(main: MainActivity, tag: String, count: Int) = AppHost.waitUntil {
        // All three conditions must hold together, because a list can become visible before its
        // cards are added and the loading mask lifts separately.
        !main.supportFragmentManager.findFragmentByTag(tag)!!.isHidden && AppHost.cards(main, tag).size == count &&
            main.findViewById<View>(R.id.mask_loading).visibility == View.GONE
    }

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.main_title).text.toString()

    @Test
    fun seriesListsShowCardsAndTotals() {
        val main = AppHost.launch()
        main.findViewById<View>(R.id.status_start_simple).performClick()
        showsList(main, "tag_main_simple", 2)
        assertEquals("簡体 シリーズ選択", title(main))
        assertEquals(listOf("open", "locked"), states(main, "tag_main_simple"))
        // The simplified fragment inherits the traditional layout code, so its totals use the same
        // view IDs.
        assertEquals("2", text(main, "tag_main_simple", R.id.series_count_tradit))
        assertEquals("/60問中", text(main, "tag_main_simple", R.id.quiz_count_tradit))

        main.findViewById<View>(R.id.main_tradit).performClick()
        showsList(main, "tag_main_tradit", 2)
        assertEquals("繁体 シリーズ選択", title(main))
        assertEquals(listOf("open", "locked"), states(main, "tag_main_tradit"))
        assertEquals("ショッピング", AppHost.cards(main, "tag_main_tradit")[0].findViewById<TextView>(R.id.stage_title_unlocked).text.toString())

        // Back from a series list does not navigate at once; it first asks with dialog 11 before
        // returning home.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        AppHost.waitUntil { main.supportFragmentManager.findFragmentByTag("do_back_home_dialog") != null }
        assertEquals(11, (main.supportFragmentManager.findFragmentByTag("do_back_home_dialog") as DialogFragment).dialog_id)
    }

    @Test
    fun stagesFollowProgressStartTheQuizAndBackReturns() {
        // Series 2001 is cleared through stage 20010001, with 8 correct answers recorded for that
        // stage.
        AppHost.prefs("PREF_CLEARED").edit().putString("2001", "20010001").commit()
        AppHost.prefs("PREF_CORRECT").edit().putString("20010001", "8").commit()
        val main = AppHost.launch()
        main.findViewById<View>(R.id.status_start_simple).performClick()
        showsList(main, "tag_main_simple", 2)
        assertEquals(listOf("cleared", "locked"), states(main, "tag_main_simple"))
        assertEquals("8/10問中", text(main, "tag_main_simple", R.id.correct_count_tradit))

        AppHost.cards(main, "tag_main_simple")[0].performClick()
        showsList(main, "tag_main_simple_stages", 3)
        assertEquals("あいさつ", title(main))
        // 20010001 is cleared, 20010002 is one past it and open, and 20010003 is two past it and
        // locked.
        assertEquals(listOf("cleared", "open", "locked"), states(main, "tag_main_simple_stages"))

        AppHost.cards(main, "tag_main_simple_stages")[2].performClick()
        // A locked card starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        AppHost.cards(main, "tag_main_simple_stages")[1].performClick()
        val quiz = shadowOf(main).nextStartedActivity
        assertEquals(QuizActivity::class.java.name, quiz.component!!.className)
        assertEquals("20010002", quiz.getStringExtra("extra_quiz"))
        // The default passed is true, so a missing extra would fail this check just as a true one
        // would.
        assertFalse(quiz.getBooleanExtra("extra_checkmode", true))
        // Starting the stage spent one ticket, leaving nine.
        assertEquals(9, ControllerTicket(main).getInstance().loadTicketNum().ticketNum)

        // Back from a stage list returns to its series list, not home.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        showsList(main, "tag_main_simple", 2)
        assertEquals("簡体 シリーズ選択", title(main))
    }

    /** Leaves the main screen at once and lets the time of any work still waiting pass. */
    private fun leave(main: MainActivity) {
        // Destroying at once, then sleeping and idling a full second, lets any delayed runnable or
        // background callback reach the destroyed activity. The test passes only if none of them
        // throws.
        AppHost.controllers[main]!!.pause().stop().destroy()
        Thread.sleep(600)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun leavingAtOnceLeavesNoWorkBehind() {
        // The series cards are still being built.
        var main = AppHost.launch()
        main.findViewById<View>(R.id.status_start_simple).performClick()
        leave(main)

        // A video ad has just ended (its reload waits) and the status screen unlocks its button.
        AppHost.newProcess()
        main = AppHost.launch()
        main.findViewById<View>(R.id.status_start_simple).performClick()
        showsList(main, "tag_main_simple", 2)
        val video = main.supportFragmentManager.findFragmentByTag("tag_main_simple")!!.requireView().findViewById<NendAdNativeMediaView>(R.id.nend_video)
        // The listener is called directly, as the ad view does when playback ends.
        video.mediaViewListener.onCompletePlay(video)
        main.findViewById<View>(R.id.main_simple).performClick()
        leave(main)
    }

    @Test
    fun comingBackToTheAppKeepsTheStagesOrCheckModeScreen() {
        val main = AppHost.launch()
        AppHost.openSimpleStages(main)
        // restart keeps the same activity instance, so the shown or hidden state of its fragments
        // must survive onStop and onRestart.
        AppHost.controllers[main]!!.pause().stop().restart().resume()
        showsList(main, "tag_main_simple_stages", 3)

        // Check mode, as a check-mode quiz's end opens it.
        val checkmode = Robolectric.buildActivity(MainActivity::class.java,
            Intent(main, MainActivity::class.java).putExtra("extra_main", "3000")).setup()
        AppHost.waitUntil { checkmode.get().findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        checkmode.pause().stop().restart().resume()
        AppHost.waitUntil { checkmode.get().findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        // onCreateView hides this fragment when it is created, so finding it visible after resume
        // means the activity showed it again.
        assertFalse(checkmode.get().supportFragmentManager.findFragmentByTag("tag_main_checkmode")!!.isHidden)
    }
}
