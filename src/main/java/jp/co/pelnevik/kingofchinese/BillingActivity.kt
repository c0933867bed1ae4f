/*
 * Shows one monthly subscription offer and runs its purchase through Google Play Billing. onStart
 * resets the screen, shows a loading mask and disables the buy button, then setUp builds the
 * BillingClient and connects. Once setup succeeds, getAllSkuDetailsAsync starts the SKU-details
 * and purchase-history queries side by side. They share done, isPurchasedBefore and flowParams:
 * setActivityPrice waits for done, fills in the prices, hides trial text for past subscribers and
 * enables the button. onClickedPurchase needs the flowParams from the details query, and the
 * purchases listener then acknowledges, reports and finishes.
 */
package jp.co.pelnevik.kingofchinese

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingActivity : AppCompatActivity() {
    lateinit var clientStateListener: BillingClientStateListener
    lateinit var flowParams: BillingFlowParams
    lateinit var billingClient: BillingClient
    private lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    private lateinit var purchaseUpdateListener: PurchasesUpdatedListener
    /**
     * Set to true only by the purchase-history callback, and reset in onCreate; setActivityPrice
     * polls this flag before it touches the UI.
     */
    private var done = false
    /**
     * True when any history record matches skuSUBS; setActivityPrice then hides the free-trial
     * wording.
     */
    private var isPurchasedBefore = false

    private val TermsOfUse = "https://app-docs.example/tou"
    private val PrivacyPolicy = "https://app-docs.example/policy"
    private val skuSUBS = "jp.co.pelnevik.kingofchinese.trainingplan"
    private var trainingPlanPrice = ""
    /**
     * Stays empty until onClickedPurchase sets it, so the Adjust event is tracked only for
     * purchases started from this screen's button.
     */
    private var eventToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        done = false
    }

    override fun onStart() {
        super.onStart()
        findViewById<ScrollView>(R.id.billing_scroll).apply {
            isSmoothScrollingEnabled = false
        }
        // Smooth scrolling is turned off around fullScroll so the jump to the top happens at once,
        // with no animation.
        findViewById<ScrollView>(R.id.billing_scroll).fullScroll(View.FOCUS_UP)
        findViewById<ScrollView>(R.id.billing_scroll).apply{
            isSmoothScrollingEnabled = true
        }
        // The mask and the disabled button stay in place until setActivityPrice runs with done set
        // to true.
        findViewById<View>(R.id.mask_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.billing_body_button).let {
            it.isClickable = false
            it.isEnabled = false
        }
        // Runs on every onStart, so each return to the foreground builds a new BillingClient and
        // new listeners.
        setUp()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A restored instance is not reused; CLEAR_TOP removes any activities stacked above an
        // existing SplashActivity in the task.
        val i = Intent(this,SplashActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
    }

    override fun onResume() {
        super.onResume()
        ControllerBilling(this).getInstance().startBillingServiceConnection()
    }

    fun setUp(){
        // On OK with a non-null list, it tracks the event, acknowledges each purchase and forwards
        // only the PURCHASED ones. It finishes even when none are complete, for example when all
        // are PENDING. On any other code, including USER_CANCELED, nothing happens and the screen
        // stays open.
        purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    if (eventToken != "")
                        Adjust.trackEvent(AdjustEvent(eventToken))
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                    val completedPurchases = purchases.filter {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }
                    if (completedPurchases.isNotEmpty())
                        onPurchased(completedPurchases)
                    finish()
                }
            } else if (billingResult != null) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                    }
                    else -> {
                    }
                }
            }
        }
        // enablePendingPurchases lets pending purchases reach the listener with state PENDING;
        // handlePurchase skips them.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchaseUpdateListener)
            .build()
        clientStateListener = object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Reconnect right away.
                startBillingServiceConnection()
            }
            // Loading goes on only with an OK setup result; otherwise the mask stays up and the
            // button stays disabled.
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready; load SKU details and purchase history.
                    getAllSkuDetailsAsync()
                }
            }
        }
        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener() {

        }
        startBillingServiceConnection()
    }

    private fun getAllSkuDetailsAsync() {
        val params1 = SkuDetailsParams.newBuilder().apply {
            setType(BillingClient.SkuType.SUBS)
            setSkusList(mutableListOf<String?>().also {
                it.add(skuSUBS)
            })
        }.build()
        billingClient.querySkuDetailsAsync(params1) { result: BillingResult, list: MutableList<SkuDetails>? ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                if (list != null) {
                    for (skuDetails in list) {
                        // Price and flowParams are set only on an exact SKU match. If the SKU is
                        // not returned, flowParams stays uninitialized and the purchase button
                        // does nothing.
                        if (skuDetails.sku == skuSUBS) {
                            trainingPlanPrice = skuDetails.price
                            setActivityPrice(trainingPlanPrice)
                            flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails).build()
                        }
                    }
                }
            }
        }
        // Runs at the same time as the details query. done is set only on an OK result, even when
        // the list is empty, so a failed history query leaves setActivityPrice polling.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { billingResult, purchaseHistoryRecordList ->
            if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchaseHistoryRecordList != null && purchaseHistoryRecordList.size > 0) {
                    for (purchase in purchaseHistoryRecordList) {
                        if (purchase.sku == skuSUBS) {
                            isPurchasedBefore = true
                        }
                    }
                }
                done = true
            }
        }
    }

    private fun startBillingServiceConnection() {
        // Guards against calls made before setUp has assigned both lateinit fields, which would
        // otherwise throw UninitializedPropertyAccessException.
        if (::billingClient.isInitialized
            && ::clientStateListener.isInitialized
        ) {
            billingClient.startConnection(clientStateListener)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only completed, unacknowledged purchases are acknowledged, so repeat deliveries of an
        // acknowledged purchase send no second request.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }

    private fun setActivityPrice(price: String){
        // Wait until the purchase history has been checked.
        if (!done) {
            // Retries every 50 ms. For example, if history arrives 120 ms after the details, about
            // three retries run before the UI is filled.
            Handler().postDelayed({
                setActivityPrice(price)
            }, 50)
        } else {
            findViewById<TextView>(R.id.billing_body_price).text = "$price / 月"
            findViewById<TextView>(R.id.billing_body_button).text = "無料体験を開始"
            findViewById<TextView>(R.id.billing_bottom_price).text = "($price / 月)"
            // For a returning subscriber, the bottom trial text is made fully transparent (alpha
            // 0), the trial views are removed and the button gets the non-trial label.
            if (isPurchasedBefore) {
                findViewById<TextView>(R.id.billing_bottom_trial).setTextColor(
                    Color.argb(0, 255,255,255))
                findViewById<View>(R.id.billing_body_trial).visibility = View.GONE
                findViewById<View>(R.id.billing_body_trial_description).visibility = View.GONE
                findViewById<TextView>(R.id.billing_bottom_trial).setTextColor(
                    Color.argb(0,255,255,255))
                findViewById<TextView>(R.id.billing_body_button).text = "登録する"
            }
            // Removing the mask and enabling the button happen only here, after both queries have
            // reported.
            findViewById<View>(R.id.mask_loading).visibility = View.GONE
            findViewById<TextView>(R.id.billing_body_button).let {
                it.isClickable = true
                it.isEnabled = true
            }
        }
    }

    fun onClickedClose(view: View){
        // Close first dismisses the terms or policy WebView if it is showing, and finishes the
        // activity only when it is already hidden.
        val mWebView = findViewById<WebView>(R.id.billing_webview)
        if (mWebView.visibility != View.VISIBLE)
            finish()
        else
            mWebView.visibility = View.GONE
    }

    fun onClickedTerms(view: View){
        val mWebView = findViewById<WebView>(R.id.billing_webview)
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        mWebView.webViewClient = object: WebViewClient() {
        }
        mWebView.loadUrl(TermsOfUse)
        mWebView.visibility = View.VISIBLE
    }

    fun onClickedPolicy(view: View){
        val mWebView = findViewById<WebView>(R.id.billing_webview)
        mWebView.webViewClient = object: WebViewClient() {
        }
        mWebView.loadUrl(PrivacyPolicy)
        mWebView.visibility = View.VISIBLE
    }

    fun onClickedPurchase(view: View){
        // Does nothing until the SKU details have arrived, and also when the device reports that
        // subscriptions are not supported.
        if (::flowParams.isInitialized) {
            val responseCode = billingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS
            ).responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // The token is set before the flow launches, so the purchases listener can track
                // it when a purchase succeeds.
                eventToken = "ADJUST_EVENT_TOKEN"
                billingClient.launchBillingFlow(this, flowParams)
            }
        }
    }

    fun onPurchased(purchases: List<Purchase>) {
        // Passes the completion to ControllerBilling; the purchases list itself is not used here.
        ControllerBilling(this).getInstance().onPurchased()
    }
}
