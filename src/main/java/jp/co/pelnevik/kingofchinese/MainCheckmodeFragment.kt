/*
 * Shows how many questions are checked for each script and wires a start button for each. A tap
 * hands the script index to the activity's listener, or shows dialog 21 when the count is zero.
 * setCheckmodeFragment fills the views and then, 250 ms later, reports onLoadedCards.
 * resetCheckmodeFragment cancels that pending report and blanks the views. Both reach the views
 * through requireView, so they may run only while the fragment has its view. onPause closes
 * whichever dialog the last empty tap opened.
 */
package jp.co.pelnevik.kingofchinese

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * Check mode tab: how many questions are checked per script, and a button each that plays them.
 * Index 0 is traditional and 1 simplified, as in checkNumCheckmode.
 */
class MainCheckmodeFragment : Fragment() {
    var listenerMain: ListenerMain.MyListener? = null
    var handler: Handler = Handler()
    /**
     * Starts as a no-op, so resetCheckmodeFragment can remove it even before setCheckmodeFragment
     * has posted anything.
     */
    var runnable = Runnable { }
    /**
     * Each empty tap replaces this with a new DialogFragment(21), and onPause can only dismiss the
     * latest one.
     */
    private var myDialog = DialogFragment()

    /**
     * numViews, startViews and the nums argument are indexed by the same i, so all three must keep
     * the same order and length.
     */
    private val numViews = arrayOf(R.id.checkmode_num_tradit, R.id.checkmode_num_simple)
    private val startViews = arrayOf(R.id.checkmode_start_tradit, R.id.checkmode_start_simple)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Hidden until MainActivity shows the check mode tab.
        fragmentManager?.beginTransaction()?.hide(fragmentManager?.findFragmentByTag("tag_main_checkmode")!!)?.commitAllowingStateLoss()

        return inflater.inflate(R.layout.fragment_checkmode, container, false)
    }

    /**
     * @param nums checked questions, [0] = traditional, [1] = simplified
     */
    fun setCheckmodeFragment(nums: Array<Int>) {
        // The hosting activity must implement ListenerMain.MyListener, or this cast throws.
        listenerMain = activity as ListenerMain.MyListener

        for (i in numViews.indices) {
            requireView().findViewById<TextView>(numViews[i]).text = "${nums[i]}問"
            requireView().findViewById<TextView>(startViews[i]).setOnClickListener {
                // The click lambda captures nums, so a tap uses the counts passed in this call.
                // For example, nums = [0, 2] makes the traditional button show dialog 21 and the
                // simplified one call onSelectedModeCheck(1).
                if (nums[i] > 0) {
                    listenerMain?.onSelectedModeCheck(i)
                } else {
                    myDialog = DialogFragment(21)
                    myDialog.show(parentFragmentManager, "no_checkmode_dialog")
                }
            }
        }

        // Kept in the field rather than a local so that resetCheckmodeFragment can remove this
        // exact runnable.
        runnable = Runnable {
            listenerMain?.onLoadedCards()
        }
        handler.postDelayed(runnable, 250)
    }

    fun resetCheckmodeFragment() {
        // Removing the callback first keeps a stale onLoadedCards from firing after the views are
        // cleared.
        handler.removeCallbacks(runnable)
        for (i in numViews.indices) {
            requireView().findViewById<TextView>(numViews[i]).text = ""
            // A null listener makes the buttons do nothing until the next set call supplies new
            // counts.
            requireView().findViewById<TextView>(startViews[i]).setOnClickListener(null)
        }
    }

    override fun onPause() {
        super.onPause()
        // dialog stays null until the DialogFragment has built its Dialog, so the placeholder from
        // the field initializer is never dismissed.
        if (myDialog.dialog != null && myDialog.dialog!!.isShowing) myDialog.dismiss()
    }
}
