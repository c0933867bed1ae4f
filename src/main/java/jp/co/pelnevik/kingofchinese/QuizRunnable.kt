/*
 * Empty Runnable; QuizActivity holds it until it posts a real one.
 */
package jp.co.pelnevik.kingofchinese

internal object QuizRunnable  : Runnable{
    override fun run() {
    }
}
