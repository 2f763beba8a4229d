/*
 * Immutable record that pairs a generation number with source and target strings and two texts.
 */
package art.dinkel.bubblefish

data class Ticket(
    val generation: Long,
    val source: String,
    val target: String,
    val original: String,
    val review: String,
)
