/*
 * Shows the result of one answered quiz question. After onCreateView inflates the layout,
 * setAnsFragment fills it with the outcome, question, answer and pinyin. It also wires the check,
 * pronounce and next buttons, which report to the host through ListenerQuiz.MyQuizListener. The
 * check and next buttons share the handler and runnable fields to turn themselves back on 150 ms
 * after a tap, and onPause closes any limit dialog still showing.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.nend.android.NendAdView

class QuizAnsFragment : Fragment(), ListenerAdFragment.MyFragmentListener {

    lateinit var currentAnsFragment: View
    var isChecked = false
    var listenerQuiz : ListenerQuiz.MyQuizListener? = null
    var handler = Handler()
    var runnable = Runnable {}
    private var myDialog = DialogFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentManager?.beginTransaction()?.let {
            // Hides the fragment registered under tag_quiz_ans as this view is created; the !!
            // throws if no fragment carries that tag.
            it.hide(fragmentManager?.findFragmentByTag(tag_quiz_ans)!!)
            it.commitAllowingStateLoss()
        }
        currentAnsFragment = inflater.inflate(R.layout.quiz_fragment_ans, container, false)
        return currentAnsFragment
    }

    fun setAnsFragment(
        currentQuizNum: Int,
        currentScore: Int,
        quizCount: Int,
        quiz: ChineseContract.QuizzesContent,
        isCorrect: Boolean,
        backIsCorrect: Drawable,
        iconIsCorrect: Drawable,
        isChecked: Boolean,
        checkedBack: Drawable,
        notCheckedBack: Drawable,
        tag_category : String,
        context: Context
    ) {

        // The context passed in must implement MyQuizListener, or this cast throws
        // ClassCastException.
        listenerQuiz = context as ListenerQuiz.MyQuizListener
        this.isChecked = isChecked

        //スクロールを戻す
        val scrollView = requireView().findViewById<ScrollView>(R.id.ans_container)
        // Turning smooth scrolling off makes fullScroll jump straight to the top instead of
        // animating, and the next line restores it.
        scrollView.isSmoothScrollingEnabled = false
        scrollView.fullScroll(View.FOCUS_UP)
        scrollView.isSmoothScrollingEnabled = true

        //GOOD !と問題番号を表示
        val correctBackLayout = requireView().findViewById<LinearLayout>(R.id.ans_is_correct_back)
        correctBackLayout.background = backIsCorrect
        requireView().findViewById<ImageView>(R.id.ans_is_correct_image).setImageDrawable(iconIsCorrect)
        requireView().findViewById<TextView>(R.id.ans_is_correct_text).text = if(isCorrect) "GOOD" else "NO GOOD"
        // currentQuizNum is zero-based, so 0 is shown as question 1.
        requireView().findViewById<TextView>(R.id.ans_current_quiz).text = "${currentQuizNum+1}問目　正答数：${currentScore}問 / ${quizCount}問中"

        //問題をセット
        requireView().findViewById<TextView>(R.id.ans_question).text = quiz.question
        requireView().findViewById<TextView>(R.id.ans_answer).text = quiz.answer
        requireView().findViewById<TextView>(R.id.ans_pinyin).text = quiz.pinyin

        //リピート
        val checkButton = requireView().findViewById<TextView>(R.id.ans_check)
        setCheckButton(checkButton, isChecked, checkedBack, notCheckedBack)
        requireView().findViewById<TextView>(R.id.ans_check).setOnClickListener {
            this.isChecked = !this.isChecked
            if(this.isChecked){
                // The first value from checkNumCheckmode() is parsed as Int and must be under 100
                // when purchased, or under 25 when not, before a check is allowed.
                if(ControllerBilling(context).getInstance().isPurchased && ControllerUserStatus(context).getInstance().checkNumCheckmode()[0].toInt() < 100){

                    //購読済み
                    setCheckButton((it as TextView), this.isChecked, checkedBack, notCheckedBack)
                    // The listener receives !isChecked, which is false when a check is added here
                    // and true when one is removed in the else branch below.
                    listenerQuiz?.onAddCheckList(tag_category, quiz.id, !this.isChecked)

                }else if(!ControllerBilling(context).getInstance().isPurchased && ControllerUserStatus(context).getInstance().checkNumCheckmode()[0].toInt() < 25) {

                    //無料登録
                    setCheckButton((it as TextView), this.isChecked, checkedBack, notCheckedBack)
                    listenerQuiz?.onAddCheckList(tag_category, quiz.id, !this.isChecked)

                }else{

                    // The dialog is kept in myDialog so onPause can close it.
                    myDialog = DialogFragment(23)
                    myDialog.show(fragmentManager!!, "over_check_num_dialog")

                }
            }else{
                //チェック外す
                setCheckButton((it as TextView), this.isChecked, checkedBack, notCheckedBack)
                listenerQuiz?.onAddCheckList(tag_category, quiz.id, !this.isChecked)
            }
        }

        //発音
        requireView().findViewById<TextView>(R.id.ans_pron).setOnClickListener {
            // The answer is passed as a one-element array with start index 0.
            listenerQuiz?.onPronounce(quiz.id, tag_category, arrayOf(quiz.answer), 0)
        }

        //次へ
        requireView().findViewById<TextView>(R.id.ans_next).setOnClickListener { view ->
            listenerQuiz?.onChangeToNext(view as TextView)
            // The button is disabled right after requesting the next question and re-enabled 150
            // ms later, so rapid taps cannot trigger several changes.
            view.isClickable = false
            view.isEnabled = false
            runnable = Runnable{
                view.isClickable = true
                view.isEnabled = true
            }
            // runnable is shared with setCheckButton; reassigning it only replaces the field, and
            // each runnable already posted still runs.
            handler.postDelayed(runnable, 150)
        }

        //nend
        if(currentAnsFragment.findViewById<View>(R.id.ans_nend) != null){

            // Free users load an ad on every fourth question (currentQuizNum 0, 4, 8 and so on).
            // Otherwise removeAd is called, which removes the view only for purchasers.
            if(!ControllerBilling(context).getInstance().isPurchased && currentQuizNum % 4 == 0){
                requireView().findViewById<NendAdView>(R.id.ans_nend).loadAd()
            } else {
                removeAd(context)
            }

        }

    }

    /**
     * Styles the check button to match isChecked, then blocks further taps on it for 150 ms.
     */
    fun setCheckButton(
        check_button: TextView,
        isChecked: Boolean,
        checkedBack: Drawable,
        notCheckedBack: Drawable
    ){

        if(isChecked){
            check_button.background = checkedBack
            check_button.setTextColor(Color.WHITE)
            check_button.text = "チェックを外す"
        }else{
            check_button.background = notCheckedBack
            // The unchecked state uses opaque orange-red text on notCheckedBack.
            check_button.setTextColor(Color.argb(255, 255,64,24))
            check_button.text = "チェックをする"
        }

        check_button.isClickable = false
        check_button.isEnabled = false
        runnable = Runnable {
            check_button.isClickable = true
            check_button.isEnabled = true
        }
        handler.postDelayed(runnable, 150)
    }

    /**
     * Detaches the ad view from its parent only for purchasers; the null lookup keeps a repeat
     * call from failing once the view is gone.
     */
    override fun removeAd(context: Context) {
        if(ControllerBilling(context).getInstance().isPurchased){
            if(currentAnsFragment.findViewById<View>(R.id.ans_nend) != null){
                val adView = requireView().findViewById<NendAdView>(R.id.ans_nend)
                (adView.parent as ViewGroup).removeView(adView)
            }
        }
    }

    /**
     * Shows the balloon only while the current quiz is unchecked, and a tap on the balloon hides
     * it again.
     */
    fun popUpBalloon(){
        if(!isChecked){
            requireView().findViewById<RelativeLayout>(R.id.ans_balloon_container).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.ans_balloon_container).setOnClickListener {
                it.visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The dialog is null until a DialogFragment has been shown, so both checks are needed
        // before dismissing.
        if(myDialog.dialog != null && myDialog.dialog!!.isShowing) myDialog.dismiss()
    }
}
