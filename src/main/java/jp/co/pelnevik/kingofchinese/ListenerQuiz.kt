/*
 * Declares quiz screen callbacks for pronunciation, moving to the next item, answer checks,
 * retries, cancelling, check-list changes and ending.
 */
package jp.co.pelnevik.kingofchinese

import android.widget.TextView

class ListenerQuiz {
    interface MyQuizListener {
        fun onPronounce(id: Int, tag_category: String, texts: Array<String?>, count: Int)
        fun onChangeToNext(view: TextView)
        fun onCheckedAns(isCorrect: Boolean)
        fun onSelectedRetry()
        fun onSelectedRetryCheckmode()
        fun onDecidedRetryCheckMode()
        fun onSelectedQuizCancel()
        fun onAddCheckList(tag_category: String, id: Int, isChecked: Boolean)
        fun onSelectedEnd()
    }
}
