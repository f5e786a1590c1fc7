package dev.delicate.module

// runs the block on the module; a throw is reported to FaultHandler and gives null
inline fun <M : Module, R> M.safeValue(block: M.() -> R): R? {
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

// runs the block on the module as safeValue does, for hooks that hold the module in a variable
inline fun <M : Module, R> faulted(module: M, block: M.() -> R): R? = module.safeValue(block)

inline fun <M : Module, R> safeCall(module: M, block: M.() -> R): R? = module.safeValue(block)

@JvmName("safeCallOn")
inline fun <M : Module, R> M.safeCall(block: M.() -> R): R? = safeValue(block)
