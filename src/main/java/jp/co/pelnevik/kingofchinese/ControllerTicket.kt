/*
 * Keeps the quiz ticket balance in two pools. One is capped and refills one ticket per recovery
 * interval; the other holds uncapped bonus tickets. Both are persisted in SharedPreferences
 * together with a timestamp anchor. loadTicketNum rebuilds the balance from the saved string and
 * the time elapsed since the anchor, then starts a one-second Handler countdown that keeps
 * restSecond and the registered MyListener current. saveTicketContent writes the string and the
 * anchor back and stops that countdown. Ads, daily logins, sharing, reviews and perfect stages all
 * add tickets through the same load, modify and save sequence. useTicket spends tickets unless the
 * billing controller reports a subscription.
 */
package jp.co.pelnevik.kingofchinese

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import com.google.firebase.Timestamp
import java.util.Calendar
import jp.co.pelnevik.kingofchinese.ChineseContract.Companion.remoteConfigSettings
import jp.co.pelnevik.kingofchinese.ListenerMain.MyListener
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdVideo

val mistake_dialog_count = 3

class ControllerTicket(val givenContext: Context) {


    companion object {

        @SuppressLint("StaticFieldLeak")
        private var _instance: ControllerTicket? = null

        private var prefTicket: SharedPreferences? = null
        private var editorTicket: SharedPreferences.Editor? = null

        /**
         * Notified after every loadTicketNum and on each countdown tick. While it is null, the
         * updates still happen but nothing is told about them.
         */
        private var changeTicketContentListener: MyListener? = null

        /**
         * Assigned only in loadRewardedAd. getInstance must therefore have run before either
         * playRewardedAd method, or access throws UninitializedPropertyAccessException.
         */
        private lateinit var nendAdRewardedVideo: NendAdRewardedVideo

        /**
         * The no-argument Handler binds to the looper of the thread that first touches the
         * companion object, and every tick runs on that thread.
         */
        private val handler = Handler()
        /**
         * It is replaced on every tick, and removeCallbacks only cancels the instance currently
         * held here.
         */
        private var runnable = Runnable { } // インクリメント＆遅延起動用Runnableオブジェクト

        /**
         * All zeros until loadTicketNum runs. useTicket and every reward method read and replace
         * this one shared value.
         */
        private var ticketContent = TicketContent(0, 0, 0)

        private const val REWARDED_SPOT_ID = 0
        private const val REWARDED_API_KEY = "YOUR_NEND_API_KEY"
    }

    private val prefNameTicket = "PREF_TICKET"
    /**
     * tag_timestamp holds the recovery anchor in milliseconds and tag_ticket the three-field
     * ticket string. tag_login_first holds the first-launch time and tag_login the streak string.
     * tag_review and tag_share are once-only flags.
     */
    private val tag_timestamp = "tag_timestamp"
    private val tag_ticket = "tag_ticket"
    private val tag_login_first = "tag_login_first"
    private val tag_login = "tag_login"
    private val tag_review = "tag_review"
    private val tag_share = "tag_share"

    /**
     * ticketNum is the time-recovered pool that loadTicketNum caps at the maximum.
     * ticketAddtionalNum holds bonus tickets with no cap. restSecond counts the seconds left until
     * the next recovery.
     */
    data class TicketContent(val ticketNum: Int, val ticketAddtionalNum: Int, val restSecond: Long)

    /**
     * The first instance that calls this is stored and returned from then on. Later callers get
     * that instance, with the first caller's context, which is also the context the ads use.
     * Preferences, listener, timer and ticketContent live in the companion object, so every
     * instance shares them.
     */
    fun getInstance(): ControllerTicket {
        if (_instance == null) {
            _instance = this
            prefTicket = givenContext.getSharedPreferences(prefNameTicket, Context.MODE_PRIVATE)
            editorTicket = prefTicket?.edit()

            // The first ad load starts here, once per process.
            loadRewardedAd()
        }
        return _instance!!
    }

    /**
     * チケットの取得数・最終使用時からの遅延による回復チケット数・次回回復までの秒数を取得する
     */
    fun loadTicketNum(): TicketContent {
        // Stored as "ticketNum##ticketAddtionalNum##restSecond". With no entry yet, the
        // first-launch count is used with zero extra tickets and zero seconds. The third field is
        // read but replaced below by a value derived from the saved timestamp.
        val splitValue =
            (prefTicket?.getString(
                tag_ticket,
                "${remoteConfigSettings.perapera_chinese_first_launch_up_ticket_count}##0##0"
            )
                ?: "${remoteConfigSettings.perapera_chinese_first_launch_up_ticket_count}##0##0").split("##")

        ticketContent = TicketContent(
            splitValue[0].toInt(),
            splitValue[1].toInt(),
            splitValue[2].toLong()
        )

        // With no saved anchor the default is now, so a first load recovers nothing.
        val oldTimeStamp =
            prefTicket?.getLong(tag_timestamp, Timestamp.now().toDate().time)
                ?: Timestamp.now().toDate().time
        val nowTimeStamp = Timestamp.now().toDate().time

        // Example with an interval of 300 and a maximum of 5: a stored 2 tickets and 1000 s
        // elapsed gives 1000/300 = 3 recovered, so 5 tickets. restSecond is 299 - (1000 % 300) =
        // 199.
        val timeDifference = (nowTimeStamp - oldTimeStamp) / 1000 // 単位は秒

        // 差分時間をもとに算出した時間を加算する
        // 最大数過ぎていたら丸める
        ticketContent =
            TicketContent(
                ticketContent.ticketNum + if ((timeDifference / remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval) < remoteConfigSettings.perapera_chinese_ticket_max_count) {
                    (timeDifference / remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval).toInt()
                } else {
                    // Only the recovered amount is capped here, so a stored 3 plus a capped 5
                    // gives 8. The check below then reduces that to the maximum.
                    remoteConfigSettings.perapera_chinese_ticket_max_count
                },
                ticketContent.ticketAddtionalNum,
                (remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval - 1) - (timeDifference % remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval)
            )

        // 最大数よりも大きい場合は最大数に直す
        if (ticketContent.ticketNum > remoteConfigSettings.perapera_chinese_ticket_max_count) {
            // restSecond is 0 at the maximum, so no countdown is shown and the timer is not
            // started.
            ticketContent =
                TicketContent(
                    remoteConfigSettings.perapera_chinese_ticket_max_count,
                    ticketContent.ticketAddtionalNum,
                    0
                )
        } else { // 最大数でない場合は動かす. 最大値であれば、セーブのみ
            // The first tick runs immediately, so every load also advances the countdown by one
            // second, or adds a ticket if restSecond is 0.
            incrementTicketByTime()
        }

        // 最新値として更新
        editorTicket?.putLong(
            tag_timestamp,
            Timestamp.now().toDate().time - ((remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval - 1) - ticketContent.restSecond) * 1000
        )
        // The anchor written just above is now minus the part of the current interval that has
        // already passed. With an interval of 300 and restSecond 199, that is now minus 100 s, so
        // a load 50 s later computes 150 s elapsed and restSecond 149.
        editorTicket?.apply()
        changeTicketContentListener?.onChangeTicketContent(ticketContent)
        // Below the maximum only the anchor is written; the ticket string is written only by
        // saveTicketContent. Callers therefore follow this with saveTicketContent, as the reward
        // methods do, to keep the recovered count.
        return ticketContent
    }

    /**
     * チケットを実際に使用する
     * 基本ロジックとしては loadTicketNum() が実行された時点で利用可能チケット数が更新されているため、
     * 次に使用可能なチケットが0未達かどうか、までをチェック (イマイチわからんが、、)
     * @return Boolean ...true: 利用可能 / false: 利用不可
     */
    fun useTicket(): Boolean {

        // A subscriber always gets true and nothing is deducted. The call also creates the billing
        // singleton if none exists yet.
        if (ControllerBilling(givenContext).getInstance().isPurchased) return true
        if (ticketContent.ticketNum <= 0 && ticketContent.ticketAddtionalNum <= 0) return false

        // Extra tickets are spent before time-recovered ones.
        if (ticketContent.ticketAddtionalNum > 0) {
            ticketContent = TicketContent(
                ticketContent.ticketNum,
                ticketContent.ticketAddtionalNum - 1,
                ticketContent.restSecond
            )
            return true
        }

        // At the maximum the countdown was stopped with restSecond 0. Using one ticket restarts it
        // at a full interval.
        ticketContent = if (ticketContent.ticketNum == remoteConfigSettings.perapera_chinese_ticket_max_count) {
            TicketContent(
                ticketContent.ticketNum - 1,
                ticketContent.ticketAddtionalNum,
                remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval - 1
            )
        } else {
            TicketContent(
                ticketContent.ticketNum - 1,
                ticketContent.ticketAddtionalNum,
                ticketContent.restSecond
            )
        }

        // Nothing is written here. The deduction lasts only until saveTicketContent, and a
        // loadTicketNum before that reads the older saved string back.
        return true
    }

    /**
     * チケット数を保存する
     */
    fun saveTicketContent() {
        editorTicket?.putString(
            tag_ticket,
            "${ticketContent.ticketNum}##${ticketContent.ticketAddtionalNum}##${ticketContent.restSecond}"
        )
        // Same anchoring as in loadTicketNum. Whatever is saved here is the base for the next
        // offline recovery, so it has to follow the in-memory restSecond.
        editorTicket?.putLong(
            tag_timestamp,
            Timestamp.now().toDate().time - ((remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval - 1) - ticketContent.restSecond) * 1000
        )
        editorTicket?.apply()

        // Saving also halts the countdown, so restSecond stays frozen until the next loadTicketNum
        // restarts it.
        handler.removeCallbacks(runnable)
    }

    /**
     * Runs once a second through the handler. restSecond counts down from interval-1 to 0, and the
     * next tick adds one ticket, so each ticket takes interval ticks. At the maximum it saves, and
     * saveTicketContent removes the pending callback, which stops the chain.
     */
    private fun incrementTicketByTime() {

        // Removes any pending tick first so repeated loadTicketNum calls never leave two chains
        // counting at double speed.
        handler.removeCallbacks(runnable)

        if (ticketContent.ticketNum >= remoteConfigSettings.perapera_chinese_ticket_max_count) {
            saveTicketContent()
        } else {
            if (ticketContent.restSecond <= 0) {
                // Example: with restSecond 0 and 3 tickets, this becomes 4 tickets and the
                // countdown restarts at interval - 1.
                ticketContent =
                    TicketContent(
                        ticketContent.ticketNum + 1,
                        ticketContent.ticketAddtionalNum,
                        remoteConfigSettings.perapera_chinese_ticket_recovery_time_interval - 1
                    )
                runnable = object : Runnable {
                    override fun run() {
                        incrementTicketByTime()
                    }
                }
            } else {
                ticketContent =
                    TicketContent(
                        ticketContent.ticketNum,
                        ticketContent.ticketAddtionalNum,
                        ticketContent.restSecond - 1
                    )
                runnable = object : Runnable {
                    override fun run() {
                        incrementTicketByTime()
                    }
                }
            }
            // The listener hears about every tick, on the Handler's thread.
            changeTicketContentListener?.onChangeTicketContent(ticketContent)
            handler.postDelayed(runnable, 1000)
        }
    }

    /**
     * Registers the context only if it implements MyListener. Otherwise any earlier listener stays
     * registered.
     */
    fun setListener(setContext: Context) {
        if (setContext is MyListener) {
            changeTicketContentListener = setContext
        }
    }

    /**
     * The countdown keeps running after this; it just reports to nobody.
     */
    fun removeListener() {
        changeTicketContentListener = null
    }

    /**
     * Each call replaces the ad object, which discards any listener set on the previous one.
     */
    fun loadRewardedAd() {
        nendAdRewardedVideo =
            NendAdRewardedVideo(
                givenContext,
                REWARDED_SPOT_ID,
                REWARDED_API_KEY
            )
        nendAdRewardedVideo.loadAd()
    }

    fun playRewardedAd(dialog: Dialog) {

        // If no ad is loaded, a listener is installed that calls this method again once loading
        // finishes.
        if (nendAdRewardedVideo.isLoaded()) {
            // The cast throws ClassCastException unless the first caller's context is an Activity.
            nendAdRewardedVideo.showAd((givenContext as Activity))

            // The listener is set after showAd. onCompleted grants the reward, and onClosed spends
            // a ticket, saves, and opens the quiz.
            nendAdRewardedVideo.setAdListener(object : NendAdRewardedListener {
                override fun onLoaded(p0: NendAdVideo?) {

                }

                override fun onStarted(p0: NendAdVideo?) {

                }

                override fun onStopped(p0: NendAdVideo?) {

                }

                // Only a completed view grants the reward. The dialog then closes, and a new ad
                // object starts loading for the next request.
                override fun onCompleted(p0: NendAdVideo?) {
                    rewardTicket()
                    dialog.dismiss()
                    loadRewardedAd()
                }

                override fun onClosed(p0: NendAdVideo?) {
                    // The content is reloaded so that the ticket used here comes from the state
                    // saved in rewardTicket.
                    loadTicketNum()
                    useTicket()
                    saveTicketContent()

                    // The check-mode branch passes a fixed quiz id and the series from
                    // modeCheckBeforeRewardAd. The other branch passes
                    // selectedStageBeforeRewardAd.
                    if (isCheckmodeBeforeRewardAd) {
                        (Intent(
                            givenContext,
                            QuizActivity::class.java
                        ).apply {
                            putExtra("extra_quiz", "3000")
                            putExtra("extra_checkmode", true)
                            putExtra("extra_checkmode_series", modeCheckBeforeRewardAd)
                        }).also {
                            givenContext.startActivity(it)
                        }
                    } else {
                        (Intent(
                            givenContext,
                            QuizActivity::class.java
                        ).apply {
                            putExtra("extra_quiz", selectedStageBeforeRewardAd)
                            putExtra("extra_checkmode", false)
                        }).also {
                            givenContext.startActivity(it)
                        }
                    }

                }

                override fun onFailedToPlay(p0: NendAdVideo?) {
                }

                override fun onAdClicked(p0: NendAdVideo?) {

                }

                override fun onInformationClicked(p0: NendAdVideo?) {

                }

                override fun onFailedToLoad(p0: NendAdVideo?, p1: Int) {

                }

                override fun onRewarded(p0: NendAdVideo?, p1: NendAdRewardItem?) {

                }

                override fun onShown(p0: NendAdVideo?) {

                }
            })
        } else { // 広告が読み込まれていない時

            nendAdRewardedVideo.setAdListener(object : NendAdRewardedListener { // ショート読み込み完了次第playRewardedAdを再呼び出し
                override fun onLoaded(p0: NendAdVideo?) {
                    playRewardedAd(dialog)
                }

                override fun onStarted(p0: NendAdVideo?) {

                }

                override fun onStopped(p0: NendAdVideo?) {

                }

                override fun onCompleted(p0: NendAdVideo?) {
                    rewardTicket()
                    dialog.dismiss()
                }

                override fun onClosed(p0: NendAdVideo?) {
                }

                override fun onFailedToPlay(p0: NendAdVideo?) {
                }

                override fun onAdClicked(p0: NendAdVideo?) {

                }

                override fun onInformationClicked(p0: NendAdVideo?) {

                }

                override fun onFailedToLoad(p0: NendAdVideo?, p1: Int) {

                }

                override fun onRewarded(p0: NendAdVideo?, p1: NendAdRewardItem?) {

                }

                override fun onShown(p0: NendAdVideo?) {

                }
            })
        }

    }

    /**
     * Follows the same load, show and retry flow as playRewardedAd. On close, however, it resets
     * the pronunciation count through ControllerUserStatus instead of spending a ticket and
     * opening a quiz.
     */
    fun playRewardedAdForPron(dialog: Dialog) {

        if (nendAdRewardedVideo.isLoaded()) {
            nendAdRewardedVideo.showAd((givenContext as Activity))

            nendAdRewardedVideo.setAdListener(object : NendAdRewardedListener {
                override fun onLoaded(p0: NendAdVideo?) {

                }

                override fun onStarted(p0: NendAdVideo?) {

                }

                override fun onStopped(p0: NendAdVideo?) {

                }

                override fun onCompleted(p0: NendAdVideo?) {
                    rewardTicket()
                    dialog.dismiss()
                    loadRewardedAd()
                }

                override fun onClosed(p0: NendAdVideo?) {
                    ControllerUserStatus(givenContext).getInstance().resetPronCount()
                }

                override fun onFailedToPlay(p0: NendAdVideo?) {
                }

                override fun onAdClicked(p0: NendAdVideo?) {

                }

                override fun onInformationClicked(p0: NendAdVideo?) {

                }

                override fun onFailedToLoad(p0: NendAdVideo?, p1: Int) {

                }

                override fun onRewarded(p0: NendAdVideo?, p1: NendAdRewardItem?) {

                }

                override fun onShown(p0: NendAdVideo?) {

                }
            })
        } else { // 広告が読み込まれていない時
            nendAdRewardedVideo.setAdListener(object : NendAdRewardedListener { // ショート読み込み完了次第playRewardedAdForPronを再呼び出し
                override fun onLoaded(p0: NendAdVideo?) {
                    playRewardedAdForPron(dialog)
                }

                override fun onStarted(p0: NendAdVideo?) {

                }

                override fun onStopped(p0: NendAdVideo?) {

                }

                override fun onCompleted(p0: NendAdVideo?) {
                    rewardTicket()
                    dialog.dismiss()
                }

                override fun onClosed(p0: NendAdVideo?) {

                }

                override fun onFailedToPlay(p0: NendAdVideo?) {
                }

                override fun onAdClicked(p0: NendAdVideo?) {

                }

                override fun onInformationClicked(p0: NendAdVideo?) {

                }

                override fun onFailedToLoad(p0: NendAdVideo?, p1: Int) {

                }

                override fun onRewarded(p0: NendAdVideo?, p1: NendAdRewardItem?) {

                }

                override fun onShown(p0: NendAdVideo?) {

                }
            })
        }

    }

    /**
     * Unlike the login, share, review and clear bonuses, this reward goes into ticketNum, the pool
     * that loadTicketNum caps at the maximum.
     */
    private fun rewardTicket() {
        loadTicketNum()
        ticketContent =
            TicketContent(
                ticketContent.ticketNum + remoteConfigSettings.perapera_chinese_reward_sending_ticket_count,
                ticketContent.ticketAddtionalNum,
                ticketContent.restSecond
            )
        saveTicketContent()
    }

    /**
     * Stored as "streakIndex##lastLoginMillis". A time of -1 means there has never been a login.
     */
    private fun loadLogIn(): Pair<Int, Long> {
        val splitValue =
            (prefTicket?.getString(tag_login, "0##-1")
                ?: "0##-1").split("##")
        return Pair(splitValue[0].toInt(), splitValue[1].toLong())
    }

    /**
     * The saved time is always the moment of this call, which becomes the base of the next day
     * range.
     */
    private fun saveLogIn(logInNum: Int) {
        editorTicket?.putString(tag_login, "$logInNum##${Timestamp.now().toDate().time}")
        editorTicket?.apply()
    }

    /**
     * Returns the number of bonus tickets granted. It returns 0 when the last login fell in the
     * current day, and 99 on the very first launch.
     */
    fun loggedIn(): Int {

        val currentLogIn = loadLogIn()

        if (currentLogIn.second < 0) { //初回起動
            editorTicket?.putLong(tag_login_first, Timestamp.now().toDate().time)
            editorTicket?.apply()

            // Granting zero still runs a full load and save, so the first launch writes the
            // initial ticket string and anchor.
            logInRewardTicket(0)
            // Index -1 is saved so that a login on the next day moves to index 0 of the bonus
            // list.
            saveLogIn(-1)
            return 99
        }

        //以降パターン割辺
        val range = getCalendarRange(currentLogIn.second)
        val nowTimeStamp = Timestamp.now().toDate().time
        // Still inside the same 05:00-to-05:00 day as the last login, so nothing is granted.
        if (nowTimeStamp < range.first.timeInMillis) {
            return 0
        } else if (nowTimeStamp >= range.second.timeInMillis) {
            logInRewardTicket(remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0])
            saveLogIn(0)
            return remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]
        } else { //以下連続してる時のみ通る
            // After the last entry of the bonus list the streak wraps to index 0.
            if (currentLogIn.first >= remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count.size - 1) { //リセット
                logInRewardTicket(remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0])
                saveLogIn(0)
                return remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[0]
            } else { //連続加算
                // Example with a bonus list of [1, 2, 3]: stored index 1 grants 3 and saves index
                // 2. The next day, index 2 is at least size - 1, so the wrap branch above grants 1
                // and saves index 0.
                logInRewardTicket(remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[currentLogIn.first + 1])
                saveLogIn(currentLogIn.first + 1)
                return remoteConfigSettings.perapera_chinese_continuous_daily_bonus_ticket_count[currentLogIn.first + 1]
            }
        }
    }

    private fun logInRewardTicket(rewardNum: Int) {
        loadTicketNum()
        ticketContent =
            TicketContent(
                ticketContent.ticketNum,
                ticketContent.ticketAddtionalNum + rewardNum,
                ticketContent.restSecond
            )
        saveTicketContent()
    }

    /**
     * A day runs from 05:00 to 05:00 the next morning. The range returned is the day after the one
     * containing time. A login at 14:00 on day D gives 05:00 D+1 to 05:00 D+2. A login at 03:00 on
     * day D belongs to day D-1, so it gives 05:00 D to 05:00 D+1.
     */
    private fun getCalendarRange(time: Long): Pair<Calendar, Calendar> {
        val startCalender = Calendar.getInstance()
        val endCalender = Calendar.getInstance()
        startCalender.timeInMillis = time

        // Hour 5 or later belongs to the same calendar day. Earlier hours belong to the previous
        // day.
        if (startCalender.get(Calendar.HOUR_OF_DAY) > 4) {
            startCalender.set(
                startCalender.get(Calendar.YEAR),
                startCalender.get(Calendar.MONTH),
                startCalender.get(Calendar.DAY_OF_MONTH),
                5,
                0,
                0
            )
        } else {
            // Stepping back a day before setting 05:00 lets Calendar handle month and year edges.
            // Jan 1 at 03:00 becomes Dec 31 of the previous year at 05:00.
            startCalender.add(Calendar.DAY_OF_MONTH, -1)
            startCalender.set(
                startCalender.get(Calendar.YEAR),
                startCalender.get(Calendar.MONTH),
                startCalender.get(Calendar.DAY_OF_MONTH),
                5,
                0,
                0
            )
        }
        // Moving one day forward turns the start of the login's own day into the start of the next
        // day, and the end is one day after that.
        startCalender.add(Calendar.DAY_OF_MONTH, 1)
        endCalender.timeInMillis = startCalender.timeInMillis
        endCalender.add(Calendar.DAY_OF_MONTH, 1)

        return Pair(startCalender, endCalender)
    }

    ///////////////
    // 以下SNS
    ///////////////

    /**
     * 未シェアの場合のみチケットを5枚付与し、shared status をtrueにする
     */
    fun shareRewardTicket() {
        // This is granted only once. The flag is written after the tickets are saved.
        if (prefTicket?.getBoolean(tag_share, false) != true) {
            loadTicketNum()
            ticketContent =
                TicketContent(
                    ticketContent.ticketNum,
                    ticketContent.ticketAddtionalNum + 5,
                    ticketContent.restSecond
                )
            saveTicketContent()

            editorTicket?.putBoolean(tag_share, true)
            editorTicket?.apply()
        }
    }

    /**
     * Returns true once shareRewardTicket has granted its tickets, and false before that.
     */
    fun getCanSharedDialog(): Boolean {
        return prefTicket?.getBoolean(tag_share, false) ?: false
    }

    fun reviewRewardTicket() {
        // This is granted only once. reviewRewardTicket and reviewNonRewardTicket both set the
        // same flag.
        if (prefTicket?.getBoolean(tag_review, false) != true) {
            loadTicketNum()
            ticketContent =
                TicketContent(
                    ticketContent.ticketNum,
                    ticketContent.ticketAddtionalNum + 1,
                    ticketContent.restSecond
                )
            saveTicketContent()

            editorTicket?.putBoolean(tag_review, true)
            editorTicket?.apply()
        }
    }

    /**
     * Sets the same flag as reviewRewardTicket without granting anything, so a later
     * reviewRewardTicket adds no tickets.
     */
    fun reviewNonRewardTicket() {
        editorTicket?.putBoolean(tag_review, true)
        editorTicket?.apply()
    }

    /**
     * レビュー求めるかどうかを判定
     */
    fun getCanReviewDialog(): Boolean {
        val nowTimeStamp = Timestamp.now().toDate().time
        // If no first-launch time was saved, the default is now, so the result is true.
        val firstLaunchTimeStamp = prefTicket?.getLong(
            tag_login_first,
            Timestamp.now().toDate().time
        ) ?: Timestamp.now().toDate().time

        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which fits in Int. For that long after first
        // launch this returns true, and after that it returns the stored review flag.
        return if (nowTimeStamp > firstLaunchTimeStamp + (2 * 24 * 60 * 60 * 1000)) { //初回から2日後の計算
            (prefTicket?.getBoolean(tag_review, false) ?: false)
        } else true
    }

    ///////////////
    // 以下クリアチケット枠
    ///////////////

    /**
     * リワードテーブルを引いて、クリアボーナスを付与処理を行う
     */
    fun stageCompleteReward(correctNum: Int) {
        // The bonus is given only for exactly 10 correct answers.
        if (correctNum == 10) {
            loadTicketNum()
            // The clear bonus goes into the uncapped pool, so a perfect stage can push the total
            // above the maximum.
            ticketContent =
                TicketContent(
                    ticketContent.ticketNum,
                    ticketContent.ticketAddtionalNum + remoteConfigSettings.perapera_chinese_clear_bonus_ticket_count,
                    ticketContent.restSecond
                )
            saveTicketContent()
        }
    }

}
