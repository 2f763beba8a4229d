/*
 * Hosts the Compose UI and passes lifecycle events and system results to the view model. Recording
 * starts only after the microphone permission callback reports a grant. The voice and model lists
 * refresh on every resume, and all activity stops once the screen is no longer visible.
 */
package art.dinkel.bubblefish

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val vm: BubbleViewModel by viewModels()
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording() else vm.permissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BubbleApp(vm, { microphone.launch(Manifest.permission.RECORD_AUDIO) }, ::voiceSettings) }
    }

    override fun onResume() { super.onResume(); vm.refreshVoices(); vm.refreshModels() }

    override fun onStop() { vm.stopAll(); super.onStop() }

    // Opens the first settings screen that exists on this device
    private fun voiceSettings() {
        for (it in listOf(
            Intent("com.android.settings.TTS_SETTINGS"),
            Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA),
            Intent(android.provider.Settings.ACTION_SETTINGS),
        )) {
            // A missing handler throws ActivityNotFoundException, so the loop tries the next
            // intent, and the view model is told only when all three fail.
            try { startActivity(it); return } catch (_: ActivityNotFoundException) {}
        }
        vm.systemSettingsUnavailable()
    }
}
