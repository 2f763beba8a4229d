/*
 * Kotlin binding to a native transcribe function in the bubblefish library.
 */
package art.dinkel.bubblefish

object WhisperNative {
  /**
   * Runs once, on first use of the object, so the library is loaded before any transcribe call.
   */
  init { System.loadLibrary("bubblefish") }
  external fun transcribe(model: String, audio: FloatArray, language: String): String
}
