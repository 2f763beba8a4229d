// Stand-in for ML Kit's model management (com.google.mlkit:common), which is not served here:
// only the members that BubbleViewModel calls. A model counts as downloaded once download() has
// completed; the list is kept in the app's own preferences, and English is always there.
package com.google.mlkit.common.model

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.Executors

abstract class RemoteModel(val modelName: String)

class DownloadConditions private constructor() {
    class Builder {
        fun requireWifi() = this
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val prefs get() = ActivityThread.currentApplication().getSharedPreferences("mlkit-models", 0)

    /** The names of the downloaded models; English ships with the library. */
    internal fun downloaded(): Set<String> = prefs.getStringSet("models", emptySet())!! + "en"

    private fun change(name: String, add: Boolean) = Tasks.call(worker) {
        val names = prefs.getStringSet("models", emptySet())!!
        prefs.edit().putStringSet("models", if (add) names + name else names - name).commit()
        null as Void?
    }

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> = Tasks.call(worker) {
        downloaded().map { type.cast(TranslateRemoteModel.Builder(it).build()) }.toSet()
    }

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> = change(model.modelName, true)

    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> = change(model.modelName, false)

    companion object {
        /** Completes the tasks off the main thread, as the service does; listeners run on the main thread. */
        internal val worker = Executors.newCachedThreadPool()
        private val instance = RemoteModelManager()
        @JvmStatic fun getInstance() = instance
    }
}
