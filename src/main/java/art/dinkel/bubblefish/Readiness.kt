/*
 * Immutable snapshot of three readiness flags, combined into one overall check.
 */
package art.dinkel.bubblefish

data class Readiness(val asr: Boolean, val translation: Boolean, val tts: Boolean) {
  /**
   * True only when all three flags are true; recomputed on every read.
   */
  val ready: Boolean get() = asr && translation && tts
}
