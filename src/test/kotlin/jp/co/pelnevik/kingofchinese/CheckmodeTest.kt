/*
 * Exercises check mode end to end. Questions are marked in the PREF_CHECK preferences, counted on
 * the check mode tab, played through the mode and confirmation dialogs into QuizActivity, and
 * unchecked from the answer screen. One test drives ChineseContract.getCheckmodeData directly, one
 * main-looper task at a time, to show that done2 is set only after every requested stage has
 * loaded. The dialog-ID tests cover the empty cases: 21 on the tab and 22 on a retry with nothing
 * left.
 */
package jp.co.pelnevik.kingofchinese

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckmodeTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    private fun check(vararg ids: Int) {
        val edit = AppHost.prefs("PREF_CHECK").edit()
        // Each ID becomes a key such as tag_category_simple1 with the value checkmode. Only
        // simplified keys are written, so the traditional count stays at 0.
        ids.forEach { edit.putString("tag_category_simple$it", "checkmode") }
        // commit writes synchronously, so the marks are stored before the app launches and reads
        // them.
        edit.commit()
    }

    private fun openTab(): MainActivity {
        val main = AppHost.launch()
        main.findViewById<View>(R.id.main_checkmode).performClick()
        AppHost.waitUntil { main.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        return main
    }

    private fun dialog(activity: androidx.fragment.app.FragmentActivity, tag: String): DialogFragment {
        // Dialogs are added by fragment transaction, so the tag resolves only after the looper has
        // run it.
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    @Test
    fun checkedQuestionsAreCountedAndPlayed() {
        check(1, 2)
        val main = openTab()
        assertEquals("0問", main.findViewById<TextView>(R.id.checkmode_num_tradit).text.toString())
        assertEquals("2問", main.findViewById<TextView>(R.id.checkmode_num_simple).text.toString())

        main.findViewById<View>(R.id.checkmode_start_simple).performClick()
        dialog(main, "select_mode_check_dialog").dialog!!.findViewById<View>(R.id.dialog_three_topbutton).performClick()
        // Two dialogs stand between the start button and the quiz: the mode choice, then a
        // confirmation whose right button leads on to QuizActivity.
        dialog(main, "mode_check_dialog").dialog!!.findViewById<View>(R.id.dialog_two_close_right).performClick()
        val quiz = AppHost.startNext(main) as QuizActivity
        // The series extra carries the tab's script index, 1 for simplified.
        assertEquals(1, quiz.intent.getIntExtra("extra_checkmode_series", -1))

        val question = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_question)!!.requireView()
        val asked = mutableListOf<String>()
        for (i in 0 until 2) {
            AppHost.waitUntil { question.findViewById<TextView>(R.id.quiz_ans1).let { it.isEnabled && it.text.isNotEmpty() } }
            // The counter ending in "/ 2問中" shows the quiz was sized by the two checks rather than
            // by a stage.
            assertTrue(question.findViewById<TextView>(R.id.quiz_current_quiz).text.endsWith("/ 2問中"))
            asked += question.findViewById<TextView>(R.id.quiz_question).text.toString()
            question.findViewById<View>(R.id.quiz_ans1).performClick()
            val ans = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_ans)!!
            // The answer fragment is shown and hidden rather than replaced, so isHidden is the
            // readiness signal.
            AppHost.waitUntil { !ans.isHidden }
            ans.requireView().findViewById<View>(R.id.ans_next).performClick()
        }
        // Comparing whole lists also checks the order in which the two questions were asked.
        assertEquals(listOf("こんにちは", "おはようございます"), asked)
    }

    @Test
    fun checksFromSeveralStagesAreDoneOnlyWhenAllHaveArrived() {
        // Stages 1 and 11 are requested in one call, so their loads complete separately.
        ChineseContract.getCheckmodeData("tag_category_simple", listOf(1, 11))
        val looper = shadowOf(Looper.getMainLooper())
        while (!ChineseContract.done2) {
            // An idle looper while done2 is still false means a callback never came, and check
            // turns that into a failure instead of an endless loop.
            check(!looper.isIdle)
            looper.runOneTask()
        }
        // Both IDs being present shows that done2 waited for the second stage instead of flipping
        // after the first.
        assertEquals(setOf(1, 11), ChineseContract.checkmodeSimple.map { it.id }.toSet())
    }

    @Test
    fun noChecksOpensDialog21() {
        val main = openTab()
        main.findViewById<View>(R.id.checkmode_start_simple).performClick()
        assertEquals(21, dialog(main, "no_checkmode_dialog").dialog_id)
    }

    /** Plays the simplified checks in check mode to the result, unchecking the first question. */
    private fun playUncheckingTheFirst(): QuizActivity {
        // Started straight from an intent with the check mode extras, so the main screen is not
        // involved.
        val quiz = org.robolectric.Robolectric.buildActivity(QuizActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), QuizActivity::class.java)
                .putExtra("extra_quiz", "3000").putExtra("extra_checkmode", true).putExtra("extra_checkmode_series", 1)).setup().get()
        val question = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_question)!!.requireView()
        val ans = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_ans)!!.requireView()
        // The loop length comes from the app's own count before play, so it matches however many
        // questions were checked.
        val count = ControllerUserStatus(quiz).getInstance().checkNumCheckmode()[1]
        for (i in 0 until count) {
            AppHost.waitUntil { question.findViewById<TextView>(R.id.quiz_ans1).let { it.isEnabled && it.text.isNotEmpty() } }
            question.findViewById<View>(R.id.quiz_ans1).performClick()
            // Waiting for the uncheck label means the answer screen is showing a question that is
            // still checked before the button is pressed.
            AppHost.waitUntil { ans.findViewById<TextView>(R.id.ans_check).text == "チェックを外す" }
            // Only the first answer's check is removed, so two checks leave one and a single check
            // leaves none.
            if (i == 0) ans.findViewById<View>(R.id.ans_check).performClick()
            ans.findViewById<View>(R.id.ans_next).performClick()
        }
        val result = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_result)!!
        AppHost.waitUntil { !result.isHidden }
        // Retry reopens the mode dialog, so the returned activity is waiting on the retry path.
        result.requireView().findViewById<View>(R.id.result_retry).performClick()
        dialog(quiz, "select_mode_check_dialog").dialog!!.findViewById<View>(R.id.dialog_three_topbutton).performClick()
        return quiz
    }

    @Test
    fun uncheckingLeavesTheRestForTheRetry() {
        check(1, 2)
        val quiz = playUncheckingTheFirst()
        // Two checks minus the one removed leaves 1 in the simplified slot.
        assertEquals(1, ControllerUserStatus(quiz).getInstance().checkNumCheckmode()[1])
        // Retry in order with a ticket: the one question still checked is asked again.
        dialog(quiz, "retry_check_dialog").dialog!!.findViewById<View>(R.id.dialog_two_close_right).performClick()
        val question = quiz.supportFragmentManager.findFragmentByTag(tag_quiz_question)!!.requireView()
        AppHost.waitUntil { question.findViewById<TextView>(R.id.quiz_current_quiz).text.endsWith("/ 1問中") }
        // The retry spends one ticket, and nine remain.
        assertEquals(9, ControllerTicket(quiz).getInstance().loadTicketNum().ticketNum)
    }

    @Test
    fun retryWithNoCheckLeftOpensDialog22() {
        check(1)
        // The only check was removed during play, so the retry finds nothing and shows dialog 22
        // instead of a quiz.
        assertEquals(22, dialog(playUncheckingTheFirst(), "no_checkmode_dialog").dialog_id)
    }
}
