/*
 * Lists five states a playback can be in, from request to outcome.
 */
package art.dinkel.bubblefish

enum class Playback { REQUESTED, PLAYING, COMPLETED, FAILED, INTERRUPTED }
