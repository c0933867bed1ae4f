/*
 * Plays QuizActivity under Robolectric through the views of its question, answer and result
 * fragments, which are found by tag. answer waits for the three answer buttons, clicks a right or
 * a wrong one, and waits for the answer screen. play does this for ten questions and returns the
 * result text. The tests then check saved progress, tickets, the screens that opened and what
 * TextToSpeech spoke.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.nend.android.NendAdNativeMediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    /**
     * This is a getter, so each use builds a new ControllerUserStatus on the application and reads
     * through getInstance; nothing is kept between tests.
     */
    private val status get() = ControllerUserStatus(RuntimeEnvironment.getApplication()).getInstance()

    private fun fragment(quiz: QuizActivity, tag: String): Fragment = quiz.supportFragmentManager.findFragmentByTag(tag)!!

    private fun start(stage: String) = Robolectric.buildActivity(QuizActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), QuizActivity::class.java).putExtra("extra_quiz", stage)).setup().get()

    /** Answers the question on screen, right or wrong, and waits for the answer screen. */
    private fun answer(quiz: QuizActivity, right: Boolean) {
        val question = fragment(quiz, tag_quiz_question) as QuizQuestionFragment
        val buttons = listOf(R.id.quiz_ans1, R.id.quiz_ans2, R.id.quiz_ans3).map { question.requireView().findViewById<TextView>(it) }
        // The buttons start disabled and are filled later (see leavingAtOnceLeavesNoWorkBehind),
        // so a click before this wait could land on an empty button.
        AppHost.waitUntil { !question.isHidden && buttons.all { it.isEnabled && it.text.isNotEmpty() } }
        // With right true this clicks the button whose text equals the answer; with false it
        // clicks the first button that differs. If no button matches, first throws
        // NoSuchElementException.
        buttons.first { (it.text == question.answer) == right }.performClick()
        AppHost.waitUntil { !fragment(quiz, tag_quiz_ans).isHidden }
    }

    /** Plays all ten questions with [right] right answers first, up to the result screen. */
    private fun play(quiz: QuizActivity, right: Int): String {
        // Question i is answered right while i < right: play(quiz, 6) gets questions 0 to 5 right
        // and 6 to 9 wrong. The loop assumes ten questions per stage.
        for (i in 0 until 10) {
            answer(quiz, i < right)
            fragment(quiz, tag_quiz_ans).requireView().findViewById<View>(R.id.ans_next).performClick()
        }
        val result = fragment(quiz, tag_quiz_result)
        AppHost.waitUntil { !result.isHidden }
        return result.requireView().findViewById<TextView>(R.id.result_result).text.toString()
    }

    @Test
    fun perfectStageSavesOpensNextStageAndGrantsTheBonusOnce() {
        val main = AppHost.launch()
        AppHost.openSimpleStages(main)
        AppHost.cards(main, "tag_main_simple_stages")[0].performClick()
        val quiz = AppHost.startNext(main) as QuizActivity

        assertEquals("PERFECT！", play(quiz, 10))
        assertEquals(10, status.loadCorrectQuizNum("20010001"))
        assertEquals("20010001", status.loadClearedStage("2001"))
        val tickets = ControllerTicket(quiz).getInstance()
        // restSecond is zeroed on both sides, so the countdown's value at read time cannot fail
        // the comparison; only the other two fields are checked.
        assertEquals(ControllerTicket.TicketContent(9, 1, 299).copy(restSecond = 0), tickets.loadTicketNum().copy(restSecond = 0))
        AppHost.waitUntil { quiz.supportFragmentManager.findFragmentByTag("stages_complete_dialog") != null }

        // A retry spends the bonus ticket; a second perfect run grants nothing more.
        fragment(quiz, tag_quiz_result).requireView().findViewById<View>(R.id.result_retry).performClick()
        assertEquals("PERFECT！", play(quiz, 10))
        assertEquals(0, tickets.loadTicketNum().ticketAddtionalNum)

        fragment(quiz, tag_quiz_result).requireView().findViewById<View>(R.id.result_return).performClick()
        val back = AppHost.startNext(quiz) as MainActivity
        assertEquals("2001", back.intent.getStringExtra("extra_main"))
        val stages = back.supportFragmentManager.findFragmentByTag("tag_main_simple_stages")!!
        // Waits until the stage list shows again with three cards, so getChildAt(1) is not read
        // from a half-filled list.
        AppHost.waitUntil { !stages.isHidden && stages.requireView().findViewById<LinearLayout>(R.id.tradit_container).childCount == 3 }
        val second = stages.requireView().findViewById<LinearLayout>(R.id.tradit_container).getChildAt(1)
        assertEquals("ステージ2 自己紹介", second.findViewById<TextView>(R.id.stage_title_unlocked).text.toString())
    }

    /**
     * No assertion follows: the test fails only if work left on the main looper throws when
     * idleMainLooper runs it, for up to a second, after destroy.
     */
    @Test
    fun leavingAtOnceLeavesNoWorkBehind() {
        val controller = Robolectric.buildActivity(QuizActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), QuizActivity::class.java).putExtra("extra_quiz", "20010001")).setup()
        val question = fragment(controller.get(), tag_quiz_question).requireView()
        AppHost.waitUntil { question.findViewById<TextView>(R.id.quiz_question).text.isNotEmpty() }
        // The answers are still being fitted, and a video ad has just ended (its reload waits).
        assertFalse(question.findViewById<View>(R.id.quiz_ans1).isEnabled)
        val video = question.findViewById<NendAdNativeMediaView>(R.id.nend_quiz_video)
        video.mediaViewListener.onCompletePlay(video)
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun sixRightFailsAndOpensNothing() {
        val quiz = start("20010001")
        // Six right out of ten is expected to give FAILED..., yet the count of 6 is still saved
        // and the cleared stage for 2001 stays 20010000.
        assertEquals("FAILED...", play(quiz, 6))
        assertEquals(6, status.loadCorrectQuizNum("20010001"))
        assertEquals("20010000", status.loadClearedStage("2001"))
    }

    @Test
    fun checkOnTheAnswerScreenIsCounted() {
        val quiz = start("10010001")
        answer(quiz, false)
        fragment(quiz, tag_quiz_ans).requireView().findViewById<View>(R.id.ans_check).performClick()
        assertEquals(listOf(1, 0), status.checkNumCheckmode().toList())
    }

    @Test
    fun pronunciationPastTheDailyLimitAsksForATicketThenSpeaks() {
        // Seeds the ##-joined pronunciation record, ending in the current time, so the first press
        // opens pronunciation_dialog instead of speaking.
        AppHost.prefs("PREF_USER").edit()
            .putString("tag_pron_info", "10##0##${System.currentTimeMillis()}").commit()
        val quiz = start("20010001")
        answer(quiz, true)
        fragment(quiz, tag_quiz_ans).requireView().findViewById<View>(R.id.ans_pron).performClick()
        AppHost.waitUntil { quiz.supportFragmentManager.findFragmentByTag("pronunciation_dialog") != null }
        val dialog = quiz.supportFragmentManager.findFragmentByTag("pronunciation_dialog") as DialogFragment
        assertEquals(13, dialog.dialog_id)
        assertNull(shadowOf(quiz.tts).lastSpokenText)

        // Accepting with the dialog's right button is expected to speak the answer text shown on
        // the answer screen.
        dialog.dialog!!.findViewById<View>(R.id.dialog_two_close_right).performClick()
        val answer = fragment(quiz, tag_quiz_ans).requireView().findViewById<TextView>(R.id.ans_answer).text.toString()
        assertEquals(answer, shadowOf(quiz.tts).lastSpokenText)
    }
}
