/*
 * Checks Conversation's guards without Android: tickets go stale after an edit, a second recording
 * is refused while one is open, results for cancelled recordings are dropped, speaking needs a
 * preview and only the current id finishes it.
 */
package art.dinkel.bubblefish

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationTest {
    @Test fun staleTicketsAndCallbacksAreDropped() {
        val c = Conversation()
        c.edit("Hallo")
        val old = c.ticket()
        c.edit("Hallo!")
        assertFalse(c.translated(old, "x"))
        assertTrue(c.translated(c.ticket(), "สวัสดี"))
        // A blank translation is refused even with a fresh ticket.
        assertFalse(c.translated(c.ticket(), " "))
        val recording = c.beginRecord()!!
        assertNull(c.beginRecord())
        assertNull(c.preview)
        c.cancelRecord()
        assertFalse(c.recognized(recording, "weg"))
        assertNull(c.speak("1", "v", 0))
        val next = c.beginRecord()!!
        assertTrue(c.recognized(next, "Guten Tag"))
        assertEquals("Guten Tag" to "Guten Tag", c.original to c.review)
        c.translated(c.ticket(), "Good day")
        assertEquals(Playback.REQUESTED, c.speak("2", "v", 0)!!.status)
        // No recording can begin while speech is pending.
        assertNull(c.beginRecord())
        assertFalse(c.finish("1"))
        assertTrue(c.finish("2"))
        assertFalse(c.speaking)
    }
}
