/*
 * Loads quiz content from Firestore into shared static maps and lists, and holds default remote
 * settings plus the record types for series, stages, quizzes and user settings. Each get function
 * returns at once; its results land later, when Firestore's success listeners run, and done0,
 * done1 and done2 report when the series load and the check-mode load have finished. The leading
 * character of a series or stage id, '1' or '2', chooses the traditional or the simplified
 * collections. Quiz lists are replaced by fresh ones before their fetch starts, so a reference
 * taken earlier still points at the old list.
 */
package jp.co.pelnevik.kingofchinese

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.io.Serializable
import java.util.Collections

class ChineseContract {
    companion object {
        @SuppressLint("StaticFieldLeak")
        val db = FirebaseFirestore.getInstance()

        /**
         * These flags are set only in success listeners, so a failed fetch leaves them false (a
         * failed series fetch is tried again). Nothing here resets them to false, so after one
         * completed load they stay true.
         */
        var done0 = false
        /**
         * done1 becomes true once the check-mode reference document has been read and every
         * matching stage fetch has been started, or at once when no ids are requested; it does not
         * wait for those fetches to arrive.
         */
        var done1 = false
        /**
         * done2 becomes true when the last check-mode stage fetch arrives, or at once when no ids
         * are requested.
         */
        var done2 = false

        /**
         * These keys must match the stored Firestore collection and field names exactly; private
         * set means only the companion can change them.
         */
        var collection_series = "series"
            private set
        var collection_quizzesRef = "quizzesRef"
            private set
        var col_stages = "stages"
            private set
        var col_quizzes = "quizzes"
            private set

        var fld_category = "category"
            private set
        var fld_isOpenedWithoutClear = "isOpendWithoutClear"
            private set
        var fld_name = "name"
            private set
        var fld_quizzesCount = "quizzesCount"
            private set
        var fld_stagesCount = "stagesCount"
            private set

        var fld_stages_category = "category"
            private set
        var fld_stages_count = "count"
            private set
        var fld_stages_isOpenedWithoutClear = "isOpendWithoutClear"
            private set
        var fld_stages_name = "name"
            private set

        /**
         * The series and stage maps are keyed by document id and nothing here clears them, so a
         * later load overwrites equal ids and keeps every other entry.
         */
        val seriesSet = mutableMapOf<String, SeriesContent>()
        var stagesSetSimple = mutableMapOf<String, StagesContent>()
        var stagesSetTradit = mutableMapOf<String, StagesContent>()
        /**
         * These lists are vars because getQuizzesData and getCheckmodeData assign a new empty list
         * instead of clearing the old one.
         */
        var quizzesSimple = mutableListOf<QuizzesContent>()
        var quizzesTradit = mutableListOf<QuizzesContent>()
        var checkmodeSimple = mutableListOf<QuizzesContent>()
        var checkmodeTradit = mutableListOf<QuizzesContent>()

        /**
         * These defaults apply until the property is replaced. The literal 300 becomes a Long
         * because Kotlin converts an integer literal to the parameter's Long type.
         */
        var remoteConfigSettings = RemoteConfigSetting(
                perapera_chinese_continuous_daily_bonus_ticket_count = arrayOf(1, 2, 3),
                perapera_chinese_add_pronunciation_count = 10,
                perapera_chinese_ticket_recovery_time_interval = 300,
                perapera_chinese_ticket_max_count = 10,
                perapera_chinese_daily_pronunciation_count = 10,
                perapera_chinese_daily_bonus_ticket_count = 1,
                perapera_chinese_clear_bonus_ticket_count = 1,
                perapera_chinese_reward_sending_ticket_count = 1,
                perapera_chinese_first_launch_up_ticket_count = 10
        )

        /**
         * Reads every document of the series collection into seriesSet and sets done0 once the
         * whole snapshot is stored. On failure it retries itself every second, with no limit on
         * attempts.
         */
        fun getSeriesData() {
            db.collection(collection_series).get()
                    .addOnSuccessListener { documentSnapshot ->
                        for (doc in documentSnapshot) {
                            val key = doc.id
                            // When a field is missing, toString on null yields the text "null",
                            // which is then stored as the category or name.
                            val category = doc[fld_category].toString()
                            // getBoolean returns null for a missing field, and the elvis turns
                            // that into false.
                            val isOpenedWithoutClear = doc.getBoolean(fld_isOpenedWithoutClear) ?: false
                            val name = doc[fld_name].toString()
                            // The count fields must hold integer values. Any other text makes
                            // toInt throw inside the listener, which leaves done0 false.
                            val quizzesCount = doc[fld_quizzesCount].toString().toInt()
                            val stagesCount = doc[fld_stagesCount].toString().toInt()
                            seriesSet.put(key, SeriesContent(category, isOpenedWithoutClear, name, quizzesCount, stagesCount))
                        }
                        done0 = true
                    }
                    // Offline, for example: fetched again a second later, while callers wait on done0.
                    .addOnFailureListener { Handler(Looper.getMainLooper()).postDelayed({ getSeriesData() }, 1000L) }
        }

        /**
         * Reads the stages subcollection of one series into a temporary map, then copies it into
         * the traditional or simplified stage map chosen by the series id. Failures are ignored
         * and no flag is set.
         */
        fun getStagesData(seriesId: String) {
            db.collection(collection_series)
                    .document(seriesId)
                    .collection(col_stages)
                    .get()
                    .addOnSuccessListener { documentSnapshot ->
                        val temp = mutableMapOf<String, StagesContent>()

                        for (doc in documentSnapshot) {
                            val key = doc.id
                            val category = doc[fld_stages_category].toString()
                            val count = doc[fld_stages_count].toString().toInt()
                            val isOpenedWithoutClear = doc.getBoolean(fld_stages_isOpenedWithoutClear)
                                    ?: false
                            val name = doc[fld_stages_name].toString()

                            temp.put(key, StagesContent(category, count, isOpenedWithoutClear, name))
                        }

                        // Copying starts only after every document has been parsed, so a parse
                        // error leaves the target map unchanged. Ids beginning with any character
                        // other than '1' or '2' are parsed and then dropped.
                        for ((key, value) in temp) {
                            when (seriesId[0]) {
                                '1' -> stagesSetTradit.put(key, value)
                                '2' -> stagesSetSimple.put(key, value)
                            }
                        }
                    }
                    .addOnFailureListener {}
        }

        /**
         * Fetches one stage's quiz document and fills quizzesTradit or quizzesSimple with its
         * valid entries, shuffling them when doShuffleQuiz is true. The list is reset before the
         * request is sent, so it stays empty until the response arrives and also on failure.
         */
        fun getQuizzesData(stagesId: String) {
            // The leading digit of the id selects traditional ('1') or simplified ('2') quizzes
            when (stagesId[0]) {
                '1' -> quizzesTradit = mutableListOf()
                '2' -> quizzesSimple = mutableListOf()
            }
            // The series document id is the first four characters of the stage id, so the id needs
            // at least four characters. For example, stage "20030005" reads
            // series/2003/stages/20030005/quizzes/20030005 and fills quizzesSimple.
            db.collection(collection_series)
                    .document(stagesId.substring(0, 4))
                    .collection(col_stages)
                    .document(stagesId)
                    .collection(col_quizzes)
                    .document(stagesId)
                    .get()
                    .addOnSuccessListener { documentSnapshot ->

                        val seriesName = documentSnapshot["seriesName"].toString()
                        val stageName = documentSnapshot["stageName"].toString()
                        // The entries are used as maps from keys to values. id is read as a Long
                        // because Firestore returns whole numbers as 64-bit integers, and is then
                        // narrowed to Int.
                        val tempQuizzes = documentSnapshot["quizzes"] as ArrayList<Map<String, String>>
                        for (item in tempQuizzes) {
                            // An entry lacking any of the six fields is skipped; it neither stops
                            // the loop nor causes an error.
                            if (item["answer"] != null &&
                                    item["id"] != null &&
                                    item["mistake1"] != null &&
                                    item["mistake2"] != null &&
                                    item["pinyin"] != null &&
                                    item["question"] != null) {
                                val quiz = QuizzesContent(
                                        answer = item["answer"] as String,
                                        id = (item["id"] as Long).toInt(),
                                        mistake1 = item["mistake1"] as String,
                                        mistake2 = item["mistake2"] as String,
                                        pinyin = item["pinyin"] as String,
                                        question = item["question"] as String,
                                        seriesName = seriesName,
                                        stageName = stageName
                                )

                                when (stagesId[0]) {
                                    '1' -> quizzesTradit.add(quiz)
                                    '2' -> quizzesSimple.add(quiz)
                                }
                            }
                        }
                        // Shuffling happens after every entry has been added, in place, on the
                        // same list that the leading character selected above.
                        if (doShuffleQuiz) {
                            when (stagesId[0]) {
                                '1' -> Collections.shuffle(quizzesTradit)
                                '2' -> Collections.shuffle(quizzesSimple)
                            }
                        }
                    }
                    .addOnFailureListener {}
        }

        /**
         * Collects the quizzes whose ids are in ids for one category. It reads the category's
         * reference list, then fetches each matching stage document and keeps only the quiz with
         * that id.
         */
        fun getCheckmodeData(tag_category: String, ids: List<Int>) {
            when (tag_category) {
                "tag_category_simple" -> checkmodeSimple = mutableListOf()
                "tag_category_tradit" -> checkmodeTradit = mutableListOf()
            }

            // An empty ids list makes no request and marks both check-mode flags done immediately,
            // leaving the reset list empty.
            if (ids.isNotEmpty()) {

                // Any tag other than "tag_category_simple" reads the "traditional" document, but
                // quizzes are added only for the two known tags.
                val categoryName = when (tag_category) {
                    "tag_category_simple" -> "simple"
                    else -> "traditional"
                }
                db.collection(collection_quizzesRef)
                        .document(categoryName)
                        .get()
                        .addOnSuccessListener { documentSnapshot ->
                            val tempIds = documentSnapshot["ids"] as ArrayList<Map<String, Any>>
                            // Stage fetches started and not yet arrived.
                            var pending = 0
                            for (item in tempIds) {
                                if (item["id"] != null && item["path"] != null) {
                                    // Each reference entry whose id is requested starts its own
                                    // fetch, so duplicate entries for one id fetch the same stage
                                    // twice.
                                    if (ids.contains((item["id"] as Long).toInt())) {
                                        // Firestore runs these listeners on the main thread, so
                                        // this loop finishes counting before any nested listener
                                        // decrements. For example, with ids [3, 7] and two
                                        // matching entries, pending reaches 2 and the second
                                        // arrival sets done2. If no entry matches, pending stays 0
                                        // and nothing here sets done2.
                                        pending++
                                        (item["path"] as DocumentReference)
                                                .get()
                                                .addOnSuccessListener { documentSnapshot ->

                                                    val seriesName = documentSnapshot["seriesName"].toString()
                                                    val stageName = documentSnapshot["stageName"].toString()
                                                    val tempQuizzes = documentSnapshot["quizzes"] as ArrayList<Map<String, String>>
                                                    for (item1 in tempQuizzes) {
                                                        // Only the quiz whose id equals the reference
                                                        // entry's id is taken from the fetched stage
                                                        // document.
                                                        if (item1["id"] != null &&
                                                                (item1["id"] as Long).toInt() == (item["id"] as Long).toInt() &&
                                                                item1["answer"] != null &&
                                                                item1["mistake1"] != null &&
                                                                item1["mistake2"] != null &&
                                                                item1["pinyin"] != null &&
                                                                item1["question"] != null) {
                                                            val quiz = QuizzesContent(
                                                                    answer = item1["answer"] as String,
                                                                    id = (item1["id"] as Long).toInt(),
                                                                    mistake1 = item1["mistake1"] as String,
                                                                    mistake2 = item1["mistake2"] as String,
                                                                    pinyin = item1["pinyin"] as String,
                                                                    question = item1["question"] as String,
                                                                    seriesName = seriesName,
                                                                    stageName = stageName
                                                            )

                                                            when (tag_category) {
                                                                "tag_category_simple" -> checkmodeSimple.add(quiz)
                                                                "tag_category_tradit" -> checkmodeTradit.add(quiz)
                                                            }
                                                        }
                                                    }
                                                    when (tag_category) {
                                                        "tag_category_simple" -> {
                                                            // The shuffle runs only when the list holds exactly
                                                            // one quiz per requested id. For example, with ids
                                                            // of size 2 it runs on the arrival that brings the
                                                            // list to 2 items; a missing or repeated id changes
                                                            // the count, and then no shuffle happens.
                                                            if (checkmodeSimple.size == ids.size) {
                                                                if (doShuffleCheckmodeQuiz) Collections.shuffle(checkmodeSimple)
                                                            }
                                                        }
                                                        "tag_category_tradit" -> {
                                                            if (checkmodeTradit.size == ids.size) {
                                                                if (doShuffleCheckmodeQuiz) Collections.shuffle(checkmodeTradit)
                                                            }
                                                        }
                                                    }
                                                    // True once the last of the stage fetches has arrived.
                                                    if (--pending == 0) done2 = true
                                                }
                                    }
                                }
                            }
                            // This is set after the loop has started the stage fetches, so done1
                            // can be true while checkmodeSimple or checkmodeTradit is still
                            // filling.
                            done1 = true
                        }
            } else {
                done1 = true
                done2 = true
            }
        }
    }

    /**
     * Because this is a data class with an Array property, equals and hashCode compare the bonus
     * array by reference, not by its contents.
     */
    data class RemoteConfigSetting(
            val perapera_chinese_continuous_daily_bonus_ticket_count: Array<Int>,
            val perapera_chinese_add_pronunciation_count: Int,
            val perapera_chinese_reward_sending_ticket_count: Int,
            val perapera_chinese_daily_bonus_ticket_count: Int,
            val perapera_chinese_daily_pronunciation_count: Int,
            val perapera_chinese_first_launch_up_ticket_count: Int,
            val perapera_chinese_clear_bonus_ticket_count: Int,
            val perapera_chinese_ticket_recovery_time_interval: Long,
            val perapera_chinese_ticket_max_count: Int
    )

    data class UserSetting(
            val doNotificateDaily: Boolean,
            val doNotificateFullTicket: Boolean,
            val doPlaySE: Boolean,
            val pronounceRate: Float,
            val volume: Float
    )

    /**
     * Serializable lets instances be written with Java serialization, and every property is a
     * String or an Int.
     */
    data class QuizzesContent(
            val answer: String,
            val id: Int,
            val mistake1: String,
            val mistake2: String,
            val pinyin: String,
            val question: String,
            val seriesName: String,
            val stageName: String
    ) : Serializable

    data class StagesContent(
            val category: String,
            val count: Int,
            val isOpenedWithoutClear: Boolean,
            val name: String
    )

    data class SeriesContent(
            val category: String,
            val isOpenedWithoutClear: Boolean,
            val name: String,
            val quizzesCount: Int,
            val stagesCount: Int
    )
}
