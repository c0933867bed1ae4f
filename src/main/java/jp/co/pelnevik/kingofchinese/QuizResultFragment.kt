/*
 * Shows the end-of-quiz result screen. onCreateView inflates the layout and keeps its root view.
 * The host then calls setResultFragment to fill in the verdict, the score line and the two
 * buttons, to load or remove the banner ad, and sometimes to open a completion dialog. Button taps
 * go back to the host through ListenerQuiz.MyQuizListener, and onPause closes a dialog that is
 * still showing.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.nend.android.NendAdView

class QuizResultFragment : Fragment(),ListenerAdFragment.MyFragmentListener {

    lateinit var currentResultFragment : View
    var listenerQuiz : ListenerQuiz.MyQuizListener? = null
    private var myDialog=DialogFragment()

    //connect this fragment layout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Hides the fragment registered under tag_quiz_result as the view is created; because of
        // the !!, a fragment must already be registered under that tag.
        fragmentManager?.beginTransaction()?.apply { hide(fragmentManager?.findFragmentByTag(tag_quiz_result)!!) }?.commitAllowingStateLoss()
        currentResultFragment=inflater.inflate(R.layout.quiz_fragment_result, container, false)
        return currentResultFragment
    }

    /**
     * Must run after onCreateView, because it reads the view and currentResultFragment; the
     * context has to implement ListenerQuiz.MyQuizListener, or the cast throws.
     */
    fun setResultFragment(currentScore:Int,quizCount:Int,isCleared: Boolean,backIsCleared: Drawable,isCompleteStage:Boolean,context: Context){
        listenerQuiz=context as ListenerQuiz.MyQuizListener
        requireView().findViewById<TextView>(R.id.result_result).background = backIsCleared
        if(isCleared){
            // A score at or above the quiz count reads PERFECT, and any other cleared run reads
            // CLEAR.
            if(currentScore>=quizCount)requireView().findViewById<TextView>(R.id.result_result).text = "PERFECT！"
            else requireView().findViewById<TextView>(R.id.result_result).text = "CLEAR"
        } else{
            requireView().findViewById<TextView>(R.id.result_result).text = "FAILED..."
        }
        // Whole-number percent, rounded down: 2 of 3 gives 66 and 7 of 10 gives 70, while zero
        // quizzes gives 0 instead of dividing by zero.
        val correctRatio=if(quizCount>0)currentScore*100/quizCount else 0
        requireView().findViewById<TextView>(R.id.result_correct_ratio).text = "全${quizCount}問中　${currentScore}問正解！\n\n正答率 $correctRatio ％"
        requireView().findViewById<TextView>(R.id.result_retry).setOnClickListener()
        {
            listenerQuiz?.onSelectedRetry()
        }
        requireView().findViewById<TextView>(R.id.result_return).setOnClickListener()
        {
            listenerQuiz?.onSelectedEnd()
        }
        //init Ad when free
        if(currentResultFragment.findViewById<View>(R.id.result_nend)!=null){
            if(!ControllerBilling(context).getInstance().isPurchased)requireView().findViewById<NendAdView>(R.id.result_nend).loadAd()
            else removeAd(context)
        }
        if(isCompleteStage){
            myDialog=DialogFragment(16)
            myDialog.show(fragmentManager!!,"stages_complete_dialog")
        }
    }

    override fun removeAd(context: Context) {
        if(ControllerBilling(context).getInstance().isPurchased){
            if(currentResultFragment.findViewById<View>(R.id.result_nend)!=null){
                (requireView().findViewById<NendAdView>(R.id.result_nend).parent as ViewGroup).removeView(requireView().findViewById<NendAdView>(R.id.result_nend))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if(myDialog.dialog!=null){
            if(myDialog.dialog!!.isShowing)myDialog.dismiss()
        }
    }
}
