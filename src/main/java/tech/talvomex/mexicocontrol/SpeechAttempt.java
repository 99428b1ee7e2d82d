package tech.talvomex.mexicocontrol;

// Tracks the current recognition attempt so stale callbacks from older attempts are ignored.
final class SpeechAttempt {
  private int generation;
  private boolean active;

  int begin() {
    active = true;
    return ++generation;
  }

  /**
   * Only the latest generation counts, and only while it is unsettled.
   */
  boolean current(int token) { return active && token == generation; }

  boolean settle(int token) {
    if (!current(token)) return false;
    active = false;
    return true;
  }

  /**
   * Invalidates the outstanding token even if no newer attempt begins.
   */
  void cancel() {
    active = false;
    generation++;
  }
}
