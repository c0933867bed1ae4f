/*
 * Opens every numbered dialog and checks that it shows visible text. It then follows the share
 * dialog's button into a chooser whose stream URI uses the app's FileProvider. It checks that a
 * dialog rebuilt when its activity is recreated keeps its ID and content. Last, it checks that
 * random plan pop-ups reach unpaid users but never purchasers.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    /**
     * Walks the view tree depth first and collects visible, non-blank texts, so a dialog passes
     * only if at least one visible TextView has content.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE && view.text.isNotBlank()) listOf(view.text.toString()) else listOf()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun everyDialogOpensWithItsTexts() {
        val main = AppHost.launch()
        // The failure message names the dialog ID, so an ID the constructor cannot build shows up
        // directly.
        for (id in 1..31) {
            DialogFragment(id).show(main.supportFragmentManager, "dialog$id")
            // Runs the show transaction now, so the lookup on the next line finds the fragment.
            main.supportFragmentManager.executePendingTransactions()
            val dialog = (main.supportFragmentManager.findFragmentByTag("dialog$id") as DialogFragment).dialog!!
            assertTrue("dialog $id", dialog.isShowing && texts(dialog.window!!.decorView).isNotEmpty())
            // Dialog 9 stays open so that its share button can be pressed after the loop.
            if (id != 9) dialog.dismiss()
        }
        // Instagram: the asset picture is shared through the FileProvider.
        val share = main.supportFragmentManager.findFragmentByTag("dialog9") as DialogFragment
        share.dialog!!.findViewById<View>(R.id.dialog_three_bottombutton).performClick()
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(3, chooser.requestCode)
        // The chooser wraps the real share intent in EXTRA_INTENT. Its stream must be a content
        // URI from the app's FileProvider authority.
        val stream = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("jp.co.pelnevik.kingofchinese.fileprovider", stream.authority)
        // A non-empty file in filesDir shows the picture was written out before it was shared.
        assertTrue(File(main.filesDir, "instagram_share_image.png").length() > 0)
    }

    @Test
    fun aDialogKeepsItsIdWhenItsActivityIsRecreated() {
        val main = AppHost.launch()
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // dialog, so its ID and price text must come back in the new instance.
        val again = AppHost.controllers[main]!!.recreate().get() as MainActivity
        val rules = again.supportFragmentManager.findFragmentByTag("display_rule") as DialogFragment
        assertEquals(30, rules.dialog_id)
        assertEquals("月額：¥600", rules.dialog!!.findViewById<TextView>(R.id.dialog_rule_price).text.toString())
    }

    private fun popUp(main: MainActivity): DialogFragment? {
        // popUpDialog decides at random, so it is tried up to 1000 times, and null means no pop-up
        // ever appeared.
        repeat(1000) {
            main.popUpDialog()
            main.supportFragmentManager.executePendingTransactions()
            main.supportFragmentManager.findFragmentByTag("random_dialog")?.let { return it as DialogFragment }
        }
        return null
    }

    @Test
    fun planPopUpsShowForUnpaidUsersOnly() {
        assertTrue(popUp(AppHost.launch())!!.dialog_id in 5..7)
        // A fresh process is needed so that the billing singleton picks up the purchase set on the
        // next line.
        AppHost.newProcess()
        BillingClient.setPurchasedForTest("jp.co.pelnevik.kingofchinese.trainingplan")
        assertNull(popUp(AppHost.launch()))
    }
}
