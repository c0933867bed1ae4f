/*
 * Runs in Robolectric's native graphics mode so views are drawn to real pixels for the screen
 * pictures. AppHost.newProcess is called first inside the test, since the class has no @Before.
 */
package jp.co.pelnevik.kingofchinese

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (README): the launcher, as a device starts it, up to the status screen, with
 * a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppHost.newProcess()
        val main = AppHost.launch(pictures = true)
        AppHost.picture(main, "main_status")
    }
}
