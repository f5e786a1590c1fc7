package dev.delicate.module

// rate limits repeated faults per key: each new trace is logged in full, repeats
// only as an occasional summary, and the rest are counted quietly. It also flags
// when a key has failed too often within the window.
class LogThrottle(
  private val windowMillis: Long = 5_000L,
  private val maxCount: Int = 5,
  private val quietMillis: Long = 10_000L,
) {
  /**
   * Entries are never removed, so one is kept for every key ever seen.
   */
  private val states = HashMap<Any, ThrottleEntry>()

  @Synchronized
  fun check(key: Any, trace: String, now: Long): ThrottleResult {
    val throttleState = states.getOrPut(key) { ThrottleEntry(now, now) }
    // The window restarts once more than windowMillis have passed since it began.
    if (now - throttleState.windowStart > windowMillis) {
      throttleState.windowStart = now
      throttleState.count = 0
    }
    throttleState.count++
    val quiet = throttleState.count >= maxCount
    // With the defaults, the 5th fault within 5 s flags the limit and restarts the count, so the
    // next flag needs 5 more.
    if (quiet) throttleState.count = 0

    val logLevel = when {
      // add gives false for a trace already seen, so at most 8 distinct traces per key are logged
      // in full.
      throttleState.traces.size < MAX_TRACES && throttleState.traces.add(trace) -> LogLevel.TRACE
      now - throttleState.lastLogged >= quietMillis -> LogLevel.SUMMARY
      else -> LogLevel.QUIET
    }
    // Read before updating, so the result carries the count skipped since the last logged line.
    val suppressed = throttleState.suppressed
    if (logLevel == LogLevel.QUIET) {
      throttleState.suppressed++
    } else {
      throttleState.suppressed = 0
      throttleState.lastLogged = now
    }
    return ThrottleResult(logLevel, suppressed, quiet)
  }

  private class ThrottleEntry(var windowStart: Long, var lastLogged: Long) {
    var count = 0
    var suppressed = 0
    val traces = HashSet<String>()
  }

  enum class LogLevel { TRACE, SUMMARY, QUIET }

  class ThrottleResult(val level: LogLevel, val suppressedCount: Int, val limitReached: Boolean)

  private companion object {
    const val MAX_TRACES = 8
  }
}
