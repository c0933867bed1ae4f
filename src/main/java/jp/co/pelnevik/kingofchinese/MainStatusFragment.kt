/*
 * Shows the correct-answer ratio for simplified and traditional script as percentages and progress
 * bars, and holds the start button. onCreateView must run before setStatusFragment, because that
 * method reads the view. setStatusFragment then loads or removes the ad and posts a runnable that,
 * after 250 ms, calls onLoadedCards and enables the button. onDestroyView cancels that runnable.
 * removeAd, the ad-fragment listener hook, drops the ad view once a purchase is recorded.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.math.ceil
import net.nend.android.NendAdView

class MainStatusFragment : Fragment(), ListenerAdFragment.MyFragmentListener {

    /**
     * Root view inflated in onCreateView; reading it earlier throws. setStatusFragment and
     * removeAd look up the ad view through it.
     */
    lateinit var fragment_status: View

    /**
     * Set in setStatusFragment by casting the given context, so that context must implement
     * ListenerMain.MyListener or the cast throws.
     */
    var listenerMain: ListenerMain.MyListener? = null

    /**
     * Handler() binds to the looper of the thread that creates the fragment, and delayed runnables
     * run there.
     */
    var handler = Handler()
    /**
     * Placeholder until setStatusFragment posts the real runnable; it is kept in a field so
     * onDestroyView can remove exactly the one that was posted.
     */
    var runnable = Runnable {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragment_status = inflater.inflate(R.layout.fragment_status, container, false)

        return fragment_status
    }

    fun setStatusFragment(
        allNums: Array<Int>,
        correctNums: Array<Int>,
        context: Context
    ) {

        listenerMain = context as ListenerMain.MyListener

        // ceil rounds up, so any correct answer shows at least 1%. For example, 1 of 3 gives
        // 33.33, which shows as 34. A script with no questions shows 0.
        val ratio_simple = if (allNums[0] > 0) ceil(correctNums[0].toFloat() * 100 / allNums[0]).toInt() else 0
        // Index 0 holds simplified counts and index 1 traditional, matching the two text views and
        // bars below.
        val ratio_tradit = if (allNums[1] > 0) ceil(correctNums[1].toFloat() * 100 / allNums[1]).toInt() else 0

        val text_simple = view!!.findViewById<TextView>(R.id.ratio_simple)
        text_simple.text = ratio_simple.toString() + "％"

        val text_tradit = view!!.findViewById<TextView>(R.id.ratio_tradit)
        text_tradit.text = ratio_tradit.toString() + "％"

        val progress_simple =
            view!!.findViewById<ProgressBar>(R.id.progress_simple)
        val progress_tradit =
            view!!.findViewById<ProgressBar>(R.id.progress_tradit)

        progress_simple.progress = ratio_simple
        progress_tradit.progress = ratio_tradit

        // Tapping start forwards to the host through onClickedStatus.
        view!!.findViewById<TextView>(R.id.status_start_simple).setOnClickListener {
            listenerMain?.onClickedStatus()
        }

        // The start button stays disabled until the delayed runnable below has run
        view!!.findViewById<TextView>(R.id.status_start_simple).isClickable = false
        view!!.findViewById<TextView>(R.id.status_start_simple).isEnabled = false

        // Only a layout that contains the ad view gets an ad; the purchase state decides between
        // loading it and removing it.
        if (fragment_status.findViewById<View>(R.id.status_nend) != null) {
            if (!ControllerBilling(context).getInstance().isPurchased) {
                view!!.findViewById<NendAdView>(R.id.status_nend).loadAd()
            } else {
                removeAd(context)
            }
        }

        // After 250 ms the host is told the cards are loaded and the start button becomes usable.
        runnable = Runnable {

            listenerMain?.onLoadedCards()

            view!!.findViewById<TextView>(R.id.status_start_simple).isClickable = true
            view!!.findViewById<TextView>(R.id.status_start_simple).isEnabled = true

        }
        // The runnable dereferences view!!, so onDestroyView removes it.
        handler.postDelayed(runnable, 250)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing a runnable that already ran or was never posted does nothing.
        handler.removeCallbacks(runnable)
    }

    /**
     * Checks the purchase again itself, so a call made before a purchase leaves the ad in place.
     * After removal the lookup finds nothing, and a second call does nothing.
     */
    override fun removeAd(context: Context) {
        if (ControllerBilling(context).getInstance().isPurchased) {
            if (fragment_status.findViewById<View>(R.id.status_nend) != null) {
                val parentNend =
                    fragment_status.findViewById<View>(R.id.status_nend)
                        .parent as ViewGroup

                parentNend.removeView(view!!.findViewById<NendAdView>(R.id.status_nend))
            }
        }
    }
}
