package dev.delicate.module

import dev.delicate.DelicateMod
import dev.delicate.command.CommandManager
import dev.delicate.module.LogThrottle.LogLevel
import dev.delicate.module.setting.Setting

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component

import org.slf4j.LoggerFactory

// handles faults thrown by modules and settings: logs them through a throttle
// and switches off a module that keeps failing, telling the user about it
object FaultHandler {
  private val LOGGER = LoggerFactory.getLogger("Delicate/Faults")
  private val throttle = LogThrottle()
  /**
   * The toast is shown for 8000 ms.
   */
  private val toastId = SystemToast.SystemToastId(8_000L)

  // logs the fault; a module that keeps failing is switched off on the client thread
  fun handle(owner: Any, error: Throwable) {
    // VirtualMachineErrors are rethrown rather than counted or logged.
    if (error is VirtualMachineError) throw error // client cant survive such
    val origin = error.stackTrace.firstOrNull()
    // For example "java.lang.NullPointerException@Foo:42"; the same throw site gives the same
    // trace, so its full stack is logged once.
    val signature = "${error.javaClass.name}@${origin?.className}:${origin?.lineNumber}"
    // Throttling is per owner, so different faults from one module share one count.
    val incident = throttle.check(owner, signature, System.currentTimeMillis())
    val subject = describe(owner)
    when (incident.level) {
      LogLevel.TRACE ->
        LOGGER.error("$subject failed", error)
      LogLevel.SUMMARY ->
        LOGGER.error(
          "$subject failed again: $error" +
            if (incident.suppressedCount > 0) " (and ${incident.suppressedCount} more times)" else ""
        )
      LogLevel.QUIET -> Unit
    }
    // Only modules are switched off; faults from settings and other owners are only logged.
    if (incident.limitReached && owner is Module) runOnMainThread { disableModule(owner, error) }
  }

  // reports a module that threw while being switched on
  fun handleModuleFailure(module: Module, error: Throwable) {
    if (error is VirtualMachineError) throw error
    LOGGER.error("${module.name} failed to switch on", error)
    runOnMainThread { showMessage(module.name, "could not be switched on (${error.describe()})") }
  }

  // switches off a module that kept failing
  private fun disableModule(module: Module, error: Throwable) {
    // The disable may be queued after the module was already switched off; this avoids a second
    // disable and message.
    if (!module.isEnabled) return // already off
    module.disable()
    showMessage(module.name, "kept failing and was switched off (${error.describe()})")
  }

  // a chat message while in a world, a toast otherwise
  private fun showMessage(subject: String, detail: String) {
    val mc = DelicateMod.mc
    if (mc.player != null) {
      CommandManager.sendChatMessage("§c$subject§7 $detail. The log has the full error.")
    } else {
      SystemToast.add(
        mc.gui.toastManager(),
        toastId,
        Component.literal("$subject $detail"),
        Component.literal("The log has the full error."),
      )
    }
  }

  // runs the action on the client thread
  private fun runOnMainThread(function: () -> Unit) {
    val mc: Minecraft = DelicateMod.mc
    // Runs inline on the client thread, otherwise it is queued with mc.execute.
    if (mc.isSameThread) function() else mc.execute(function)
  }

  private fun Throwable.describe(): String {
    // The message is cut to 80 characters; with no message only the simple class name is shown.
    val message = message?.let { ": ${it.take(80)}" }.orEmpty()
    return "${javaClass.simpleName}$message"
  }

  private fun describe(owner: Any): String {
    return when (owner) {
      is Module -> owner.name
      is Setting<*> -> "Setting ${owner.name}"
      else -> owner.toString()
    }
  }
}
