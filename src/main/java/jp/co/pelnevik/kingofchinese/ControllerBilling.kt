/*
 * Tracks whether the user holds the training-plan subscription through Google Play Billing and
 * reports each monthly renewal or lapse to Adjust. The first getInstance call builds the shared
 * BillingClient and starts a connection. When setup succeeds, the subscription price is fetched
 * asynchronously and the purchases are scanned; that scan sets the purchased flag and then runs
 * the monthly check against a billing date kept in SharedPreferences. All state lives in the
 * companion object, so every instance reads the same flags. isPurchased, isDone and price stay
 * false or empty until those callbacks have run.
 */
package jp.co.pelnevik.kingofchinese

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.Calendar

class ControllerBilling (val givenContext: Context) {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var _instance: ControllerBilling? = null
        /**
         * One client per process, created by the first getInstance call.
         * startBillingServiceConnection does nothing while it is null.
         */
        private var billingClient: BillingClient? = null
        private var clientStateListener: BillingClientStateListener? = null
        private var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener? = null

        /**
         * Set to true only when a purchased training-plan subscription is found. Nothing in this
         * class sets it back to false.
         */
        private var purchased = false
        /**
         * Becomes true once the SKU details callback has stored the training-plan price.
         */
        private var done = false

        private var prefBilling: SharedPreferences? = null
        private var editorBilling: SharedPreferences.Editor? = null
        /**
         * Empty until the SKU details callback fills it with the price string from SkuDetails.
         */
        private var priceText = ""
    }
    private val trainingPlan = "jp.co.pelnevik.kingofchinese.trainingplan"
    private val prefNameBilling = "PREF_BILLING"

    @get:JvmName("getIsPurchased")
    val isPurchased: Boolean
        get() {
            return purchased
        }
    @get:JvmName("getIsDone")
    val isDone: Boolean
        get() {
            return done
        }
    val price: String
        get() {
            return priceText
        }

    /**
     * Only the first instance that calls this wires everything up, and that instance is returned
     * to every later caller. Its context is therefore the one the client and the preferences use.
     */
    fun getInstance(): ControllerBilling {
        if (_instance == null) {
            _instance = this

            billingClient = BillingClient.newBuilder(givenContext)
                .enablePendingPurchases()
                .setListener(object: PurchasesUpdatedListener {
                    // Purchase updates are ignored here. A new purchase is picked up when
                    // onPurchased reconnects and the setup callback queries purchases again.
                    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {}
                }).build()
            clientStateListener = object: BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult?) {
                    // Any response other than OK leaves the price and the purchase state unset
                    // until a later connection succeeds.
                    if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                        getAllSkuDetailsAsync()
                        // queryPurchases returns synchronously, so the purchase scan and the
                        // monthly check both run inside this setup callback.
                        querySubscriptionPurchases(billingClient?.queryPurchases(BillingClient.SkuType.SUBS))
                    }
                }
                // Reconnects with the same listener, so a successful reconnect repeats both
                // queries.
                override fun onBillingServiceDisconnected() { startBillingServiceConnection() }
            }
            acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {}

            prefBilling = givenContext.getSharedPreferences(prefNameBilling, Context.MODE_PRIVATE)
            // A single editor is created here and reused by every later write in this class.
            editorBilling = prefBilling?.edit()

            startBillingServiceConnection()
        }
        return _instance!!
    }
    fun startBillingServiceConnection() {
        // Before getInstance has run, both fields are null and this call does nothing.
        if (billingClient != null && clientStateListener != null) billingClient?.startConnection(clientStateListener!!)
    }
    private fun getAllSkuDetailsAsync() {
        val querySkuDetailsParams = SkuDetailsParams
            .newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(mutableListOf(trainingPlan))
            .build()
        billingClient?.querySkuDetailsAsync(querySkuDetailsParams, object: SkuDetailsResponseListener{
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: MutableList<SkuDetails>?
            ) {
                // Only the training-plan SKU sets the price. A non-OK response or a null list
                // leaves done false.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList){
                        if (skuDetails.sku == trainingPlan) {
                            priceText = skuDetails.price
                            done = true
                        }
                    }
                }
            }
        })
    }
    private fun querySubscriptionPurchases(purchasesResult: Purchase.PurchasesResult?) {
        if (purchasesResult != null && purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchasesResult.purchasesList){
                if (purchase.sku == trainingPlan && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // The acknowledgement result is ignored. If it does not go through, the
                    // purchase still reports isAcknowledged false on the next setup, and it is
                    // acknowledged again there.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient?.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
                    }
                    // The flag is set without waiting for the acknowledgement to finish.
                    purchased = true
                }
            }
        }

        // The monthly check runs even when the result is null or not OK, using whatever value
        // purchased already held.
        checkBillingContinued()
    }
    private fun checkBillingContinued() {
        // -1 means no billing date is recorded, either before the first purchase or after a lapse
        // has been reported.
        val dateBilling = prefBilling?.getLong("date_billing", -1) ?: -1
        if (dateBilling > 0) {
            // The comparison uses the device clock through Firebase Timestamp.now.
            val today = com.google.firebase.Timestamp.now().toDate()
            //前回の課金日から1ヶ月経過していれば，継続か解約かをAdjustに送る
            if (today.time >= getNextMonth(dateBilling)) {
                if (purchased) {
                    // The anchor moves forward by exactly one month, not to today. With an anchor
                    // of Jan 10 and today Mar 15, this writes Feb 10. The next setup then finds
                    // Mar 10 has also passed and reports again.
                    AdjustEvent("ofzeiz").apply { Adjust.trackEvent(this) }

                    editorBilling?.apply {
                        putLong("date_billing", getNextMonth(dateBilling))
                        apply()
                    }
                } else {
                    // The date is cleared to -1, so no further events are sent until onPurchased
                    // records a new date.
                    AdjustEvent("zgsvr1").apply { Adjust.trackEvent(this) }

                    editorBilling?.apply {
                        putLong("date_billing", -1)
                        apply()
                    }
                }
            }
        }
    }
    /**
     * Calendar clamps the day to the end of a shorter month: Jan 31 plus one month gives Feb 28,
     * or Feb 29 in a leap year.
     */
    private fun getNextMonth(date: Long): Long {
        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = date
            add(Calendar.MONTH, 1)
        }
        return calendar.timeInMillis
    }
    /**
     * Records now as the billing anchor and reconnects. The setup callback then rescans purchases
     * and sets purchased.
     */
    fun onPurchased() {
        editorBilling?.apply {
            putLong("date_billing", com.google.firebase.Timestamp.now().toDate().time)
            apply()
        }

        startBillingServiceConnection()
    }
}
