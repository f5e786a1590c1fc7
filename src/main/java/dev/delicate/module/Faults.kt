/*
 * Runs a block, passes any Throwable to FaultHandler, and returns null or a given fallback instead
 * of rethrowing.
 */
package dev.delicate.module

/**
 * A block that returns null looks the same to callers as a block that failed.
 */
inline fun <M : Module, R> M.runSafely(block: (M) -> R): R? {
    return try {
        block(this)
    } catch (t: Throwable) {
        FaultHandler.handle(this, t)
        null
    }
}

inline fun <R> guard(owner: Any, fallback: R, block: () -> R): R {
    return try {
        block()
    } catch (t: Throwable) {
        FaultHandler.handle(owner, t)
        fallback
    }
}
