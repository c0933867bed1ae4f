/*
 * Checks the settings screen of MainActivity. The sound switch and the volume bar must save
 * through ControllerUserStatus, update doPlaySE and soundVolume, and speak a sample. Each slider
 * must speak with the other slider's stored value. The contact, review and license entries must
 * start an intent, show a toast or open a dialog.
 */
package jp.co.pelnevik.kingofchinese

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    @Before
    fun newProcess() = AppHost.newProcess()

    private fun openSettings(): MainActivity {
        val main = AppHost.launch()
        main.findViewById<View>(R.id.main_setting).performClick()
        // The settings count as open only once mask_loading is GONE.
        AppHost.waitUntil { main.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        return main
    }

    @Test
    fun switchesAndSeekBarsSaveTheSettingAndSpeakASample() {
        val main = openSettings()
        main.findViewById<Switch>(R.id.setting_play_se).performClick()
        val volume = main.findViewById<SeekBar>(R.id.setting_volume)
        volume.progress = 100
        // Setting progress in code never calls onStopTrackingTouch, so the test calls the listener
        // itself, as a finger lifting off the bar would.
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)

        val saved = ControllerUserStatus(main).getInstance().loadUserSetting()
        assertFalse(saved.doPlaySE)
        // Progress 100 is expected to read back as volume 1.0f.
        assertEquals(1.0f, saved.volume)
        assertFalse(doPlaySE)
        assertEquals(1.0f, soundVolume)
        assertEquals("谢谢你的下载", shadowOf(main.tts).lastSpokenText)
    }

    @Test
    fun eachSliderSpeaksWithTheOtherStoredValue() {
        for (slider in listOf(R.id.setting_pronrate, R.id.setting_volume)) {
            // Each slider gets a fresh process with pronounceRate 2.0 and volume 0.8 stored, so
            // one case cannot see the other's change.
            AppHost.newProcess()
            AppHost.prefs("PREF_USER").edit().putFloat("pronounceRate", 2.0f).putFloat("volume", 0.8f).commit()
            val main = openSettings()
            val bar = main.findViewById<SeekBar>(slider)
            bar.progress = 25
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            // TextToSpeech keeps the speech rate in its private mParams as an int scaled by 100,
            // read here by reflection, so the stored 2.0 shows as the 200 expected when the volume
            // bar moves.
            val rate = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(main.tts) as Bundle
            if (slider == R.id.setting_pronrate) assertEquals(0.8f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
            else assertEquals(200, rate.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        }
    }

    @Test
    fun linksStartTheirIntentOrToastAndDialogsOpen() {
        val main = openSettings()
        main.findViewById<View>(R.id.setting_contact).performClick()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so the review link takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        main.findViewById<View>(R.id.setting_review).performClick()
        assertEquals("移動しようとしているページを開くためのアプリが見つかりません。", ShadowToast.getTextOfLatestToast())

        main.findViewById<View>(R.id.setting_license).performClick()
        AppHost.waitUntil { main.supportFragmentManager.findFragmentByTag("license_dialog") != null }
        val license = main.supportFragmentManager.findFragmentByTag("license_dialog") as DialogFragment
        assertEquals("使用ライセンス", license.dialog!!.findViewById<TextView>(R.id.dialog_close_title).text.toString())
    }
}
