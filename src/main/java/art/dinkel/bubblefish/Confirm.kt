/*
 * Holds the texts of a confirmation prompt and the action it runs.
 */
package art.dinkel.bubblefish

data class Confirm(val title: String, val body: String, val button: String, val action: () -> Unit)
