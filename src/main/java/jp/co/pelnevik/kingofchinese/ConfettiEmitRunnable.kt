/*
 * Singleton Runnable whose run does nothing; posting it has no effect.
 */
package jp.co.pelnevik.kingofchinese

internal object ConfettiEmitRunnable: Runnable {
    override fun run() {
    }
}
