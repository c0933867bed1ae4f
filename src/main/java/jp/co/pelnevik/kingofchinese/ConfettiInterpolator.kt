/*
 * DecelerateInterpolator with its default factor; the celebration animations slow as they end.
 */
package jp.co.pelnevik.kingofchinese

import android.view.animation.DecelerateInterpolator

class ConfettiInterpolator : DecelerateInterpolator() {
}
