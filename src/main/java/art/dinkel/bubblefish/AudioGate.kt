/*
 * Screens a recorded sample buffer and returns a German message for the first check it fails, or
 * null when the audio may be used.
 */
package art.dinkel.bubblefish

object AudioGate {
    const val MAX_SECONDS = 30
    const val RATE = 16000

    fun reject(samples: FloatArray): String? {
        // At 16000 per second this needs at least 8000 samples, and an empty buffer stops here
        // before the RMS divides by the size.
        if (samples.size < RATE / 2) return "Aufnahme zu kurz (mindestens 0,5 Sekunden)."
        if (samples.size > RATE * MAX_SECONDS) return "Aufnahme zu lang."
        if (samples.any { it.isInfinite() || it.isNaN() || it < -1f || it > 1f })
            return "Ungültige Audiodaten."
        // Root mean square level of the recording
        val rms = kotlin.math.sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        if (rms < 0.002) return "Kein ausreichender Audiopegel. Lauter sprechen oder tippen."
        return null
    }
}
