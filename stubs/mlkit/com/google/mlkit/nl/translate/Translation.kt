// Stand-in for ML Kit on-device translation (com.google.mlkit:translate), which is not served here:
// only the members that BubbleViewModel calls. A translator fails while the model of its source or
// target language is not downloaded; otherwise it marks its input with the target language.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable

object TranslateLanguage {
    @JvmStatic fun getAllLanguages() = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )
}

class TranslateRemoteModel private constructor(val language: String) : RemoteModel(language) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator : Closeable {
    fun translate(text: String): Task<String>
}

object Translation {
    @JvmStatic fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun translate(text: String): Task<String> = Tasks.call(RemoteModelManager.worker) {
            val missing = listOf(options.sourceLanguage, options.targetLanguage) -
                RemoteModelManager.getInstance().downloaded()
            check(missing.isEmpty()) { "Model not downloaded: $missing" }
            "[${options.targetLanguage}] $text"
        }
        override fun close() {}
    }
}
