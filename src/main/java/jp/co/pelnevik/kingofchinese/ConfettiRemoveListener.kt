/*
 * Removes its view from the parent when an animation ends, so confetti leaves the layout; start,
 * cancel and repeat do nothing.
 */
package jp.co.pelnevik.kingofchinese

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

class ConfettiRemoveListener(private val view: View) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {

        // A view that is already detached is skipped; the parent is cast to ViewGroup.
        if (view.parent != null) {
            (view.parent as ViewGroup).removeView(view)
        }
    }

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}

}
