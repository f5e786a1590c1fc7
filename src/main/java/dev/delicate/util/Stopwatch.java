/*
 * Tracks time since construction or the last reset with the monotonic nanosecond clock, and
 * answers whether a given number of milliseconds has passed.
 */
package dev.delicate.util;

public final class Stopwatch {
    private long startNanos;

    public Stopwatch() { this.startNanos = System.nanoTime(); }

    public final boolean hasElapsed(final long millis){
        return System.nanoTime() - this.startNanos >= millis * 1_000_000L;
    }

    public final boolean hasElapsed(final int millis){ return hasElapsed((long) millis); }

    public final void reset(){this.startNanos = System.nanoTime();}
}
