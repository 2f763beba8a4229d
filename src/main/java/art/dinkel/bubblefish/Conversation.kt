/*
 * Holds the state of one spoken translation: the language pair, the recognized and edited text, a
 * pending preview, and the recording and speaking flags. Asynchronous work captures a Ticket and
 * reports back with it, and a result counts only while that ticket still matches the current
 * state. The flow runs beginRecord, recognized, translated and speak, then finish with the
 * playback id that was passed to speak.
 */
package art.dinkel.bubblefish

class Conversation {
    private var playbackId: String? = null
    var generation = 0L; private set
    var preview: Preview? = null; private set
    var recording = false; private set
    var speaking = false; private set
    var source = "de"; private set
    var target = "th"; private set
    var original = ""; private set
    var review = ""; private set

    fun ticket() = Ticket(generation, source, target, original, review)
    fun current(t: Ticket) = ticket() == t

    // Any state change bumps the generation so results for older tickets are discarded
    private fun invalidate() { generation++; preview = null; recording = false }

    fun pair(a: String, b: String) {
        invalidate(); source = a; target = b; original = ""; review = ""
    }

    fun edit(text: String) { invalidate(); review = text }

    fun clear() { invalidate(); original = ""; review = "" }

    fun beginRecord(): Ticket? {
        if (speaking || recording) return null
        invalidate(); recording = true; return ticket()
    }

    fun cancelRecord() { invalidate() }

    fun recognized(t: Ticket, text: String): Boolean {
        // Accepted only while the recording from beginRecord is still running, and accepting it
        // ends that recording through invalidate.
        if (!current(t) || !recording) return false
        invalidate(); original = text; review = text; return true
    }

    fun translated(t: Ticket, text: String): Boolean {
        // Refused while a new recording runs, and blank text leaves no preview.
        if (!current(t) || recording || text.isBlank()) return false
        preview = Preview(t, text); return true
    }

    fun speak(id: String, voice: String, now: Long): Evidence? {
        val p = preview ?: return null
        if (recording || speaking || !current(p.ticket)) return null
        // speaking stays true until finish gets this same id, which blocks new recordings and
        // playbacks.
        speaking = true; playbackId = id
        return Evidence(
            id = id, source = source, target = target, original = original, review = review,
            translation = p.text, sentToTts = p.text, voice = voice,
            status = Playback.REQUESTED, time = now,
        )
    }

    fun finish(id: String): Boolean {
        if (playbackId != id) return false
        speaking = false; playbackId = null; return true
    }
}
