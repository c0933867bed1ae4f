/*
 * Launches the app once from a clean process and checks the first screen: the title, zero
 * progress, the ticket header, the rule dialog shown at start, and that Adjust and Flurry report
 * themselves started.
 */
package jp.co.pelnevik.kingofchinese

import android.widget.TextView
import com.adjust.sdk.Adjust
import com.flurry.android.FlurryAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    @Test
    fun firstLaunchShowsStatusTicketsAndRules() {
        val main = AppHost.launch()
        assertEquals("中国語の王様", main.findViewById<TextView>(R.id.main_title).text.toString())
        assertEquals("0％", main.findViewById<TextView>(R.id.ratio_simple).text.toString())
        assertEquals("10", main.findViewById<TextView>(R.id.main_ticket_num).text.toString())
        // The rest-time field is expected to read (M A X), not a mm : ss countdown like the one
        // TicketTest checks.
        assertEquals("(M A X)", main.findViewById<TextView>(R.id.main_ticket_resttime).text.toString())
        // The cast throws if display_rule was never added, so a missing dialog fails the test
        // here.
        val rules = main.supportFragmentManager.findFragmentByTag("display_rule") as DialogFragment
        assertEquals(30, rules.dialog_id)
        assertEquals("月額：¥600", rules.dialog!!.findViewById<TextView>(R.id.dialog_rule_price).text.toString())
        // Analytics started with the application and the main screen.
        assertTrue(Adjust.isEnabled())
        assertTrue(FlurryAgent.isSessionActive())
    }
}
