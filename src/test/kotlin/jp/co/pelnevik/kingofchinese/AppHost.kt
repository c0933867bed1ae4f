/*
 * Drives the app through Robolectric the way a device would. newProcess wipes static state before
 * each test. launch walks from the launcher intent through SplashActivity to a loaded
 * MainActivity. startNext builds whatever activity was last requested and records its controller,
 * so tests can later pause, resume or recreate it. waitUntil is the one place time moves: it
 * advances the main looper in 10 ms steps with short real sleeps, so background threads get to
 * post back. The other helpers read preferences, collect list cards and save screenshots.
 */
package jp.co.pelnevik.kingofchinese

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import com.android.billingclient.api.BillingClient
import com.facebook.internal.FacebookInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plays the device's part under Robolectric: a fresh process, the install's permissions and
 * providers, the launcher intent, the SoundPool load a device reports, the next activity that a
 * device would start, and time passing on the main looper.
 */
object AppHost {

    /** Clears the process-wide state a new process would not have. */
    fun newProcess() {
        // Each listed static field is reset by reflection, primitive Booleans to false and
        // everything else to null, so the next getInstance builds a fresh singleton.
        // getDeclaredField throws if a name stops matching a field, which fails every test at
        // once.
        for ((owner, fields) in mapOf(
            ControllerBilling::class.java to listOf("_instance", "purchased", "done"),
            ControllerTicket::class.java to listOf("_instance"),
            ControllerUserStatus::class.java to listOf("_instance"))) {
            for (name in fields) owner.getDeclaredField(name).apply {
                isAccessible = true
                set(null, if (type == Boolean::class.javaPrimitiveType) false else null)
            }
        }
        // Tests that want a purchaser call setPurchasedForTest after this reset, as BillingTest
        // does.
        BillingClient.resetForTest()
        ChineseContract.seriesSet.clear()
        ChineseContract.stagesSetSimple = mutableMapOf()
        ChineseContract.stagesSetTradit = mutableMapOf()
        ChineseContract.done0 = false
        ChineseContract.done1 = false
        ChineseContract.done2 = false
        // Clearing this keeps the previous test's activities from answering controller lookups in
        // the next one.
        controllers.clear()
        challengeQuizNum = 0
        setTimesSpToPx(0f)
        isCheckmodeBeforeRewardAd = false
    }

    /** From the launcher to MainActivity's status screen. */
    fun launch(pictures: Boolean = false): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        if (pictures) picture(splash, "splash")
        // Robolectric's SoundPool does not finish loads by itself, so this load is reported here
        // as successful.
        shadowOf(splash.soundPool).notifyResourceLoaded(R.raw.hanauta, true)
        val main = startNext(splash) as MainActivity
        waitUntil { main.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        return main
    }

    /** The controllers of the activities started here, for pausing and resuming them. */
    val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** Builds and starts the activity that [from] asked for, as a device would. */
    fun startNext(from: Activity): Activity {
        var intent: Intent? = null
        // nextStartedActivity pops the intent from Robolectric's queue, so the first non-null
        // value is kept in intent rather than read a second time.
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // in the foreground.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The cards of a series or stage list. */
    fun cards(main: MainActivity, tag: String): List<View> {
        // Series and stage fragments both keep their cards in tradit_container, so one lookup
        // serves every list tag.
        val container = main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
            .findViewById<LinearLayout>(R.id.tradit_container)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    /** From the status screen to the stage list of the first simplified series. */
    fun openSimpleStages(main: MainActivity) {
        main.findViewById<View>(R.id.status_start_simple).performClick()
        // The counts of two series cards and three stage cards match the other tests. Waiting on
        // them and on the mask means every card is built before the click.
        waitUntil { cards(main, "tag_main_simple").size == 2 && main.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
        cards(main, "tag_main_simple")[0].performClick()
        waitUntil { cards(main, "tag_main_simple_stages").size == 3 && main.findViewById<View>(R.id.mask_loading).visibility == View.GONE }
    }

    /** Lets main-looper time and background work run until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Wall-clock time bounds the wait, and a condition that never holds fails with "timed
            // out" after the given seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves the looper clock 10 ms and runs whatever falls due, then sleeps 2 ms
            // of real time so worker threads can run.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    /** Writes a PNG of the activity's window under target/. */
    fun picture(activity: Activity, name: String) {
        val view = activity.window.decorView
        // A fixed 1080 × 1920 measure and layout gives every picture the same size, whatever the
        // test configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
