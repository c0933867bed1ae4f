/*
 * Declares one callback with no arguments, onDeterminedPurchased.
 */
package jp.co.pelnevik.kingofchinese

class ListenerBilling {
    interface MyBillingListener {
        fun onDeterminedPurchased()
    }
}
