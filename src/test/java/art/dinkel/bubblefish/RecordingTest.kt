/*
 * Tests the recording path under Robolectric. The shadow AudioRecord plays scripted 16 kHz
 * samples, and a small pack served locally makes German recognition ready. record clicks
 * Aufnehmen, waits until every sample is read, clicks Stopp and waits for recognition to end.
 * AudioGate's thresholds and RecordingRequest's start and stop rules are also checked directly.
 */
package art.dinkel.bubblefish

import android.Manifest
import android.content.pm.PackageManager
import kotlin.math.sin
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val models = Models()
    /**
     * The audio source advances this on the recording thread while the test thread polls it.
     */
    @Volatile private var delivered = 0

    @After fun stop() = models.stop()

    /** The microphone hears [samples] at 16 kHz, then nothing. */
    private fun microphone(samples: ShortArray) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Hands out at most what is left; once every sample is read it returns 0.
                val n = minOf(size, samples.size - delivered)
                samples.copyInto(data, offset, delivered, delivered + n)
                delivered += n
                return n
            }
        }
    }

    /**
     * A sine of amplitude 8000, well above the level check's minimum.
     */
    private fun tone(count: Int) = ShortArray(count) { (8000 * sin(it * 0.05)).toInt().toShort() }

    /** Grants the microphone and installs a speech pack for German through models.example. */
    private fun ready(): BubbleViewModel {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        models.serve()
        val vm = launch().vm
        models.install(vm, models.pack("de", Random(7).nextBytes(1000), "de"))
        return vm
    }

    private fun record(vm: BubbleViewModel, samples: ShortArray) {
        microphone(samples)
        click("Aufnehmen")
        waitFor { delivered == samples.size }
        click("Stopp")
        waitFor { !vm.asrBusy }
    }

    @Test fun recordingBecomesTheOriginalAndTheReview() {
        val vm = ready()
        record(vm, tone(32_000))
        // 32,000 samples at 16 kHz are 2.0 seconds, and the original reports that length and the
        // language.
        assertEquals(" 2.0 s Sprache (de)", vm.conversation.original)
        assertEquals(vm.conversation.original, vm.conversation.review)
        assertTrue(shown("Erkanntes Original bleibt erhalten."))
    }

    @Test fun audioGateRejectsATooShortRecording() {
        val vm = ready()
        // 4000 samples are 0.25 seconds, below the 0.5-second minimum, so nothing becomes the
        // original.
        record(vm, tone(4000))
        assertEquals("Aufnahme zu kurz (mindestens 0,5 Sekunden).", vm.notice)
        assertEquals("", vm.conversation.original)
        assertFalse(vm.conversation.recording)
    }

    @Test fun noSpeechPackForTheLanguageGivesItsNotice() {
        val vm = ready()
        // Speaker B makes Thai the source, and no Thai pack is installed.
        vm.direction(false)
        click("Aufnehmen")
        assertTrue(shown("Lokales Spracherkennungsmodell fehlt oder Sprache nicht unterstützt."))
        assertFalse(vm.asrBusy)
    }

    @Test fun discardDropsTheRecording() {
        val vm = ready()
        microphone(tone(32_000))
        click("Aufnehmen")
        waitFor { delivered == 32_000 }
        click("Verwerfen")
        waitFor { !vm.asrBusy }
        assertEquals("Aufnahme verworfen.", vm.notice)
        assertEquals("", vm.conversation.original)
        assertFalse(vm.conversation.recording)
    }

    @Test fun deniedPermissionGivesItsNotice() {
        val activity = launch().get()
        click("Aufnehmen")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(shown("Ohne Mikrofonfreigabe kannst du weiterhin tippen"))
    }

    @Test fun audioGateAndRecordingRequestRules() {
        // 8000 samples, exactly 0.5 seconds at 16 kHz, pass and 7999 fail; 480,001 is one sample
        // over 30 seconds.
        assertNull(AudioGate.reject(FloatArray(8000) { 0.1f }))
        assertEquals("Aufnahme zu kurz (mindestens 0,5 Sekunden).", AudioGate.reject(FloatArray(7999) { 0.1f }))
        assertEquals("Aufnahme zu lang.", AudioGate.reject(FloatArray(480_001) { 0.1f }))
        // A single NaN or a sample beyond 1.0 makes the whole buffer invalid.
        listOf(Float.NaN, 1.5f).forEach {
            assertEquals("Ungültige Audiodaten.", AudioGate.reject(FloatArray(8000) { i -> if (i == 7) it else 0.1f }))
        }
        assertEquals("Kein ausreichender Audiopegel. Lauter sprechen oder tippen.", AudioGate.reject(FloatArray(8000) { 0.001f }))
        var started = 0
        val request = RecordingRequest()
        // startIfActive runs its block only before stop or cancel. stop leaves cancelled false,
        // while cancel sets both flags.
        assertTrue(request.startIfActive { started++ })
        request.stop()
        assertFalse(request.startIfActive { started++ })
        assertEquals(1 to false, started to request.cancelled)
        RecordingRequest().apply { cancel(); assertTrue(stopped && cancelled && !startIfActive { started++ }) }
        assertEquals(1, started)
    }
}
