/*
 * Holds a Ticket together with its text as one immutable value.
 */
package art.dinkel.bubblefish

data class Preview(val ticket: Ticket, val text: String)
