/*
 * Declares a single share callback that takes an integer share tag.
 */
package jp.co.pelnevik.kingofchinese

/***************************************************************
リスナー
 *************************************************************/
class ListenerShare {
    interface shareListener {
        fun onShare(share_tag: Int)
    }
}
