/*
 * Runs one quiz session. loadQuizzes asks ChineseContract or the user-status controller for
 * questions, and waitForQuizzes polls every 50 ms until the questions and the fragment views
 * exist. Each question then goes from the question fragment to the answer fragment (onCheckedAns),
 * and on to the next question or the result (onChangeToNext, setResult). Only one of the three
 * fragments, added once in onCreate, is shown at a time. The result step saves stage progress and
 * may open dialogs. Retry, pronunciation and check-list taps go through ticket, billing and status
 * controllers, and top-level vars share state with other screens.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.util.Locale

import kotlin.random.Random

/**
 * Set from the intent in each onCreate; it is process-wide, so other screens see the mode of the
 * latest quiz.
 */
var isCheckmode = false
/**
 * A pronunciation request stopped by the daily limit in onPronounce: the text, category tag and
 * question id are kept for use after a rewarded video.
 */
var pronBeforeRewardAd = listOf("")
var tagBeforeRewardAd = ""
var idBeforeRewardAd = 0
/**
 * '3' in check mode, otherwise the first character of the stage id.
 */
var currentSeries: Char = '0'

// Sound settings (MainActivity copies them from the UserSetting) and the text scale for fitting.
@JvmField var soundVolume = 0.5f
@JvmField var doPlaySE = true
@JvmField var timesSpToPx = 0f
fun setSoundVolume(volume: Float) { soundVolume = volume }
fun setDoPlaySE(doPlay: Boolean) { doPlaySE = doPlay }
fun setTimesSpToPx(times: Float) { timesSpToPx = times }

// Quizzes started in this process; the random plan pop-up becomes rarer as it grows.
var challengeQuizNum = 0
// The stage or check mode waiting while a share, a review or a rewarded video runs.
var sharedOrReviewed = false
var selectedStageBeforeShareOrReview: String? = "00000000"
var isCheckmodeBeforeShareOrReview = false
var modeCheckmodeBeforeShareOrReview = 0
/**
 * Set when a retry lacks tickets: the stage by onSelectedRetry, and check mode with its script by
 * onSelectedRetryCheckmode.
 */
var selectedStageBeforeRewardAd = "00000000"
var isCheckmodeBeforeRewardAd = false
var modeCheckBeforeRewardAd = 0
// Question order of a stage and of check mode.
var doShuffleQuiz = true
var doShuffleCheckmodeQuiz = false

/**
 * Fragment tags; showFragment and onResume look the fragments up by these, and all three must be
 * present.
 */
const val tag_quiz_result = "tag_quiz_result"
const val tag_quiz_question = "tag_quiz_question"
const val tag_quiz_ans = "tag_quiz_ans"

/**
 * Plays a stage ("extra_quiz" = stage ID) or, with "extra_checkmode", the checked questions of
 * one script ("extra_checkmode_series": 0 traditional, 1 simplified) through the question, answer
 * and result fragments.
 */
class QuizActivity : AppCompatActivity(),
    ListenerQuiz.MyQuizListener,
    TextToSpeech.OnInitListener {

    // 発音変数
    lateinit var tts: TextToSpeech

    /**
     * Limited to one stream, so at most one sound effect plays at a time.
     */
    private lateinit var soundPool: SoundPool
    /**
     * Sample ids returned by load in onCreate; onCheckedAns plays them.
     */
    private var soundCorrect = 0
    private var soundIncorrect = 0

    /**
     * Eight-digit stage id from the intent: the first character picks the script ('1' is
     * traditional) and the first four characters form the series id.
     */
    private var stageId = "00000000"
    /**
     * Script for check mode: 0 traditional, 1 simplified. It also indexes checkNumCheckmode().
     */
    private var modeCheck = 0
    /**
     * Category tag for the current script, passed to status, pronunciation and check-list calls.
     */
    private var tagCategory = ""
    /**
     * Snapshot of the loaded questions. currentQuizNum indexes it and currentScore counts correct
     * answers; both are reset on each load.
     */
    private var quizzes = listOf<ChineseContract.QuizzesContent>()
    private var currentQuizNum = 0
    private var currentScore = 0

    private val handler = Handler()
    /**
     * Last runnable posted on handler, so onDestroy can cancel it; it starts as the empty
     * QuizRunnable.
     */
    private var runnable: Runnable = QuizRunnable
    /**
     * The latest dialog shown; it is replaced each time a new one opens.
     */
    private var myDialog = DialogFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        // A missing extra falls back to the default id, whose first character selects simplified
        // script.
        stageId = intent.getStringExtra("extra_quiz") ?: "00000000"
        isCheckmode = intent.getBooleanExtra("extra_checkmode", false)
        modeCheck = intent.getIntExtra("extra_checkmode_series", 0)

        // Initialization is asynchronous; onInit sets the language once the engine is ready.
        tts = TextToSpeech(this, this)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
        soundPool = SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build()
        soundCorrect = soundPool.load(this, R.raw.sound_correct, 1)
        soundIncorrect = soundPool.load(this, R.raw.sound_incorrect, 1)

        // The answer and result fragments hide themselves once their views are created.
        if (savedInstanceState == null) {
            // Adds the fragments only on a fresh start. After recreation the fragment manager
            // restores all three, and adding them again would duplicate the tags.
            supportFragmentManager.beginTransaction()
                .add(R.id.quiz_fragment, QuizQuestionFragment(), tag_quiz_question)
                .add(R.id.quiz_fragment, QuizAnsFragment(), tag_quiz_ans)
                .add(R.id.quiz_fragment, QuizResultFragment(), tag_quiz_result)
                .commitAllowingStateLoss()
        }
        // Runs on every creation, so a recreated activity starts the session over from the first
        // question.
        loadQuizzes()
    }

    override fun onStart() {
        super.onStart()
        // 文字スケール設定
        setTimesSpToPx(resources.displayMetrics.scaledDensity)
    }

    override fun onResume() {
        super.onResume()
        // For purchasers, the ad is removed from each of the three fragments; each must implement
        // the ad-fragment listener or the cast throws.
        if (ControllerBilling(this).getInstance().isPurchased) {
            arrayOf(tag_quiz_question, tag_quiz_ans, tag_quiz_result).forEach {
                (supportFragmentManager.findFragmentByTag(it) as ListenerAdFragment.MyFragmentListener).removeAd(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop, or any other pending runnable, from touching this destroyed
        // activity.
        handler.removeCallbacks(runnable)
        // 音声発生停止（非同期なのでTTSの初期化を確認）
        if (this::tts.isInitialized) tts.shutdown()
        soundPool.release()
    }

    //  発音の初期化
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // LANG_AVAILABLE is the lowest success code, and country or variant matches score
            // higher, so any of them sets Chinese; otherwise the engine keeps its default
            // language.
            if (tts.isLanguageAvailable(Locale.CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
                tts.language = Locale.CHINESE
            }
        }
    }

    /**
     * Fetches the stage's questions, or in check mode the checked ones, and starts once they and
     * the fragments' views are in.
     */
    private fun loadQuizzes() {
        // Check mode resets both done flags before asking for the checked questions, and
        // waitForQuizzes waits until both are true again.
        if (isCheckmode) {
            tagCategory = if (modeCheck == 0) "tag_category_tradit" else "tag_category_simple"
            currentSeries = '3'
            ChineseContract.done1 = false
            ChineseContract.done2 = false
            ControllerUserStatus(this).getInstance().loadCheckmode(tagCategory)
        } else {
            // Stage ids starting with '1' are traditional; every other first character counts as
            // simplified.
            tagCategory = if (stageId[0] == '1') "tag_category_tradit" else "tag_category_simple"
            currentSeries = stageId[0]
            ChineseContract.getQuizzesData(stageId)
        }
        waitForQuizzes()
    }

    private fun waitForQuizzes() {
        // Picks the list this mode fills: check mode goes by modeCheck, a stage by its first
        // character.
        val loaded = when {
            isCheckmode && modeCheck == 0 -> ChineseContract.checkmodeTradit
            isCheckmode -> ChineseContract.checkmodeSimple
            stageId[0] == '1' -> ChineseContract.quizzesTradit
            else -> ChineseContract.quizzesSimple
        }
        // Check mode is ready once both flags are set and the list holds as many questions as are
        // checked; for example, 5 checks need 5 entries. A stage is ready once its list is
        // non-empty.
        val isLoaded = if (isCheckmode) {
            ChineseContract.done1 && ChineseContract.done2 &&
                loaded.size == ControllerUserStatus(this).getInstance().checkNumCheckmode()[modeCheck]
        } else loaded.isNotEmpty()
        // The result fragment is added last, so once its view exists the question views can be
        // filled too; until then this retries every 50 ms.
        if (!isLoaded || supportFragmentManager.findFragmentByTag(tag_quiz_result)?.view == null) {
            runnable = Runnable { waitForQuizzes() }
            handler.postDelayed(runnable, 50L)
            return
        }
        // Copied so later changes to the shared list don't shift the indexes during this session.
        quizzes = loaded.toList()
        currentQuizNum = 0
        currentScore = 0
        setQuestion()
    }

    private fun setQuestion() {
        // Expects currentQuizNum to be below quizzes.size; onChangeToNext checks this before
        // calling.
        val quiz = quizzes[currentQuizNum]
        (supportFragmentManager.findFragmentByTag(tag_quiz_question) as QuizQuestionFragment)
            .setQuestionFragment(quiz.question, quiz.answer, quiz.mistake1, quiz.mistake2, currentQuizNum, currentScore, quizzes.size, this)
        showFragment(tag_quiz_question)
    }

    /**
     * One transaction shows the tagged fragment and hides the other two; commitAllowingStateLoss
     * lets this run after state is saved without throwing.
     */
    private fun showFragment(tag: String) {
        supportFragmentManager.beginTransaction().apply {
            arrayOf(tag_quiz_question, tag_quiz_ans, tag_quiz_result).forEach {
                if (it == tag) show(supportFragmentManager.findFragmentByTag(it)!!)
                else hide(supportFragmentManager.findFragmentByTag(it)!!)
            }
        }.commitAllowingStateLoss()
    }

    /**************************************************************************************/
    // ○クイズリスナーの実装
    /**************************************************************************************/
    override fun onCheckedAns(isCorrect: Boolean) {
        // The score is raised before the answer view is filled, so that view shows the updated
        // total.
        if (isCorrect) currentScore++
        if (doPlaySE) soundPool.play(if (isCorrect) soundCorrect else soundIncorrect, soundVolume, soundVolume, 0, 0, 1.0f)
        if (isCorrect) celebrate()

        val quiz = quizzes[currentQuizNum]
        // The answer fragment gets its colors, the elephant image and whether the question is
        // already checked for this script.
        val f = supportFragmentManager.findFragmentByTag(tag_quiz_ans) as QuizAnsFragment
        f.setAnsFragment(currentQuizNum, currentScore, quizzes.size, quiz, isCorrect,
            ColorDrawable(ContextCompat.getColor(this, if (isCorrect) R.color.chinese_correct else R.color.chinese_incorrect)),
            ResourcesCompat.getDrawable(resources, if (isCorrect) R.drawable.ic_elephant_correct else R.drawable.ic_elephant_incorrect, null)!!,
            ControllerUserStatus(this).getInstance().checkExistCheckmode(tagCategory, quiz.id) != "",
            ColorDrawable(Color.argb(255, 255, 64, 24)),
            ColorDrawable(Color.WHITE),
            tagCategory, this)
        showFragment(tag_quiz_ans)
        // After a wrong answer a balloon suggests checking, at most a few times and once a day.
        if (!isCorrect && ControllerUserStatus(this).getInstance().loadMistake()) f.popUpBalloon()
    }

    // A few confetti pieces fly out and the word scatters; each view removes itself at its end.
    private fun celebrate() {
        val root = findViewById<FrameLayout>(R.id.quiz_root)
        val colors = arrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLUE)
        // 12 dp in pixels; at density 3.0 each piece is 36 px square.
        val size = (12 * resources.displayMetrics.density).toInt()
        for (i in 0 until 12) {
            val confetti = View(this)
            // Six colors over twelve pieces: piece i takes colors[i % 6], so each color appears
            // twice.
            confetti.setBackgroundColor(colors[i % colors.size])
            root.addView(confetti, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
            // Each piece moves a random offset of up to half the layout's width and height either
            // way from the center, spins once and fades over 800 ms.
            confetti.animate()
                .translationX((Random.nextFloat() - 0.5f) * root.width)
                .translationY((Random.nextFloat() - 0.5f) * root.height)
                .rotation(360f).alpha(0f).setDuration(800)
                .setInterpolator(ConfettiInterpolator())
                .setListener(ConfettiRemoveListener(confetti))
        }
        val scatter = TextView(this)
        scatter.text = "GOOD!"
        scatter.textSize = 40f
        scatter.setTextColor(ContextCompat.getColor(this, R.color.chinese_correct))
        root.addView(scatter, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The label doubles in size while fading, over the same 800 ms.
        scatter.animate().scaleX(2f).scaleY(2f).alpha(0f).setDuration(800)
            .setInterpolator(ConfettiInterpolator())
            .setListener(ScatterRemoveListener(scatter))
    }

    override fun onChangeToNext(view: TextView) {
        // Advancing past the last index shows the result: with 10 questions, index 9 becomes 10
        // and setResult runs.
        currentQuizNum++
        if (currentQuizNum < quizzes.size) setQuestion() else setResult()
    }

    /**
     * 7 of 10 (70%) clears the stage, which opens the next one. Check mode saves nothing.
     */
    private fun setResult() {
        // Integer form of score/size >= 70%: 7 of 9 gives 70 >= 63 and clears, while 6 of 9 gives
        // 60 < 63 and fails.
        val isCleared = currentScore * 10 >= quizzes.size * 7
        var isCompleteStage = false
        if (!isCheckmode) {
            val seriesId = stageId.substring(0, 4)
            // Read before saving, so it tells whether this stage is beyond the highest one already
            // cleared in the series.
            val isNewClear = ControllerUserStatus(this).getInstance().loadClearedStage(seriesId).toInt() < stageId.toInt()
            // Saves the score of every finished stage run, cleared or not; its result becomes the
            // complete flag of the result fragment.
            isCompleteStage = ControllerUserStatus(this).getInstance().saveCorrectQuizNum(stageId, currentScore)
            if (isCleared) {
                ControllerUserStatus(this).getInstance().saveClearedStage(seriesId, stageId)
                // The series' last stage cleared for the first time.
                val lastStage = (seriesId + "0000").toInt() + (ChineseContract.seriesSet[seriesId]?.stagesCount ?: 0)
                // For series "2001" with 5 stages, lastStage is 20010000 + 5 = 20010005. A series
                // missing from seriesSet counts as 0 stages.
                if (isNewClear && stageId.toInt() == lastStage) {
                    myDialog = DialogFragment(17)
                    myDialog.show(supportFragmentManager, "series_complete_dialog")
                }
            }
        }
        (supportFragmentManager.findFragmentByTag(tag_quiz_result) as QuizResultFragment).setResultFragment(
            currentScore, quizzes.size, isCleared,
            ColorDrawable(ContextCompat.getColor(this, if (isCleared) R.color.chinese_correct else R.color.chinese_incorrect)),
            isCompleteStage, this)
        showFragment(tag_quiz_result)
    }

    override fun onSelectedRetry() {
        // Check mode does not replay here; it opens a dialog instead.
        if (isCheckmode) {
            myDialog = DialogFragment(25)
            myDialog.show(supportFragmentManager, "select_mode_check_dialog")
            return
        }
        // Without a ticket, the stage is remembered for a rewarded video before the lacking-ticket
        // dialog opens.
        if (!replayWithTicket()) {
            selectedStageBeforeRewardAd = stageId
            isCheckmodeBeforeRewardAd = false
            myDialog = DialogFragment(20)
            myDialog.show(supportFragmentManager, "lacking_ticket_dialog")
        }
    }

    override fun onSelectedRetryCheckmode() {
        // Checks removed during the run may leave none to play.
        if (ControllerUserStatus(this).getInstance().checkNumCheckmode()[modeCheck] <= 0) {
            myDialog = DialogFragment(22)
            myDialog.show(supportFragmentManager, "no_checkmode_dialog")
            return
        }
        val ticketContent = ControllerTicket(this).getInstance().loadTicketNum()
        // Purchasers replay at once. Others with any ticket confirm first, and those with none are
        // offered the rewarded video, with the script remembered.
        if (ControllerBilling(this).getInstance().isPurchased) {
            onDecidedRetryCheckMode()
        } else if (ticketContent.ticketNum + ticketContent.ticketAddtionalNum > 0) {
            myDialog = DialogFragment(28)
            myDialog.show(supportFragmentManager, "retry_check_dialog")
        } else {
            isCheckmodeBeforeRewardAd = true
            modeCheckBeforeRewardAd = modeCheck
            myDialog = DialogFragment(29)
            myDialog.show(supportFragmentManager, "retry_check_lacking_dialog")
        }
    }

    override fun onDecidedRetryCheckMode() {
        replayWithTicket()
    }

    // Spends a ticket and plays again; false when none is left.
    private fun replayWithTicket(): Boolean {
        // The steps run in the order load, use, save: useTicket works on the freshly loaded count,
        // and the new count is saved only when a ticket was spent.
        ControllerTicket(this).getInstance().loadTicketNum()
        if (!ControllerTicket(this).getInstance().useTicket()) return false
        ControllerTicket(this).getInstance().saveTicketContent()
        // Counts the replay as a new quiz, then restarts loading and polling from the first
        // question.
        challengeQuizNum++
        loadQuizzes()
        return true
    }

    override fun onSelectedQuizCancel() {
        onSelectedEnd()
    }

    // Back to the stage list of this series, or to the check mode tab.
    override fun onSelectedEnd() {
        val intent = Intent(this, MainActivity::class.java)
        // Check mode returns with "3000", and a stage returns with its four-character series id.
        // CLEAR_TOP removes activities above an existing MainActivity.
        intent.putExtra("extra_main", if (isCheckmode) "3000" else stageId.substring(0, 4))
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Purchasers speak freely. Others have a daily limit, raised by a ticket (dialogs 13, 14) or a
     * rewarded video (15); the request waits in pronBeforeRewardAd until the reset.
     */
    override fun onPronounce(id: Int, tag_category: String, texts: Array<String?>, count: Int) {
        if (!ControllerBilling(this).getInstance().isPurchased) {
            val pronCount = ControllerUserStatus(this).getInstance().loadPronCount(tag_category, id)
            // The limit is the daily count plus the added count for each grant in second: a daily
            // count of 5, an added count of 3 and 2 grants allow 11. If first is at or above the
            // limit, a dialog opens instead of speech.
            val limit = ChineseContract.remoteConfigSettings.perapera_chinese_daily_pronunciation_count +
                ChineseContract.remoteConfigSettings.perapera_chinese_add_pronunciation_count * pronCount.second
            if (pronCount.first >= limit) {
                // Only the text at index count is kept for the retry after the video.
                pronBeforeRewardAd = listOf(texts[count] ?: "")
                tagBeforeRewardAd = tag_category
                idBeforeRewardAd = id
                val ticketContent = ControllerTicket(this).getInstance().loadTicketNum()
                // With no tickets left, dialog 15 opens; otherwise 13 opens before any grant and
                // 14 after.
                myDialog = DialogFragment(when {
                    ticketContent.ticketNum + ticketContent.ticketAddtionalNum <= 0 -> 15
                    pronCount.second == 0 -> 13
                    else -> 14
                })
                myDialog.show(supportFragmentManager, "pronunciation_dialog")
                return
            }
        }
        val userSetting = ControllerUserStatus(this).getInstance().loadUserSetting()
        // Stops current speech, and QUEUE_FLUSH drops queued utterances, so only the latest tap is
        // heard.
        if (tts.isSpeaking) tts.stop()
        // Rate and volume come from the saved user settings on each call.
        tts.setSpeechRate(userSetting.pronounceRate)
        val params = Bundle()
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, userSetting.volume)
        tts.speak(texts[count], TextToSpeech.QUEUE_FLUSH, params, "pronunciation")
    }

    // The third argument is the state before the tap.
    override fun onAddCheckList(tag_category: String, id: Int, isChecked: Boolean) {
        // A checked question is unchecked, and an unchecked one is added.
        if (isChecked) ControllerUserStatus(this).getInstance().removeCheckmode(tag_category, id)
        else ControllerUserStatus(this).getInstance().saveCheckmode(tag_category, id)
    }

    /**************************************************************************************/
    // ○BACK KEYの処理
    /**************************************************************************************/
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back opens the retire dialog and consumes the key; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // リタイア確認
            myDialog = DialogFragment(10)
            myDialog.show(supportFragmentManager, "retire_dialog")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
