/*
 * Immutable record for one pack: its name, download url, size in bytes, sha, license, source and
 * language set.
 */
package art.dinkel.bubblefish

data class SpeechPack(
  val id: String, val name: String, val url: String, val bytes: Long, val sha: String,
  val license: String, val source: String, val languages: Set<String>,
)
