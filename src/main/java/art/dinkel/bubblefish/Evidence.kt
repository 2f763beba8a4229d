/*
 * Records one playback request: the languages, the text at each stage, the voice, the status and
 * the time.
 */
package art.dinkel.bubblefish

data class Evidence(
    val id: String, val source: String, val target: String,
    val original: String, val review: String, val translation: String,
    val sentToTts: String, val voice: String, val status: Playback,
    val time: Long,
)
