/*
 * Singleton Runnable with an empty run; posting it changes nothing.
 */
package jp.co.pelnevik.kingofchinese

internal object ConfettiScatterRunnable: Runnable {
    override fun run() {
    }
}
