package jp.co.pelnevik.kingofchinese

class ListenerBilling {
    interface ListenerBilling_2 {
        fun onDeterminedPurchased()
    }
}
