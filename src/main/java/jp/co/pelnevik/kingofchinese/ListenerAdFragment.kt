/*
 * Declares one callback, removeAd, which receives a Context.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Context

class ListenerAdFragment{
    //Fragment間リスナー一覧，AdFragment編
    interface MyFragmentListener {
        fun removeAd(context: Context)
    }
}
