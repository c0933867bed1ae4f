/*
 * Runs the app's main tabbed screen. Seven fragments share one container, and a switch shows the
 * target and hides the one named in tagMainCurrent, while the toolbar icons, the title bar and a
 * loading mask follow each switch. Startup and tab changes poll every 50 to 250 ms through one
 * Handler until ChineseContract holds series or stage data, then read per-stage correct counts and
 * cleared flags through ControllerUserStatus and pass them to the shown fragment. Starting a quiz
 * spends a ticket through ControllerTicket; when none is left, share, review or shortage dialogs
 * are offered, and onActivityResult resumes the remembered stage or check mode afterwards. Ticket
 * alarms are cancelled in onResume and set again in onPause.
 */
package jp.co.pelnevik.kingofchinese

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import kotlin.random.Random

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(),
    ListenerMain.MyListener,
    ListenerBilling.MyBillingListener,
    ListenerShare.shareListener,
    TextToSpeech.OnInitListener{

    // Firebase Analytics
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    // 発音変数
    lateinit var tts: TextToSpeech

    // Set once at the end of onCreate and never cleared here, so onStart runs its setup and
    // login-bonus check on every start after the activity is created.
    private var isCreatedActivity = false
    // Four-character series ID whose first digit picks the screen in setActivityOnStart: '0'
    // status, '1' the tradit stages, '2' the simple stages, '3' check mode. The default "0000"
    // opens the status screen.
    private var selectedSeries: String = "0000"
    // Filled from ControllerUserStatus in setActivityOnStart and again on entering the settings
    // tab, and handed to MainSettingFragment.
    private lateinit var userSetting: ChineseContract.UserSetting
    // Tag of the fragment currently shown. Every switch hides the fragment with this tag, so it
    // must always name a fragment that was added in onCreate, or the !! lookups throw.
    private var tagMainCurrent = "tag_main_status"
    // Counts the polling rounds of onSeriesSelected. Zero means the stage data has not been
    // requested yet; any positive value means the code is only waiting for it to arrive.
    private var loadingCount = 0
    // Check-mode series chosen in onSelectedModeCheck; -1 until the user picks one. It is sent to
    // QuizActivity as "extra_checkmode_series".
    private var modeCheck = -1

    // Created on the main thread, so every polling runnable posted here runs on the UI thread and
    // may touch views and fragments.
    private val handler = Handler()
    // Holds only the most recently posted poll, so removeCallbacks in setActivityOnStart can
    // cancel that one; onDestroy clears them all.
    private var runnable = Runnable { }

    // The four toolbar arrays are parallel, index 0 tradit, 1 simple, 2 checkmode, 3 setting,
    // matching the argument of changeImageToolbar.
    private lateinit var toolbarImages: Array<ImageView>
    private lateinit var toolbarTexts: Array<TextView>
    private lateinit var toolbarDrawable: Array<Int>
    private lateinit var toolbarSelected: Array<Int>
    // Set by onClickedStatus and cleared by onClickedSimple. It makes the simple toolbar button
    // open the simple series list instead of returning to the status screen.
    private var isNeededSimple = false

    // Index 0 sums series starting with '2', index 1 series starting with '1'; index 2 is never
    // written in this class and stays 0.
    private var correctNums = arrayOf(0,0,0)
    // Quiz totals with the same index layout as correctNums, summed from each series'
    // quizzesCount.
    private var allNums = arrayOf(0,0,0)
    // Keyed by 8-digit stage ID (series ID times 10000 plus stage number), for example "20010003"
    // for stage 3 of series "2001".
    private var stageCorrectData: MutableMap<String, Int> = mutableMapOf()
    // Keyed by 4-digit series ID, holding whatever string ControllerUserStatus.loadClearedStage
    // returns for that series.
    private var stageClearedData: MutableMap<String, String> = mutableMapOf()

    // Facebookの設定用変数
    private var facebookHashKey = ""
    // Receives the results forwarded from onActivityResult so that the FacebookCallback registered
    // in onShare is invoked.
    private var callbackManager: CallbackManager? = null

    // フラグメントのダイアログ制御
    private var myDialog = DialogFragment()

    // The series to open arrives as the "extra_main" string extra; the fragments are created only
    // on a fresh start.
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Created before any share can start, because onActivityResult forwards every result to
        // it.
        callbackManager = CallbackManager.Factory.create()
        // A missing extra falls back to the status screen.
        selectedSeries = intent.getStringExtra("extra_main") ?: "0000"

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Flurry Analytics
        FlurryAgent.Builder()
            .withLogEnabled(true)
            .build(this, "FLURRY_API_KEY")
        // 発音の設定
        tts = TextToSpeech(this,this)
        // onCreate完了フラグ
        isCreatedActivity = true

        // On recreation the FragmentManager restores the seven fragments itself, so only the
        // static data in ChineseContract is fetched again; clearing done0 makes setActivityOnStart
        // wait for that reload.
        if(savedInstanceState != null){
            ChineseContract.done0 = false
            ChineseContract.getSeriesData()
            // Stage data is requested again only for a plain 4-character series whose script digit
            // is '1' or '2'. Status and check mode need only the series data.
            if(selectedSeries.length <= 4 && (selectedSeries[0] == '2' || selectedSeries[0] == '1')){
                ChineseContract.getStagesData(selectedSeries)
            }
        }else{
            // All seven fragments are added to the same container under fixed tags. Later code
            // switches screens only by show and hide, and finds each fragment by these tags.
            supportFragmentManager.beginTransaction()
                .add(R.id.main_fragment, MainStatusFragment(), "tag_main_status")
                .add(R.id.main_fragment, MainSimpleSeriesFragment(), "tag_main_simple")
                .add(R.id.main_fragment, MainSimpleStagesFragment(), "tag_main_simple_stages")
                .add(R.id.main_fragment, MainTraditSeriesFragment(), "tag_main_tradit")
                .add(R.id.main_fragment, MainTraditStagesFragment(), "tag_main_tradit_stages")
                .add(R.id.main_fragment, MainCheckmodeFragment(), "tag_main_checkmode")
                .add(R.id.main_fragment, MainSettingFragment(), "tag_main_setting")
                .commitAllowingStateLoss()
        }
    }

    // Resets the paging progress bar, restores the selected screen, and shows at most one
    // login-bonus or rules dialog.
    override fun onStart(){
        super.onStart()
        if(isCreatedActivity){
            // max and progress are both 1, so the bar starts full.
            progress_paging.max = 1
            progress_paging.progress = 1
            setActivityOnStart()

            // ログインチケット
            val countLoggedIn = ControllerTicket(this).getInstance().loggedIn()
            // The count returned by loggedIn is compared with the three thresholds from remote
            // config in order, and each match opens its own reward dialog (2, 3 or 4). Any other
            // nonzero count opens the rules dialog 30, and zero opens nothing.
            if(countLoggedIn == ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]){
                myDialog = DialogFragment(2)
                myDialog.show(supportFragmentManager, "logged_in_rewarded1")
            }else if(countLoggedIn == ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[1]){
                myDialog = DialogFragment(3)
                myDialog.show(supportFragmentManager, "logged_in_rewarded2")
            }else if(countLoggedIn == ChineseContract.remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[2]){
                myDialog = DialogFragment(4)
                myDialog.show(supportFragmentManager, "logged_in_rewarded3")
            }else if (countLoggedIn != 0) {
                // 連続ログイン以外の場合に、アプリの使用規約を表示する
                myDialog = DialogFragment(30)
                myDialog.show(supportFragmentManager, "display_rule")
            }
        }
        // 文字スケール設定
        setTimesSpToPx(resources.displayMetrics.scaledDensity)
    }
    // Re-entrant loader. While ChineseContract.done0 is false it shows the loading mask and calls
    // itself again after 50 ms. The '1' and '2' cases also poll until their stage map is
    // non-empty, and only then show the stored series screen.
    fun setActivityOnStart(){
        if(!ChineseContract.done0) {
            onLoadingCards()
            runnable = Runnable{setActivityOnStart()}
            // There is no retry limit: if done0 never turns true, polling continues until
            // onDestroy clears the handler.
            handler.postDelayed(runnable, 50L)
            return
        }else{
            // Once the data is ready, the last pending poll is cancelled so it does not run the
            // setup a second time.
            handler.removeCallbacks(runnable)
        }

        // UserSetting読み込み、正解数・クリア状況の読み込み、サウンド設定
        userSetting = ControllerUserStatus(this).getInstance().loadUserSetting()
        // Counts and cleared flags must be loaded before the switch below, which passes them to
        // the status or stage fragment.
        loadQuizCorrectData()
        loadStageClearedData()
        setSoundVolume(userSetting.volume)
        setDoPlaySE(userSetting.doPlaySE)

        // ツールバーの画像を取得
        toolbarImages = arrayOf(
            findViewById(R.id.image_tradit),
            findViewById(R.id.image_simple),
            findViewById(R.id.image_checkmode),
            findViewById(R.id.image_setting))
        // Resource IDs for the unselected icons, in the same index order as toolbarImages.
        toolbarDrawable = arrayOf(
            R.drawable.ic_tradit,
            R.drawable.ic_simple,
            R.drawable.ic_checkmode,
            R.drawable.ic_setting)
        // Selected-state icons, in the same index order.
        toolbarSelected = arrayOf(
            R.drawable.ic_tradit_selected,
            R.drawable.ic_simple_selected,
            R.drawable.ic_checkmode_selected,
            R.drawable.ic_setting_selected)
        // Labels are recoloured together with the icons in changeImageToolbar.
        toolbarTexts = arrayOf(
            findViewById(R.id.text_tradit),
            findViewById(R.id.text_simple),
            findViewById(R.id.text_checkmode),
            findViewById(R.id.text_setting)
        )
        // ツールバーの画像を選択
        changeImageToolbar(selectedSeries[0].toString().toInt() - 1)
        // Only the first digit of selectedSeries is used; a digit outside '0' to '3' shows no
        // fragment but still refreshes the title bar.
        when(selectedSeries[0]){
            '0' ->{
                onLoadingCards()
                // The status fragment gets the freshly summed totals before it is shown.
                val f: MainStatusFragment = supportFragmentManager.findFragmentByTag("tag_main_status") as MainStatusFragment
                f.setStatusFragment(allNums, correctNums, this)
                // On first start tagMainCurrent already equals "tag_main_status", so no
                // transaction runs.
                if(tagMainCurrent != "tag_main_status") {
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_status")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                    // This assignment is inside the if; when the tag already matched it stays
                    // unchanged.
                    tagMainCurrent = "tag_main_status"
                }
            }
            '1' ->{
                // The stage map for series '1' may still be loading from onCreate; the method
                // reruns from the top every 50 ms until it fills.
                if(ChineseContract.stagesSetTradit.size <= 0){
                    runnable = Runnable { setActivityOnStart() }
                    handler.postDelayed(runnable, 50L)
                    return
                }
                val f: MainTraditStagesFragment = supportFragmentManager.findFragmentByTag("tag_main_tradit_stages") as MainTraditStagesFragment
                // The old cards are cleared before setStagesFragment fills them for the stored
                // series.
                f.resetStageCards()
                onLoadingCards()
                // Back in the foreground on this same screen, there is nothing to hide.
                if(tagMainCurrent != "tag_main_tradit_stages") {
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_tradit_stages")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                }
                (supportFragmentManager.findFragmentByTag("tag_main_tradit_stages") as MainTraditStagesFragment)
                    .setStagesFragment(progress_paging, selectedSeries, stageCorrectData, stageClearedData, this)
                // Updated after the transaction, because the hide above must still name the
                // previous fragment.
                tagMainCurrent = "tag_main_tradit_stages"
            }
            '2' ->{
                // Same wait as the '1' case, for the simple stage map.
                if(ChineseContract.stagesSetSimple.size <= 0){
                    runnable = Runnable { setActivityOnStart() }
                    handler.postDelayed(runnable, 50L)
                    return
                }
                val f: MainSimpleStagesFragment = supportFragmentManager.findFragmentByTag("tag_main_simple_stages") as MainSimpleStagesFragment
                f.resetStageCards()
                onLoadingCards()
                // Back in the foreground on this same screen, there is nothing to hide.
                if(tagMainCurrent != "tag_main_simple_stages") {
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_simple_stages")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                }
                (supportFragmentManager.findFragmentByTag("tag_main_simple_stages") as MainSimpleStagesFragment)
                    .setStagesFragment(progress_paging, selectedSeries, stageCorrectData, stageClearedData, this)
                // Records the simple stages fragment as current only after the old one was hidden.
                tagMainCurrent = "tag_main_simple_stages"
            }
            '3' ->{
                // The check-mode fragment is reset and then given the result of checkNumCheckmode
                // each time this screen is restored.
                onLoadingCards()
                if(tagMainCurrent != "tag_main_checkmode") {
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_checkmode")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                }
                (supportFragmentManager.findFragmentByTag("tag_main_checkmode") as MainCheckmodeFragment).resetCheckmodeFragment()
                (supportFragmentManager.findFragmentByTag("tag_main_checkmode") as MainCheckmodeFragment)
                    .setCheckmodeFragment(
                        ControllerUserStatus(this).getInstance().checkNumCheckmode()
                )
                tagMainCurrent = "tag_main_checkmode"
            }
        }
        // Runs last, so the title and back button follow the tagMainCurrent set by the case above.
        setMainToolbar()
    }
    // Handles ads for the visible fragment, replaces pending ticket alarms with a live ticket
    // listener, and reloads the ticket count.
    override fun onResume(){
        super.onResume()
        // Facebookハッシュキーの読み込み
        facebookHashKey = FacebookSdk.getApplicationSignature(this)
        // 広告の表示
        if(ControllerBilling(this).getInstance().isPurchased){
            // Buyers get the ad removed from the current screen. Check mode and settings are
            // skipped, so the cast to ListenerAdFragment.MyFragmentListener is never applied to
            // them.
            when(tagMainCurrent){
                "tag_main_checkmode", "tag_main_setting" ->{}
                else ->{
                    (supportFragmentManager.findFragmentByTag(tagMainCurrent) as ListenerAdFragment.MyFragmentListener).removeAd(this)
                }
            }
        }else{
            // For non-buyers only the four series and stage screens are told to resume their
            // native ad; onPause freezes the same four.
            when(tagMainCurrent){
                "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                    (supportFragmentManager.findFragmentByTag(tagMainCurrent) as ListenerMainNativeAdFragment.MyFragmentListener).onReturnedFragment()
                }
            }
        }
        // チケットのローカル通知のアラーム解除
        cancelLocalNotification()
        // チケットの初期化
        ControllerTicket(this).getInstance().setListener(this)
        // The listener is set first, then the ticket count is loaded.
        ControllerTicket(this).getInstance().loadTicketNum()
    }

    // Request code 3 is the Instagram share from onShare, 1 the Twitter or chooser share, and any
    // other code takes the generic path. Each resumes the quiz or check mode remembered before the
    // share or review dialog.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first so a Facebook ShareDialog result reaches its FacebookCallback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // For the Instagram share the result code is ignored: the reward ticket is granted,
            // one ticket is spent, and the quiz starts.
            3 -> {
                // Instagram共有後は結果に関わらずチケットチャージ処理に進む
                ControllerTicket(this).getInstance().shareRewardTicket()
                ControllerTicket(this).getInstance().loadTicketNum()
                // The reward is added before useTicket, so the ticket that useTicket spends can be
                // the one just granted.
                ControllerTicket(this).getInstance().useTicket()
                ControllerTicket(this).getInstance().saveTicketContent()
                // クイズActivityへの遷移処理（シェア・アプリ評価に進む前の状態に合わせる）
                if(isCheckmodeBeforeShareOrReview){
                    // "3000" together with extra_checkmode true starts check mode for the series
                    // remembered in modeCheckmodeBeforeShareOrReview.
                    val intent = Intent(this, QuizActivity::class.java)
                    intent.putExtra("extra_quiz", "3000")
                    intent.putExtra("extra_checkmode", true)
                    intent.putExtra("extra_checkmode_series", modeCheckmodeBeforeShareOrReview)
                    startActivity(intent)
                }else{
                    // Otherwise the stage saved in onStageSelected is reopened as a normal quiz.
                    val intent = Intent(this, QuizActivity::class.java)
                    intent.putExtra("extra_quiz", selectedStageBeforeShareOrReview)
                    intent.putExtra("extra_checkmode", false)
                    startActivity(intent)
                }
            }
            else -> {
                // Only request code 1 grants the share reward on RESULT_OK; other OK results go
                // straight to spending a ticket and opening the quiz.
                if (resultCode == Activity.RESULT_OK) {
                    when (requestCode) {
                        1 -> {
                            ControllerTicket(this).getInstance().shareRewardTicket()
                        }
                    }
                    ControllerTicket(this).getInstance().loadTicketNum()
                    ControllerTicket(this).getInstance().useTicket()
                    ControllerTicket(this).getInstance().saveTicketContent()
                    // クイズActivityへの遷移処理
                    if(isCheckmodeBeforeShareOrReview){
                        val intent = Intent(this, QuizActivity::class.java)
                        intent.putExtra("extra_quiz", "3000")
                        intent.putExtra("extra_checkmode", true)
                        intent.putExtra("extra_checkmode_series", modeCheckmodeBeforeShareOrReview)
                        startActivity(intent)
                    }else{
                        val intent = Intent(this, QuizActivity::class.java)
                        intent.putExtra("extra_quiz", selectedStageBeforeShareOrReview)
                        intent.putExtra("extra_checkmode", false)
                        startActivity(intent)
                    }
                }else if(resultCode == Activity.RESULT_CANCELED){
                    val intent = Intent(this, MainActivity::class.java)
                    if(isCheckmodeBeforeShareOrReview) intent.putExtra("extra_main", "3000")
                    else intent.putExtra("extra_main", selectedStageBeforeShareOrReview!!.substring(0, 4))
                    startActivity(intent)
                    // シェア・アプリ評価フラグと選択情報を解除
                    sharedOrReviewed = false
                    selectedStageBeforeShareOrReview = "00000000"
                    isCheckmodeBeforeShareOrReview = false
                }
            }
        }
    }
    // Freezes the native ad of a series or stage screen, saves tickets and schedules the reminder
    // alarms while the app leaves the foreground.
    override fun onPause() {
        super.onPause()
        // 広告のfreeze
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                (supportFragmentManager.findFragmentByTag(tagMainCurrent) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        // リスナーの解除、チケット保存、チケットのローカル通知のアラームセット
        ControllerTicket(this).getInstance().removeListener()
        // The ticket state is saved before setLocalNotification reads it to compute the alarm
        // time.
        ControllerTicket(this).getInstance().saveTicketContent()
        setLocalNotification()
    }
    override fun onDestroy(){
        // Removing every pending message stops the polling loops of setActivityOnStart,
        // onSeriesSelected and the tab methods.
        super.onDestroy()
        // Drops any poll still waiting (loading, stages, series), so none runs on this dead screen.
        handler.removeCallbacksAndMessages(null)
        // 音声発生停止（非同期なのでTTSの初期化を確認）
        if(this::tts.isInitialized) tts.shutdown()
    }
    //  発音の初期化
    override fun onInit(status: Int) {
        // Called by TextToSpeech once its engine is ready; a failed init leaves the engine's
        // default language.
        if (status == TextToSpeech.SUCCESS) {
            // 言語設定
            val defaultLocale = Locale.CHINESE
            // Chinese is applied only if the engine reports at least LANG_AVAILABLE for it.
            if (tts.isLanguageAvailable(defaultLocale) >= TextToSpeech.LANG_AVAILABLE) {
                tts.language = defaultLocale
            }
        }
    }
    // Stores the share and review state so a restored activity can find it in the Bundle under
    // these keys.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putBoolean("killed_flag", true)
            putBoolean("isSharedOrReviewed", true)
            putString("selectedStageBeforeShareOrReview", selectedStageBeforeShareOrReview)
            putBoolean("isCheckmodeBeforeShareOrReview", isCheckmodeBeforeShareOrReview)
        }
    }

    // Builds stageCorrectData from every series in ChineseContract.seriesSet, then sums correct
    // counts and quiz totals per script into correctNums and allNums.
    fun loadQuizCorrectData(){
        stageCorrectData = mutableMapOf()
        ChineseContract.seriesSet.forEach { (series, content) ->
            (1..content.stagesCount).forEach{
                // Stage IDs are the series ID times 10000 plus the stage number: series "1002"
                // with 3 stages gives 10020001, 10020002 and 10020003. Eight digits stay within
                // Int range.
                val stageID = ((series + "0000").toInt() + it).toString()
                stageCorrectData[stageID] = ControllerUserStatus(this).getInstance().loadCorrectQuizNum(stageID)
            }
        }
        // Recomputed from zero on each call, so repeated loads do not add up.
        correctNums = arrayOf(0,0,0)
        stageCorrectData.forEach{ (id, count) ->
            when(id[0]){
                '1' ->{
                    // Negative stored counts are treated as 0; for example, counts 4, -1 and 2 in
                    // '1' stages give correctNums[1] = 6.
                    correctNums[1] += if(count > 0) count else 0
                }
                '2' ->{
                    correctNums[0] += if(count > 0) count else 0
                }
            }
        }
        // Totals come from the series metadata, not from the per-stage map, so stages with no
        // stored count still add to the total.
        allNums = arrayOf(0,0,0)
        ChineseContract.seriesSet.forEach{(series, content) ->
            when(series[0]){
                '1' ->{
                    allNums[1] += content.quizzesCount
                }
                '2' ->{
                    allNums[0] += content.quizzesCount
                }
            }
        }
    }
    // One entry per series currently in ChineseContract.seriesSet, replacing the previous map.
    fun loadStageClearedData(){
        stageClearedData = mutableMapOf()
        ChineseContract.seriesSet.forEach{ (series, content) ->
            stageClearedData[series] = ControllerUserStatus(this).getInstance().loadClearedStage(series)
        }
    }
    // Highlights the icon and label at index selected and greys the rest. A negative index
    // highlights the simple tab, index 1; for example "0000" gives 0 - 1 = -1 in
    // setActivityOnStart.
    fun changeImageToolbar(selected: Int){
        for(i in 0 until toolbarImages.size){
            // This branch comes first, so with a negative index only index 1 is shown as selected.
            if(selected < 0 && i == 1){
                toolbarImages[i].setImageResource(toolbarSelected[i])
                toolbarTexts[i].setTextColor(ContextCompat.getColor(this, R.color.chinese_primary_dark))
            }else if(i == selected){
                toolbarImages[i].setImageResource(toolbarSelected[i])
                toolbarTexts[i].setTextColor(ContextCompat.getColor(this, R.color.chinese_primary_dark))
            }else{
                toolbarImages[i].setImageResource(toolbarDrawable[i])
                // Unselected labels are drawn in opaque mid grey (128, 128, 128).
                toolbarTexts[i].setTextColor(Color.argb(255, 128, 128, 128))
            }
        }
    }
    // The title follows tagMainCurrent; the stage screens show the name of the selected series, or
    // an empty title if the series is not in seriesSet.
    fun setMainToolbar(){
        val titleText = when(tagMainCurrent){
            "tag_main_status" -> "中国語の王様"
            "tag_main_simple" -> "簡体 シリーズ選択"
            "tag_main_tradit" -> "繁体 シリーズ選択"
            "tag_main_simple_stages" -> ChineseContract.seriesSet[selectedSeries]?.name ?: ""
            "tag_main_tradit_stages" -> ChineseContract.seriesSet[selectedSeries]?.name ?: ""
            "tag_main_checkmode" -> "チェックモード"
            "tag_main_setting" -> "設定"
            else -> ""
        }
        // main_title, main_back and main_space are the layout views reached through Kotlin
        // synthetic properties.
        main_title.text = titleText
        // The back button and its spacer appear only on the simple series list and on both stage
        // screens, where a back step exists.
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                main_back.visibility = View.VISIBLE
                main_back.isClickable = true
                main_back.isEnabled = true
                main_space.visibility = View.VISIBLE
            }
            "tag_main_status", "tag_main_tradit", "tag_main_checkmode", "tag_main_setting" ->{
                main_back.visibility = View.GONE
                main_back.isClickable = false
                main_back.isEnabled = false
                main_space.visibility = View.GONE
            }
        }
    }
    // Schedules two one-shot alarms to NotificationReceiver, one for when tickets are full and one
    // for 06:00 the next day, each only if its user setting is on.
    fun setLocalNotification(){
        // チケットローカル通知のセット
        if(ControllerUserStatus(this).getInstance().loadUserSetting().doNotificateFullTicket){
            val ticketContent = ControllerTicket(this).getInstance().loadTicketNum()
            ControllerTicket(this).getInstance().saveTicketContent()
            // Nothing is scheduled when tickets are already at the maximum.
            if(ticketContent.ticketNum != ChineseContract.remoteConfigSettings.perapera_chinese_ticket_max_count){
                val intentTicket = Intent(this, NotificationReceiver::class.java)
                intentTicket.action = "jp.co.pelnevik.kingofchinese.FULLTICKET"
                // Both alarms use request code 0, but they carry different actions, so their
                // PendingIntents are distinct and neither replaces the other.
                val pending = PendingIntent.getBroadcast(this, 0, intentTicket, PendingIntent.FLAG_ONE_SHOT)
                val calender= Calendar.getInstance()
                calender.timeInMillis = System.currentTimeMillis()
                // Seconds until the tickets are full: restSecond until the next ticket, plus one
                // recovery interval for each further ticket. For example, a maximum of 5, 2
                // tickets, restSecond 120 and an interval of 1800 give 120 + 2 × 1800 = 3720
                // seconds.
                val timeToAlarm = ticketContent.restSecond + (ChineseContract.remoteConfigSettings.perapera_chinese_ticket_max_count - ticketContent.ticketNum - 1) * ChineseContract.remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval  // 単位：秒
                calender.add(Calendar.SECOND, timeToAlarm.toInt())
                val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // AlarmManager.RTC fires on wall-clock time without waking the device.
                am.setExact(AlarmManager.RTC, calender.timeInMillis, pending)
            }
        }
        // ログイン誘導ローカル通知のセット
        if(ControllerUserStatus(this).getInstance().loadUserSetting().doNotificateDaily){
            val intentLogin = Intent(this, NotificationReceiver::class.java)
            intentLogin.action = "jp.co.pelnevik.kingofchinese.DAILY"
            val pending = PendingIntent.getBroadcast(this, 0, intentLogin, PendingIntent.FLAG_ONE_SHOT)
            val calender= Calendar.getInstance()
            calender.timeInMillis = System.currentTimeMillis()
            // Moves one day ahead, then sets 06:00:00 on that date in local time.
            calender.add(Calendar.DATE, 1)
            calender.set(calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH), 6, 0, 0)
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExact(AlarmManager.RTC, calender.timeInMillis, pending)
        }
    }
    // Rebuilds PendingIntents that match those of setLocalNotification (same receiver, action and
    // request code 0) so AlarmManager.cancel removes both alarms.
    fun cancelLocalNotification(){
        val intent = Intent(this, NotificationReceiver::class.java)
        intent.action = "jp.co.pelnevik.kingofchinese.FULLTICKET"
        val notificationID = 0
        val pending = PendingIntent.getBroadcast(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending)
        // 連続ログイン忘れ防止ローカル通知もキャンセル
        intent.action = "jp.co.pelnevik.kingofchinese.DAILY"
        am.cancel(PendingIntent.getBroadcast(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT))
    }
    // For non-buyers it may show one of dialogs 5, 6 or 7, picked uniformly at random.
    fun popUpDialog(){
        // 広告消去課金の未実行者の場合、ランダムでポップアップ表示
        if(ControllerBilling(this).getInstance().isPurchased){
            return
        }
        // A dialog appears only when (challengeQuizNum + 1) × a uniform value in [0, 1) is at most
        // 0.05. That is a 5% chance with no quizzes played and a 1% chance after 4, since 5 × r ≤
        // 0.05 needs r ≤ 0.01.
        if((challengeQuizNum + 1f) * Random.nextFloat() > 0.05f){
            return
        }
        val dialogList = mutableListOf(5, 6, 7)
        val selectedDialog = dialogList[Random.nextInt(dialogList.size)]
        myDialog = DialogFragment(selectedDialog)
        myDialog.show(supportFragmentManager, "random_dialog")
    }

    /**************************************************************************************/
    // ○BACK KEYの処理
    /**************************************************************************************/
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // BACK and HOME are consumed on every screen; other keys go to the default handling.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME ->{
                when(tagMainCurrent){
                    // 戻れない場所（戻り処理ダイアログ）
                    "tag_main_status",
                    "tag_main_tradit",
                    "tag_main_checkmode",
                    "tag_main_setting" -> {
                        // On the top-level screens, dialog 11 is shown instead of leaving the
                        // activity.
                        myDialog = DialogFragment(11)
                        myDialog.show(supportFragmentManager, "do_back_home_dialog")
                        return true
                    }
                    // 戻れる場所
                    "tag_main_simple" -> {
                        // On the simple series list this returns to the status screen through
                        // onClickedSimple.
                        onClickedSimple(main_simple)
                        return true
                    }
                    "tag_main_tradit_stages" ->{
                        // Both stage screens go back to their own series list.
                        onBackToSeries(main_back)
                        return true
                    }
                    "tag_main_simple_stages" ->{
                        onBackToSeries(main_back)
                        return true
                    }
                    else ->{
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    /**************************************************************************************/
    // ○各種リスナーの実装
    /**************************************************************************************/
    // シェアリスナーの実装
    override fun onShare(shareTag: Int) {
        // Tag 1 shares text to Twitter or any text app, 2 shares a link through Facebook, and 3
        // sends an image to Instagram. Tags 1 and 3 return through onActivityResult with request
        // codes 1 and 3.
        when(shareTag){
            1 -> {
                val message = Uri.encode("[PR] #会話 のフレーズで #中国語 を覚える #中国語の王様 アプリ、おすすめだよ！\n\nhttps://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese")
                try{
                    val intentTwitter = Intent(Intent.ACTION_VIEW)
                    intentTwitter.data = Uri.parse("twitter://post?message=$message")
                    startActivityForResult(intentTwitter, 1)
                }catch (e: ActivityNotFoundException){
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, message)
                    }
                    // Uses the same request code 1, so a RESULT_OK from any chosen app earns the
                    // share reward in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "どのアプリでシェアしますか？"), 1)
                }
            }
            2 -> {
                val shareFacebookDialog = ShareDialog(this)
                // Facebook results arrive through callbackManager; only onSuccess grants the
                // reward ticket, and cancel or error grant nothing.
                shareFacebookDialog.registerCallback(callbackManager,object: FacebookCallback<Sharer.Result>{
                    override fun onSuccess(result: Sharer.Result?) {
                        ControllerTicket(this@MainActivity).getInstance().shareRewardTicket()
                    }
                    override fun onCancel() {
                    }
                    override fun onError(error: FacebookException?) {
                    }
                })
                // If the Facebook dialog cannot show link content, a toast is shown and no reward
                // is possible.
                if(ShareDialog.canShow(ShareLinkContent::class.java)){
                    val shareLinkContent = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.pelnevik.kingofchinese"))
                        .build()
                    shareFacebookDialog.show(shareLinkContent)
                }else{
                    Toast.makeText(this, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                try{
                    // The bundled asset is decoded, copied to a mutable ARGB_8888 bitmap and
                    // written as PNG into app-private storage, so FileProvider can share it.
                    val bitmapImage = resources.assets.open("images/instagram_share_image.png").use { BitmapFactory.decodeStream(it) }
                    val stream = openFileOutput("instagram_share_image.png", Context.MODE_PRIVATE)
                    val bitmapImage2 = bitmapImage.copy(Bitmap.Config.ARGB_8888, true)
                    bitmapImage2.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val intentInstagram = Intent(Intent.ACTION_SEND)
                    val file = File("$filesDir/instagram_share_image.png")
                    // The authority string must match the FileProvider declared for this package,
                    // or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(this, "jp.co.pelnevik.kingofchinese.fileprovider", file)
                    // Instagram is targeted by package name; if it is missing,
                    // ActivityNotFoundException is caught below.
                    intentInstagram.setType("image/*").setPackage("com.instagram.android").putExtra(Intent.EXTRA_STREAM, uri)
                    startActivityForResult(Intent.createChooser(intentInstagram, "どのアプリでシェアしますか？"), 3)
                    // The PNG is already written, so the bitmap can be freed after the activity is
                    // started.
                    bitmapImage2.recycle()
                    stream.close()
                }catch(e: IOException){
                    Toast.makeText(this, "シェアするための画像が読み込めませんでした。しばらくしてから再度お試しください。", Toast.LENGTH_SHORT).show()
                }catch(e: ActivityNotFoundException){
                    Toast.makeText(this, "移動しようとしているページを開くためのアプリが見つかりません。", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // シリーズ選択リスナーの実装（ステージデータのロード完了を待ってステージ画面へ遷移）
    override fun onSeriesSelected(selectedSeries: String) {
        // Runs in two phases. The first call (loadingCount 0) clears the script's stage map,
        // requests stages for the series and polls every 100 ms. Later calls wait until the map is
        // non-empty, then show the stages fragment.
        this.selectedSeries = selectedSeries
        if(loadingCount > 0){
            // A series starting with '2' waits on stagesSetSimple and one starting with '1' on
            // stagesSetTradit; any other digit passes at once.
            if((selectedSeries[0] == '2' && ChineseContract.stagesSetSimple.size == 0) or (selectedSeries[0] == '1' && ChineseContract.stagesSetTradit.size == 0)){
                runnable = Runnable { onSeriesSelected(selectedSeries) }
                handler.postDelayed(runnable, 100L)
                // Polling has no limit; only onDestroy stops it.
                loadingCount++
                return
            }
            // Reset so the next series selection starts from the request phase again.
            loadingCount = 0
            when(selectedSeries[0]){
                '1' ->{
                    val f: MainTraditStagesFragment = supportFragmentManager.findFragmentByTag("tag_main_tradit_stages") as MainTraditStagesFragment
                    f.resetStageCards()
                    onLoadingCards()
                    ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_tradit_stages")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                    (supportFragmentManager.findFragmentByTag("tag_main_tradit_stages") as MainTraditStagesFragment)
                        .setStagesFragment(progress_paging, selectedSeries, stageCorrectData, stageClearedData, this)
                    tagMainCurrent = "tag_main_tradit_stages"
                }
                '2' ->{
                    val f: MainSimpleStagesFragment = supportFragmentManager.findFragmentByTag("tag_main_simple_stages") as MainSimpleStagesFragment
                    f.resetStageCards()
                    onLoadingCards()
                    ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
                    supportFragmentManager.beginTransaction()
                        .show(supportFragmentManager.findFragmentByTag("tag_main_simple_stages")!!)
                        .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                        .commitAllowingStateLoss()
                    (supportFragmentManager.findFragmentByTag("tag_main_simple_stages") as MainSimpleStagesFragment)
                        .setStagesFragment(progress_paging, selectedSeries, stageCorrectData, stageClearedData, this)
                    tagMainCurrent = "tag_main_simple_stages"
                }
            }
            // Refreshes the title to the selected series' name.
            setMainToolbar()
        }else{
            // The old map is emptied first, so the size check above cannot pass on stages of the
            // previous series.
            when(selectedSeries[0]){
                '1' ->{ ChineseContract.stagesSetTradit = mutableMapOf() }
                '2' ->{ ChineseContract.stagesSetSimple = mutableMapOf() }
            }
            ChineseContract.getStagesData(selectedSeries)
            runnable = Runnable { onSeriesSelected(selectedSeries) }
            handler.postDelayed(runnable, 100L)
            loadingCount++
        }
    }
    // Spends one ticket and opens the stage quiz. Without a ticket it offers, in order, the share
    // dialog 19, the review dialog 18 or the shortage dialog 20.
    override fun onStageSelected(selectedStage: String) {
        ControllerTicket(this).getInstance().loadTicketNum()
        // useTicket is called after loadTicketNum, so it works on the current ticket count.
        if(ControllerTicket(this).getInstance().useTicket()){
            // Counted plays make popUpDialog less likely to show.
            challengeQuizNum++
            onLoadingCards()
            ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            val intent = Intent(this, QuizActivity::class.java)
            intent.putExtra("extra_quiz", selectedStage)
            intent.putExtra("extra_checkmode", false)
            startActivity(intent)
        }else if(!ControllerTicket(this).getInstance().getCanSharedDialog() && ControllerUserStatus(this).getInstance().loadDialog()[2] && ControllerUserStatus(this).getInstance().loadDialog()[0]){
            sharedOrReviewed = true
            // The stage is remembered so onActivityResult can start it after the share.
            selectedStageBeforeShareOrReview = selectedStage
            isCheckmodeBeforeShareOrReview = false
            ControllerUserStatus(this).getInstance().saveDialog(0)
            myDialog = DialogFragment(19)
            myDialog.show(supportFragmentManager, "please_share_dialog")
        }else if(!ControllerTicket(this).getInstance().getCanReviewDialog() && ControllerUserStatus(this).getInstance().loadDialog()[2] && ControllerUserStatus(this).getInstance().loadDialog()[1]){
            sharedOrReviewed = true
            selectedStageBeforeShareOrReview = selectedStage
            isCheckmodeBeforeShareOrReview = false
            ControllerUserStatus(this).getInstance().saveDialog(1)
            myDialog = DialogFragment(18)
            myDialog.show(supportFragmentManager, "please_review_dialog")
        }else{
            // Remembered under separate fields for the reward-ad path, not the share or review
            // path.
            selectedStageBeforeRewardAd = selectedStage
            isCheckmodeBeforeRewardAd = false
            myDialog = DialogFragment(20)
            myDialog.show(supportFragmentManager, "lacking_ticket_dialog")
        }
        // Ticket changes are saved in every branch, including when no ticket was spent.
        ControllerTicket(this).getInstance().saveTicketContent()
    }
    // カードセットフラグメントのリスナー
    override fun onLoadingCards(){
        // Called before every screen switch: it shows the loading mask and disables the back and
        // tab buttons so no second switch starts while cards load.
        mask_loading.visibility = View.VISIBLE
        main_back.isEnabled = false
        main_simple.isEnabled = false
        main_tradit.isEnabled = false
        main_checkmode.isEnabled = false
        main_setting.isEnabled = false
    }
    // The exact reverse of onLoadingCards; no method in this class calls it, so it is reached
    // through the ListenerMain.MyListener interface.
    override fun onLoadedCards(){
        mask_loading.visibility = View.GONE
        main_back.isEnabled = true
        main_simple.isEnabled = true
        main_tradit.isEnabled = true
        main_checkmode.isEnabled = true
        main_setting.isEnabled = true
    }
    // チェックモードのリスナー
    override fun onSelectedModeCheck(modeCheck: Int) {
        // The chosen series is kept for onSelectedPlayModeCheck before the mode dialog 24 opens.
        this.modeCheck = modeCheck
        myDialog = DialogFragment(24)
        myDialog.show(supportFragmentManager, "select_mode_check_dialog")
    }
    override fun onSelectedPlayMode() {
        // Buyers start at once. Others see confirm dialog 26 if regular plus additional tickets
        // exceed 0, otherwise shortage dialog 27.
        val ticketContent = ControllerTicket(this).getInstance().loadTicketNum()
        if(ControllerBilling(this).getInstance().isPurchased){
            onSelectedPlayModeCheck()
        }else{
            if(ticketContent.ticketNum + ticketContent.ticketAddtionalNum > 0){
                myDialog = DialogFragment(26)
                myDialog.show(supportFragmentManager, "mode_check_dialog")
            }else{
                isCheckmodeBeforeRewardAd = true
                // The chosen mode is copied so the reward-ad path can start the same check-mode
                // series later.
                modeCheckBeforeRewardAd = this.modeCheck
                myDialog = DialogFragment(27)
                myDialog.show(supportFragmentManager, "mode_check_lacking_dialog")
            }
        }
    }
    override fun onSelectedPlayModeCheck() {
        ControllerTicket(this).getInstance().loadTicketNum()
        // If useTicket fails, no quiz starts and only the ticket state is saved.
        if(ControllerTicket(this).getInstance().useTicket()){
            challengeQuizNum++
            val intent = Intent(this, QuizActivity::class.java)
            intent.putExtra("extra_quiz", "3000")
            intent.putExtra("extra_checkmode", true)
            intent.putExtra("extra_checkmode_series", modeCheck)
            startActivity(intent)
        }
        ControllerTicket(this).getInstance().saveTicketContent()
    }
    // 設定フラグメントのリスナー
    override fun onChangedUserSetting(userSetting: ChineseContract.UserSetting){
        // Persists the new setting and applies volume and sound-effect switches right away.
        ControllerUserStatus(this).getInstance().saveUserSetting(userSetting)
        setSoundVolume(userSetting.volume)
        setDoPlaySE(userSetting.doPlaySE)
    }
    // 設定フラグメントのリスナー
    override fun onChangedSound(rate: Float, volume: Float){
        // TTS is created in onCreate, but preview is skipped if the lateinit property is not yet
        // set.
        if(!this::tts.isInitialized) return
        if(tts.isSpeaking) tts.stop()
        tts.setSpeechRate(rate)// 読み上げ速度の設定
        val params = Bundle()// 音量の設定
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
        // QUEUE_FLUSH drops any pending speech, so only the newest preview plays.
        tts.speak("谢谢你的下载", TextToSpeech.QUEUE_FLUSH, params, "pronunciation")
    }
    // チケットコントロールのリスナー
    override fun onChangeTicketContent(ticketContent: ControllerTicket.TicketContent){
        // Buyers see "∞" with no timer.
        if(ControllerBilling(this).getInstance().isPurchased){
            main_ticket_num.text = "∞"
            main_ticket_resttime.text = ""
        }else{
            // Additional tickets are shown after a plus sign only when positive, for example "3 +
            // 2".
            main_ticket_num.text = "${ticketContent.ticketNum}${if(ticketContent.ticketAddtionalNum > 0) " + " + ticketContent.ticketAddtionalNum else ""}"
            // At the maximum the timer reads "(M A X)"; otherwise restSecond becomes zero-padded
            // minutes and seconds, so 125 gives "02 : 05".
            main_ticket_resttime.text = if(ticketContent.ticketNum == ChineseContract.remoteConfigSettings.perapera_chinese_ticket_max_count) "(M A X)"
            else "${String.format("%02d", ticketContent.restSecond / 60)} : ${String.format("%02d", ticketContent.restSecond % 60)}"
        }
    }
    // 課金のリスナー
    override fun onDeterminedPurchased(){
        // Once a purchase is confirmed, the ad on the current fragment is removed through
        // ListenerAdFragment.
        if(ControllerBilling(this).getInstance().isPurchased){
            ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerAdFragment.MyFragmentListener).removeAd(this)
        }
    }

    /**************************************************************************************/
    // ○各種アクションの実装
    /**************************************************************************************/
    fun onBackToSeries(view: View){
        // From a stage screen it reloads counts and cleared flags and shows the matching series
        // list, so the list reflects quizzes just finished. From the simple list it defers to
        // onClickedSimple.
        when(tagMainCurrent){
            "tag_main_tradit_stages" -> {
                loadQuizCorrectData()
                loadStageClearedData()
                onLoadingCards()
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
                supportFragmentManager.beginTransaction()
                    .show(supportFragmentManager.findFragmentByTag("tag_main_tradit")!!)
                    .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                    .commitAllowingStateLoss()
                (supportFragmentManager.findFragmentByTag("tag_main_tradit") as MainTraditSeriesFragment)
                    .setSeriesFragment(progress_paging, stageCorrectData, stageClearedData, this)
                tagMainCurrent = "tag_main_tradit"
                setMainToolbar()
            }
            "tag_main_simple_stages" -> {
                loadQuizCorrectData()
                loadStageClearedData()
                onLoadingCards()
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
                supportFragmentManager.beginTransaction()
                    .show(supportFragmentManager.findFragmentByTag("tag_main_simple")!!)
                    .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                    .commitAllowingStateLoss()
                (supportFragmentManager.findFragmentByTag("tag_main_simple") as MainSimpleSeriesFragment)
                    .setSeriesFragment(progress_paging, stageCorrectData, stageClearedData, this)
                tagMainCurrent = "tag_main_simple"
                setMainToolbar()
            }
            "tag_main_simple" -> {
                onClickedSimple(main_simple)
            }
        }
    }
    // Opens the simple series list from the status screen, waiting every 250 ms until series
    // "2001" is in seriesSet.
    override fun onClickedStatus(){
        // 画像の変更
        isNeededSimple = true
        changeImageToolbar(1)
        // ステータスの画面用にシリーズ情報をロード
        if(ChineseContract.seriesSet["2001"] == null){
            onLoadingCards()
            runnable = Runnable { onClickedStatus() }
            handler.postDelayed(runnable, 250L)
            return
        }
        loadQuizCorrectData()
        loadStageClearedData()
        onLoadingCards()
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        // The ad freeze above covers only the four list screens, since status, check mode and
        // settings are not cast.
        supportFragmentManager.beginTransaction()
            .show(supportFragmentManager.findFragmentByTag("tag_main_simple")!!)
            .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
            .commitAllowingStateLoss()
        (supportFragmentManager.findFragmentByTag("tag_main_simple") as MainSimpleSeriesFragment)
            .setSeriesFragment(progress_paging, stageCorrectData, stageClearedData, this)
        tagMainCurrent = "tag_main_simple"
        setMainToolbar()
        // 課金を行っていないプレーヤーにランダムでダイアログを表示
        popUpDialog()
    }
    // Toggles the simple tab between the status screen and the simple series list. From status it
    // stays put and clears isNeededSimple; from the simple screens it returns to status; from
    // other tabs isNeededSimple decides which of the two opens.
    fun onClickedSimple(view: View){
        // 画像の変更
        changeImageToolbar(1)
        // 全ステージのロード
        loadQuizCorrectData()
        loadStageClearedData()

        // This return comes after the reload but before onLoadingCards, so the mask is not shown
        // here.
        if(tagMainCurrent == "tag_main_status"){
            isNeededSimple = false
            return
        }
        onLoadingCards()
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        if(tagMainCurrent != "tag_main_simple" && tagMainCurrent != "tag_main_simple_stages"){
            if(isNeededSimple){
                changeImageToolbar(1)
                // Opening the series list waits every 250 ms, as in onClickedStatus, until series
                // "2001" has loaded.
                if(ChineseContract.seriesSet["2001"] == null){
                    onLoadingCards()
                    runnable = Runnable { onClickedSimple(view) }
                    handler.postDelayed(runnable, 250L)
                    return
                }
                supportFragmentManager.beginTransaction()
                    .show(supportFragmentManager.findFragmentByTag("tag_main_simple")!!)
                    .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                    .commitAllowingStateLoss()
                (supportFragmentManager.findFragmentByTag("tag_main_simple") as MainSimpleSeriesFragment)
                    .setSeriesFragment(progress_paging, stageCorrectData, stageClearedData, this)
                tagMainCurrent = "tag_main_simple"
            }else{
                supportFragmentManager.beginTransaction()
                    .show(supportFragmentManager.findFragmentByTag("tag_main_status")!!)
                    .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                    .commitAllowingStateLoss()
                (supportFragmentManager.findFragmentByTag("tag_main_status") as MainStatusFragment).setStatusFragment(allNums, correctNums, this)
                tagMainCurrent = "tag_main_status"
            }
        }else{
            // Leaving the simple screens clears the flag, so the next tap from another tab goes to
            // status.
            isNeededSimple = false
            supportFragmentManager.beginTransaction()
                .show(supportFragmentManager.findFragmentByTag("tag_main_status")!!)
                .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
                .commitAllowingStateLoss()
            (supportFragmentManager.findFragmentByTag("tag_main_status") as MainStatusFragment).setStatusFragment(allNums, correctNums, this)
            tagMainCurrent = "tag_main_status"
        }
        setMainToolbar()
        // 課金を行っていないプレーヤーにランダムでダイアログを表示
        popUpDialog()
    }
    // Waits every 250 ms until series "1001" is in seriesSet, then highlights the tradit tab and
    // shows its series list.
    fun onClickedTradit(view: View){
        // シリーズ情報のロード待ち
        if(ChineseContract.seriesSet["1001"] == null){
            onLoadingCards()
            runnable = Runnable { onClickedTradit(view) }
            handler.postDelayed(runnable, 250L)
            return
        }
        // 画像の変更
        changeImageToolbar(0)
        // 全ステージのロード
        loadQuizCorrectData()
        loadStageClearedData()
        // Tapping the active tab only refreshes the data and does not switch or show the mask.
        if(tagMainCurrent == "tag_main_tradit"){
            return
        }
        onLoadingCards()
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        // 遷移処理
        supportFragmentManager.beginTransaction()
            .show(supportFragmentManager.findFragmentByTag("tag_main_tradit")!!)
            .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
            .commitAllowingStateLoss()
        (supportFragmentManager.findFragmentByTag("tag_main_tradit") as MainTraditSeriesFragment)
            .setSeriesFragment(progress_paging, stageCorrectData, stageClearedData, this)
        tagMainCurrent = "tag_main_tradit"
        setMainToolbar()
        // 課金を行っていないプレーヤーにランダムでダイアログを表示
        popUpDialog()
    }
    // Shows the check-mode screen, resets it and passes the checkNumCheckmode result; tapping it
    // again while active does nothing past the highlight.
    fun onClickedCheckmode(view: View){
        // 画像の変更
        changeImageToolbar(2)
        if(tagMainCurrent == "tag_main_checkmode"){
            return
        }
        onLoadingCards()
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        // 遷移処理
        supportFragmentManager.beginTransaction()
            .show(supportFragmentManager.findFragmentByTag("tag_main_checkmode")!!)
            .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
            .commitAllowingStateLoss()
        (supportFragmentManager.findFragmentByTag("tag_main_checkmode") as MainCheckmodeFragment).resetCheckmodeFragment()
        (supportFragmentManager.findFragmentByTag("tag_main_checkmode") as MainCheckmodeFragment)
            .setCheckmodeFragment(
                ControllerUserStatus(this).getInstance().checkNumCheckmode()
        )
        tagMainCurrent = "tag_main_checkmode"
        setMainToolbar()
        // 課金を行っていないプレーヤーにランダムでダイアログを表示
        popUpDialog()
    }
    // Shows the settings screen with a freshly loaded UserSetting; unlike the other tabs, it never
    // calls popUpDialog.
    fun onClickedSetting(view: View){
        // 画像の変更
        changeImageToolbar(3)
        if(tagMainCurrent == "tag_main_setting"){
            return
        }
        onLoadingCards()
        when(tagMainCurrent){
            "tag_main_simple", "tag_main_tradit", "tag_main_simple_stages", "tag_main_tradit_stages" -> {
                ((supportFragmentManager.findFragmentByTag(tagMainCurrent)) as ListenerMainNativeAdFragment.MyFragmentListener).onChangedFragment()
            }
        }
        // 遷移処理
        supportFragmentManager.beginTransaction()
            .show(supportFragmentManager.findFragmentByTag("tag_main_setting")!!)
            .hide(supportFragmentManager.findFragmentByTag(tagMainCurrent)!!)
            .commitAllowingStateLoss()
        // Reloaded each time so the fragment shows what onChangedUserSetting last saved.
        userSetting = ControllerUserStatus(this).getInstance().loadUserSetting()
        (supportFragmentManager.findFragmentByTag("tag_main_setting") as MainSettingFragment).setSettingFragment(userSetting, this)
        tagMainCurrent = "tag_main_setting"
        setMainToolbar()
    }
}
