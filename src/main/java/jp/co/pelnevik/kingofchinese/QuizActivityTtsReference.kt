package jp.co.pelnevik.kingofchinese

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable property reference to QuizActivity.tts, bound to one activity instance.
 */
internal class QuizActivityTtsReference(receiver_: QuizActivity) :
    MutablePropertyReference0(receiver_) {

    override fun get(): Any? {
        return (this.receiver as QuizActivity).tts
    }

    override val name: String
        get() = "tts"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(QuizActivity::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the tts getter. It must match the property's type.
        return "getTts()Landroid/speech/tts/TextToSpeech;"
    }

    /**
     * Values that are not a TextToSpeech or null throw ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as QuizActivity).tts = value as TextToSpeech?
    }
}
