package art.dinkel.bubblefish

// startIfActive holds the same lock as stop and cancel, so a stopped request never starts.
class RecordingRequest {
  @Volatile var cancelled = false
    private set

  @Volatile var stopped = false
    private set

  @Synchronized
  fun stop() {
    stopped = true
  }

  @Synchronized
  fun cancel() {
    // Cancel also marks the request stopped, so startIfActive refuses it afterwards.
    cancelled = true
    stopped = true
  }

  @Synchronized
  fun startIfActive(start: () -> Unit): Boolean {
    // Checked under the lock, so a concurrent stop either lands before this check or waits until
    // start returns.
    if (stopped) return false
    start()
    return true
  }
}
