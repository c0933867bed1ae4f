/*
 * Keeps a learner's progress and settings in four SharedPreferences files: best quiz scores,
 * cleared stages, checked items, and a user file that also holds pronunciation, dialog and mistake
 * counters. Calling getInstance on any instance opens the files once into companion fields. Every
 * method then reads and writes through those shared preferences and editors. Before that first
 * getInstance, reads return their defaults and writes are skipped. Pronunciation use is counted
 * per window that starts at 5 AM, and the allowed count grows each time resetPronCount spends a
 * ticket through ControllerTicket. Several records are stored as "##"-joined strings and split
 * again on load.
 */
package jp.co.pelnevik.kingofchinese

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Timestamp
import java.util.Calendar

class ControllerUserStatus(val givenContext: Context) {

    init {
        // Runs on every construction, so the shared listener belongs to the most recently built
        // context, even when getInstance returns an earlier instance. A context that is not a
        // ListenerQuiz.MyQuizListener sets it to null.
        listenerQuiz = if (givenContext is ListenerQuiz.MyQuizListener) givenContext else null
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var _instance: ControllerUserStatus? = null

        /**
         * One editor per file is kept and reused. Each save puts its values and then calls apply,
         * which writes them asynchronously.
         */
        private var editorCorrect: SharedPreferences.Editor? = null
        private var editorCleared: SharedPreferences.Editor? = null
        private var editorCheck: SharedPreferences.Editor? = null
        private var editorUser: SharedPreferences.Editor? = null
        private var prefCorrect: SharedPreferences? = null
        private var prefCleared: SharedPreferences? = null
        private var prefCheck: SharedPreferences? = null
        private var prefUser: SharedPreferences? = null
        private var listenerQuiz: ListenerQuiz.MyQuizListener? = null
    }

    /**
     * File names passed to getSharedPreferences; each names a separate preferences file.
     */
    val prefNameCorrect = "PREF_CORRECT"
    val prefNameCleared = "PREF_CLEARED"
    val prefNameCheck = "PREF_CHECK"
    val prefNameUser = "PREF_USER"

    /**
     * Key in the user file for the pronunciation record "count##extra##baseTime". It does not
     * start with "pron", so removePron leaves it in place.
     */
    val tag_pron_info = "tag_pron_info"
    val tag_share = "tag_share"
    val tag_review = "tag_review"
    /**
     * Key for three "##"-joined millisecond times, read by loadDialog and written by saveDialog.
     */
    val tag_dialog = "tag_dialog"

    /**
     * Only the first call, on whichever instance, stores itself and opens the four files with its
     * own context. Later calls on any instance return that first instance unchanged.
     */
    fun getInstance(): ControllerUserStatus {

        if (_instance == null) {
            _instance = this
            prefCorrect = givenContext.getSharedPreferences(prefNameCorrect, Context.MODE_PRIVATE)
            editorCorrect = prefCorrect?.edit()
            prefCleared = givenContext.getSharedPreferences(prefNameCleared, Context.MODE_PRIVATE)
            editorCleared = prefCleared?.edit()
            prefCheck = givenContext.getSharedPreferences(prefNameCheck, Context.MODE_PRIVATE)
            editorCheck = prefCheck?.edit()
            prefUser = givenContext.getSharedPreferences(prefNameUser, Context.MODE_PRIVATE)
            editorUser = prefUser?.edit()
        }

        return _instance!!
    }

    /** 正解数の読み込み。
     * @param stageName StageListの各チェッカーのtext。
     * @return 正解数。int型。
     */
    fun loadCorrectQuizNum(stageName: String): Int {
        // A stage never saved returns -1, so any score of 0 or more counts as an improvement in
        // saveCorrectQuizNum.
        return prefCorrect?.getString(stageName, "-1")?.toInt() ?: -1
    }

    /** 正解数の書き出し。
     * @param stageName StageListの各チェッカーのtext。
     * @param correctNum 正解数。int型。
     * @return 全正解したかどうか。Boolean型。
     */
    fun saveCorrectQuizNum(stageName: String, correctNum: Int): Boolean {

        // Only a new best is stored. Example: stored 7, new 10 saves 10, grants the reward with 10
        // and returns true. Stored 10, new 10 is not greater, so nothing is saved or rewarded and
        // false is returned.
        if (correctNum > loadCorrectQuizNum(stageName)) {
            editorCorrect?.putString(stageName, correctNum.toString())
            editorCorrect?.apply()
            if (correctNum == 10){
                ControllerTicket(givenContext).getInstance().stageCompleteReward(correctNum)
                return true
            }
        }

        return false
    }

    /** クリアしたステージの読み込み。
     * @param seriesName シリーズ名。
     * @return クリアしたステージの内、もっとも高い数字のステージ名。String型。
     */
    fun loadClearedStage(seriesName: String): String {
        // With nothing stored, the result is the series name followed by "0000".
        return prefCleared?.getString(seriesName,seriesName + "0000") ?: seriesName + "0000"
    }

    /** クリアしたステージ名の書き出し。
     * @param seriesName シリーズ名。
     * @param clearedStage クリアしたステージ名。String型。
     */
    fun saveClearedStage(seriesName: String,clearedStage: String) {

        val currentClearedStage = loadClearedStage(seriesName)
        // Both names are parsed as Ints, and only a numerically larger stage replaces the stored
        // one, so the record never moves backwards.
        if (currentClearedStage.toInt() < clearedStage.toInt()) {
            editorCleared?.putString(seriesName,clearedStage)
            editorCleared?.apply()
        }
    }

    /** チェックボックスの全内容を数え上げ。
     * @return 繁体字数と簡体字数。それぞれInt型をまとめてArray<Int>型。[0] = 繁体字数、[1] = 簡体字数。
     */
    fun checkNumCheckmode(): Array<Int> {

        val checkmodeList = prefCheck?.all

        var numTradit = 0
        var numSimple = 0
        // Keys are a category tag plus an ID, as written by saveCheckmode. Each key is counted
        // once: as traditional if it contains the tradit tag, otherwise as simplified if it
        // contains the simple tag.
        checkmodeList?.forEach{ (key,_) ->
            if (key.contains("tag_category_tradit")) numTradit++
            else if (key.contains("tag_category_simple")) numSimple++
        }

        return arrayOf(numTradit,numSimple)
    }

    /** チェックボックスの該当する項目の有無。
     * @param tag_category どの単語カテゴリーか。繁体字か簡体字か。String型。
     * @param id どの項目か。その項目についているID。Int型。
     * @return 存在した場合はその項目がもつキーをString型に。
     *         存在しない場合は空文字列。
     */
    fun checkExistCheckmode(tag_category: String, id: Int): String {

        val checkmodeList = prefCheck?.all

        // Exact match only: tag "A" with id 1 matches key "A1" but not "A12".
        checkmodeList?.forEach{ (key,_) ->
            if (tag_category + id.toString() == key) {
                return key
            }
        }

        return ""
    }


    /** チェックボックスの全内容の読み出し。
     * @param tag_category repositoryにこの引数を投げることで、アイテムカテゴリーを指定。String型。
     */
    fun loadCheckmode(tag_category: String) {

        val checkmodeListAll = prefCheck?.all

        val checkmodeList = mutableListOf<Int>()
        checkmodeListAll?.forEach{ (key,_) ->
            if (key.contains(tag_category)) {
                // Removing the tag leaves the ID. For example, key "tag_category_tradit12" with
                // that tag gives 12, so every key containing the tag must end in digits.
                checkmodeList.add(key.replace(tag_category,"").toInt())
            }
        }

        // チェック済みIDの一覧をrepositoryに渡す
        ChineseContract.getCheckmodeData(tag_category,checkmodeList)

    }

    /** チェックボックスの書き出し。
     * @param tag_category 繁体字数か簡体字数か。
     * @param id その項目のID。
     */
    fun saveCheckmode(tag_category: String,id: Int) {
        // The counting and lookup methods use only the key's presence; the value is a fixed
        // marker.
        editorCheck?.putString(tag_category + id.toString(),"checkmode")
        editorCheck?.apply()
    }

    /** チェックボックスの単独削除。
     * @param tag_category 繁体字か簡体字か。
     * @param id どの項目か。その項目についているID。Int型。
     */
    fun removeCheckmode(tag_category: String,id: Int) {
        val key = checkExistCheckmode(tag_category,id)
        if (key != "") {
            editorCheck?.remove(key)
            editorCheck?.apply()
        }
    }

    /** ユーザー設定の読み出し。
     * @return ユーザー設定まとめ。型はUserSetting。
     */
    fun loadUserSetting(): ChineseContract.UserSetting {

        // Each setting falls back to its default when it is unset or the file is not open:
        // notifications and sound on, rate 1.0, volume 0.5.
        val doNotificateDaily = prefUser?.getBoolean("doNotificateDaily",true) ?: true
        val doNotificateFullTicket = prefUser?.getBoolean("doNotificateFullTicket",true) ?: true
        val doPlaySE = prefUser?.getBoolean("doPlaySE",true) ?: true
        val pronounceRate = prefUser?.getFloat("pronounceRate",1.0F) ?: 1.0F
        val volume = prefUser?.getFloat("volume",0.5F) ?: 0.5F

        return ChineseContract.UserSetting(doNotificateDaily,doNotificateFullTicket,doPlaySE,pronounceRate,volume)
    }

    /** ユーザー設定の書き出し。
     * @param userSetting ユーザー設定まとめ。型はUserSetting。
     */
    fun saveUserSetting(userSetting: ChineseContract.UserSetting) {

        // All five values go into a single apply, so they are written together.
        editorUser?.putBoolean("doNotificateDaily",userSetting.doNotificateDaily)
        editorUser?.putBoolean("doNotificateFullTicket",userSetting.doNotificateFullTicket)
        editorUser?.putBoolean("doPlaySE",userSetting.doPlaySE)
        editorUser?.putFloat("pronounceRate",userSetting.pronounceRate)
        editorUser?.putFloat("volume",userSetting.volume)

        editorUser?.apply()
    }

    /** 発音カウントの読み出し。
     * また、日をまたいだ場合に処理する。
     * @param tag_category 繁体字数か簡体字数か。
     * @param id その項目のID。
     * @return 発音回数と、追加カウント数の組。型はPair<Int,Int>。
     */
    fun loadPronCount(tag_category: String, id: Int): Pair<Int,Int> {

        // Current epoch milliseconds. It is the base time for a new record and the moment checked
        // against the window.
        val limitTime = Timestamp.now().toDate().time

        // The record is "count##extra##baseTime". With none stored, the default is a zero record
        // based at now.
        val tag_pron_info_detail = prefUser?.getString(tag_pron_info,"0##0##$limitTime") ?: "0##0##$limitTime"
        val tag_pron_info_list = tag_pron_info_detail.split("##")

        if (tag_pron_info_list[2].toLong() > 0) {

            // 既に5時制を越えたかどうかを判断
            if (limitTime >= getCalendarRange(tag_pron_info_list[2].toLong()).second.timeInMillis){

                removePron()
                savePronCount(listOf("0","0",limitTime.toString()),tag_category,id)
                return Pair(0,0)
            }

            // 既に発音した単語なら回数を加算しない。
            prefUser?.all?.forEach{ (key,_) ->
                if (key == "pron_${tag_category}${id}") {
                    return Pair(tag_pron_info_list[0].toInt(),tag_pron_info_list[1].toInt())
                }
            }

            // 発音総数が上限に達したか判断（達した場合は保存しない）
            if (tag_pron_info_list[0].toInt() + 1 >= ChineseContract.remoteConfigSettings.perapera_chinese_daily_pronunciation_count + (ChineseContract.remoteConfigSettings.perapera_chinese_add_pronunciation_count * tag_pron_info_list[1].toInt())) {
                return Pair(tag_pron_info_list[0].toInt()+1,tag_pron_info_list[1].toInt())
            }

            // Under the limit, the count rises by one, extra and base time are kept, and the word
            // is marked.
            savePronCount(listOf((tag_pron_info_list[0].toInt()+1).toString(),tag_pron_info_list[1],tag_pron_info_list[2]),tag_category,id)
            return Pair(tag_pron_info_list[0].toInt()+1,tag_pron_info_list[1].toInt())

        } else {
            // A base time of zero or less starts a fresh record based at now and marks this word.
            savePronCount(listOf("0","0",limitTime.toString()),tag_category,id)
            return Pair(0,0)
        }
    }

    /** 発音の有無。ボタンのＯＮＯＦＦを決める
     * @param tag_category 繁体字数か簡体字数か。
     * @param id その項目のID。
     * @return その項目を発音したことがあるか。型はboolean。
     */
    fun checkExistPron(tag_category: String, id: Int): Boolean {

        // Uses the same "pron_" key that savePronCount writes.
        prefUser?.all?.forEach{ (key,_) ->
            if (key == "pron_${tag_category}${id}") return true
        }
        return false
    }

    /** 発音がされた時に書き出し。
     * @param pron_info 発音回数、追加カウント数、基準時刻。
     * @param tag_category 繁体字数か簡体字数か。
     * @param id その項目のID。
     */
    private fun savePronCount(pron_info: List<String>, tag_category: String,id: Int) {
        editorUser?.putString(tag_pron_info,"${pron_info[0]}##${pron_info[1]}##${pron_info[2]}")

        // 発音した単語（5時リセットまではこのプリファレンスも消えない）
        if (tag_category != "") editorUser?.putString("pron_${tag_category}${id}","pronounce")
        editorUser?.apply()
    }

    /** 発音カウンターのリセット。＆追加カウント数の増大。
     */
    fun resetPronCount() {

        // チケットを読み込み、使用して保存
        ControllerTicket(givenContext).getInstance().loadTicketNum()
        // Follows loadTicketNum with useTicket and then saveTicketContent, in this order, before
        // the count is touched.
        ControllerTicket(givenContext).getInstance().useTicket()
        ControllerTicket(givenContext).getInstance().saveTicketContent()

        val limitTime = Timestamp.now().toDate().time

        // The count is kept, extra grows by one and the base time moves to now; for example
        // "6##0##t" becomes "6##1##now", raising loadPronCount's limit by the add count.
        // Afterwards the listener, if any, receives idBeforeRewardAd, tagBeforeRewardAd,
        // pronBeforeRewardAd as an array, and 0. With no listener, no call is made.
        val tag_pron_info_detail = prefUser?.getString(tag_pron_info,"0##0##$limitTime") ?: "0##0##$limitTime"
        val tag_pron_info_list = tag_pron_info_detail.split("##")

        // 発音数はそのまま & 追加カウント数 + 1 & 現在時刻
        savePronCount(listOf(tag_pron_info_list[0],(tag_pron_info_list[1].toInt()+1).toString(),limitTime.toString()),"",-1)

        // 待たせていた発音を再生
        listenerQuiz?.onPronounce(idBeforeRewardAd, tagBeforeRewardAd, pronBeforeRewardAd.toTypedArray(), 0)
    }

    /** 発音プリファレンスの削除。
     * また、カウントリセットと同時に削除。
     */
    fun removePron() {
        // Removes every key starting with "pron", which covers each word mark but not the
        // tag_pron_info record.
        prefUser?.all?.forEach{ (key,_) ->
            if (key.startsWith("pron")) editorUser?.remove(key)
        }
        editorUser?.apply()
    }

    /** ５時リセットの範囲。
     * @param time 基準時刻。
     * @return 直前のＡＭ５時と、その翌日のＡＭ５時のインスタンスのペア。
     */
    fun getCalendarRange(time: Long): Pair<Calendar,Calendar> {

        val calendar = Calendar.getInstance()
        val calendarUntil = Calendar.getInstance()

        calendar.timeInMillis = time

        // Hours 5 to 23 map to 5:00:00 that day, and hours 0 to 4 map to 5:00:00 the day before;
        // the end is one day later. Example: 03:30 on day D gives D-1 5:00 to D 5:00, while 14:00
        // on day D gives D 5:00 to D+1 5:00.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 4) {
            calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),5,0,0)
        } else {
            calendar.add(Calendar.DATE,-1)
            calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),5,0,0)
        }
        calendarUntil.timeInMillis = calendar.timeInMillis
        calendarUntil.add(Calendar.DATE,+1)

        return Pair(calendar,calendarUntil)
    }

    // 各ダイアログを表示してよいか（前回表示から一定時間が経過したか）
    fun loadDialog(): List<Boolean> {
        // Returns three flags in order: 24 hours passed since the first time, 24 hours since the
        // second, and 120 seconds since the third. Unset times are 0, so all three start true.
        val dialogRange = mutableListOf<Boolean>()
        val dialogTimeList = mutableListOf<Long>()
        val pullList = prefUser?.getString(tag_dialog,"0##0##0") ?: "0##0##0"

        pullList.split("##").forEach {
            dialogTimeList.add(it.toLong())
        }

        val now = Timestamp.now().toDate().time
        if (now > dialogTimeList[0] + 24*3600*1000) dialogRange.add(true) else dialogRange.add(false)
        if (now > dialogTimeList[1] + 24*3600*1000) dialogRange.add(true) else dialogRange.add(false)
        if (now > dialogTimeList[2] + 120*1000) dialogRange.add(true) else dialogRange.add(false)

        return dialogRange
    }

    /**
     * Because the third slot is stamped on every save, loadDialog's third flag stays false for 120
     * seconds after any dialog is saved, whatever the tag.
     */
    fun saveDialog(tag: Int) {
        val pullList = prefUser?.getString(tag_dialog,"0##0##0") ?: "0##0##0"
        val dialogTimeList = pullList.split("##")

        val now = Timestamp.now().toDate().time.toString()

        // tagが0なら1番目、それ以外なら2番目の時刻を更新（3番目は常に更新）
        if (tag == 0) editorUser?.putString(tag_dialog,"$now##${dialogTimeList[1]}##$now")
        else editorUser?.putString(tag_dialog,"${dialogTimeList[0]}##$now##$now")

        editorUser?.apply()
    }

    /**
     * Checks and records in one call. A true result also raises the stored count and stamps now,
     * so a second call within 24 hours returns false. With the default "0##0", the first call
     * returns true unless mistake_dialog_count is 0 or less.
     */
    fun loadMistake(): Boolean {

        val pullList = prefUser?.getString("tag_mistake","0##0") ?: "0##0"

        val dialogTimeList = pullList.split("##")

        val now = Timestamp.now().toDate().time


        // カウントが上限に達したか、前回から1日経っていなければ表示しない。
        if (dialogTimeList[0].toInt() >= mistake_dialog_count) {
            return false
        } else if (now < (dialogTimeList[1]).toLong() + 24 * 3600 * 1000) return false

        else {
            editorUser?.putString("tag_mistake",(dialogTimeList[0].toInt() + 1).toString() + "##" + now)
            editorUser?.apply()
            return true
        }
    }
}
