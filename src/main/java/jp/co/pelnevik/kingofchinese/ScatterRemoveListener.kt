/*
 * Same end-of-animation removal as ConfettiRemoveListener, for the scattering "GOOD!" label.
 */
package jp.co.pelnevik.kingofchinese

import android.animation.Animator
import android.view.ViewGroup
import android.widget.TextView

class ScatterRemoveListener(private val tv: TextView) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {

        // Skipped when the label is already detached.
        if (tv.parent != null) {
            (tv.parent as ViewGroup).removeView(tv)
        }
    }

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}
}
