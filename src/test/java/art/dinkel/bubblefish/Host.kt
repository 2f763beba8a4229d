package art.dinkel.bubblefish

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

// Android's host here is Robolectric: these start MainActivity as Android does, answer what the
// host answers (TextToSpeech's init) and read the screen through Compose's semantics tree.

private var current: Activity? = null

/** Hands state written outside composition to Compose, as its test rule does, and runs the main looper. */
fun idle() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until work finished on other threads has come back and [done] holds. */
fun waitFor(done: () -> Boolean) {
    repeat(1000) { idle(); if (done()) return; Thread.sleep(10) }
    throw AssertionError("timed out")
}

fun launch(): ActivityController<MainActivity> {
    // Android has one Application a process and never empties its main looper; Robolectric does
    // both for each test, but lifecycle's factory keeps the first Application, and Compose's main
    // dispatcher waits for the dispatch and frame that the looper's reset dropped.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also {
        current = it.get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }
}

val ActivityController<MainActivity>.vm get() = ViewModelProvider(get())[BubbleViewModel::class.java]

private fun roots(view: View): List<RootForTest> = (view as? RootForTest)?.let { listOf(it) }
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } }
    ?: emptyList()

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
/** Every node of the screen and its dialogs, merged as accessibility sees them. */
fun nodes(): List<SemanticsNode> {
    idle()
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    // Activities of earlier tests keep their windows: only the current one's and its dialogs count.
    return WindowManagerGlobal.getInstance().windowViews.flatMap(::roots)
        .filter { root -> generateSequence((root as View).context) { (it as? ContextWrapper)?.baseContext }.any { it === current } }
        .flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.rootSemanticsNode) }
}

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

fun shown(text: String) = nodes().any { text in it.text() }

/** Clicks the first node with [text], or the first after the node that shows [after]. */
fun click(text: String, after: String? = null) {
    nodes().dropWhile { after != null && after !in it.text() }.first { it.text() == text }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
