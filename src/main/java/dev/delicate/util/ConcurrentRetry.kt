/*
 * Runs block up to attempts times and returns its first result, retrying after a spin-wait hint
 * only on ConcurrentModificationException. It returns null when every attempt fails or attempts is
 * zero, and other exceptions propagate.
 */
package dev.delicate.util

import java.util.ConcurrentModificationException

internal object ConcurrentRetry {
    inline fun <T> retryOnConcurrentModification(attempts: Int, block: () -> T): T? {
        repeat(attempts) {
            try {
                return block()
            } catch (_: ConcurrentModificationException) {
                Thread.onSpinWait()
            }
        }

        return null
    }
}
