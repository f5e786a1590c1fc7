package dev.delicate.module

// runs the block on the module; a throw is reported to FaultHandler and gives null
inline fun <M : Module, R> M.runSafely(block: (M) -> R): R? {
  return try {
    block(this)
  } catch (t: Throwable) {
    FaultHandler.handle(this, t)
    null
  }
}

// runs the block; a throw is reported for the owner and gives the fallback
inline fun <R> runSafelyOr(owner: Any, fallback: R, block: () -> R): R {
  return try {
    block()
  } catch (t: Throwable) {
    FaultHandler.handle(owner, t)
    fallback
  }
}
