/*
 * Checks both billing states from the user's side. An unpaid launch shows the monthly price, opens
 * and closes the terms, does not finish the billing screen on a start tap and still loads the
 * status ad. A launch with the plan already purchased shows unlimited tickets and has no ad views
 * on the status screen or in the stage list.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import net.nend.android.NendAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    @Test
    fun billingScreenShowsThePriceOpensTermsAndStaysUnpaid() {
        val main = AppHost.launch()
        // Built straight from an intent rather than through startNext, so this activity is not
        // recorded in AppHost.controllers.
        val billing = Robolectric.buildActivity(BillingActivity::class.java, Intent(main, BillingActivity::class.java)).setup().get()
        AppHost.waitUntil { billing.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        assertEquals("¥600 / 月", billing.findViewById<TextView>(R.id.billing_body_price).text.toString())
        assertEquals("無料体験を開始", billing.findViewById<TextView>(R.id.billing_body_button).text.toString())

        billing.onClickedTerms(billing.findViewById(R.id.billing_body_button))
        assertEquals(View.VISIBLE, billing.findViewById<WebView>(R.id.billing_webview).visibility)
        billing.onClickedClose(billing.findViewById(R.id.billing_body_button))
        assertEquals(View.GONE, billing.findViewById<WebView>(R.id.billing_webview).visibility)

        billing.findViewById<View>(R.id.billing_body_button).performClick()
        // runCatching swallows the one-second timeout. The assertion wants the screen to stay
        // open, so the timeout is the passing case.
        runCatching { AppHost.waitUntil(1) { billing.isFinishing } }
        assertFalse(billing.isFinishing)
        assertFalse(ControllerBilling(billing).getInstance().isPurchased)
        // Ads for the unpaid user.
        assertTrue(main.findViewById<NendAdView>(R.id.status_nend).isLoaded)
    }

    @Test
    fun purchaserHasNoAdsAndEndlessTickets() {
        // Set before launch so that the billing controller finds the purchase from its first
        // query.
        BillingClient.setPurchasedForTest("jp.co.pelnevik.kingofchinese.trainingplan")
        val main = AppHost.launch()
        assertEquals("∞", main.findViewById<TextView>(R.id.main_ticket_num).text.toString())
        // assertNull means the ad view is absent from the hierarchy, not merely hidden.
        assertNull(main.findViewById<View>(R.id.status_nend))
        AppHost.openSimpleStages(main)
        // The stage list shares the series list's ad view ID, and that view must also be gone for
        // a purchaser.
        assertNull(main.supportFragmentManager.findFragmentByTag("tag_main_simple_stages")!!.requireView().findViewById<View>(R.id.nend_video))
    }
}
