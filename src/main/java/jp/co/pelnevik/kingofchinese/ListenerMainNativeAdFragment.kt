/*
 * Declares three no-argument callbacks: onCompletePlayAd, onChangedFragment and
 * onReturnedFragment.
 */
package jp.co.pelnevik.kingofchinese

class ListenerMainNativeAdFragment {
    interface MyFragmentListener {
        fun onCompletePlayAd()
        fun onChangedFragment()
        fun onReturnedFragment()
    }
}
