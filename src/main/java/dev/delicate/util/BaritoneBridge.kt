package dev.delicate.util

import dev.delicate.DelicateMod
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.Optional
import java.util.concurrent.ExecutorService

/**
 * The single place where Delicate talks to Baritone.
 *
 * Baritone is optional, so everything here is resolved by reflection: the API entry points are looked up once and
 * cached, and every call is guarded so that a missing Baritone, or a failed lookup, makes each method a quiet no-op
 * that returns false or null.
 */
object BaritoneBridge {
    /**
     * Kotlin's lazy runs loadApi once; a failed lookup is cached as null for the rest of the
     * session.
     */
    private val apiLazy by lazy { loadApi() }
    private fun getApi(): Reflected? = apiLazy

    fun isAvailable(): Boolean = getApi() != null

    /**
     * Shuts down the executor that `baritone.Baritone` keeps in a static field, so its background threads no longer
     * keep the game from closing. Does nothing when the field is missing, empty or already shut down.
     */
    fun stopBaritoneThreads() {
        // Returns before any reflection when the entry point could not be loaded.
        if (!isAvailable()) return
        runCatching {
            val baritoneClass = Class.forName("baritone.Baritone")
            // Only the first static ExecutorService field is shut down; any others are left
            // running.
            val executor = baritoneClass.declaredFields.firstOrNull {
                // isAssignableFrom also matches fields declared as an ExecutorService subtype.
                Modifier.isStatic(it.modifiers) && ExecutorService::class.java.isAssignableFrom(it.type)
            } ?: return
            // Needed because the field need not be public.
            executor.isAccessible = true
            val service = executor.get(null) as? ExecutorService ?: return
            if (service.isShutdown) return
            // shutdownNow interrupts running tasks and drops queued ones.
            service.shutdownNow()
            DelicateMod.logger.info("Stopped Baritone's background threads so the game can close")
        }.onFailure { DelicateMod.logger.debug("Could not stop Baritone's threads: ${it.javaClass.simpleName}") }
    }

    /** Reflection handles for the Baritone API beyond the entry point, resolved on first use; null when missing. */
    private val methodsLazy by lazy { createMethods() }

    /** The primary `IBaritone` instance, or null when Baritone is absent or the lookup fails. */
    private fun getBaritone(): Any? = runCatching {
        // runCatching is inline, so these returns leave getBaritone directly.
        val api = getApi() ?: return null
        val provider = api.providerGetter.invoke(null) ?: return null
        api.primaryBaritoneGetter.invoke(provider)
    }.getOrNull()

    /**
     * Hands [command] to Baritone's command manager, as if it had been typed into chat. Returns whether the command
     * was handed over.
     */
    fun executeCommand(command: String): Boolean {
        val baritone = getBaritone() ?: return false
        return runCatching {
            val manager = baritone.javaClass.getMethod("getCommandManager").invoke(baritone) ?: return false
            val execute = manager.javaClass.methods.firstOrNull {
                // Matching on a single String parameter skips any other overloads of execute.
                it.name == "execute" && it.parameterCount == 1 && it.parameterTypes[0] == String::class.java
            } ?: return false
            execute.invoke(manager, command)
            // True means the call returned without throwing; the command's own result is ignored.
            true
        }.onFailure { DelicateMod.logger.warn("Baritone execute failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }

    /**
     * Cancels everything Baritone's pathing behavior is doing, without routing a command string through its parser.
     * Returns whether the cancel was issued.
     */
    fun cancelPath(): Boolean {
        val baritone = getBaritone() ?: return false
        return runCatching {
            val pathingBehavior = baritone.javaClass.getMethod("getPathingBehavior").invoke(baritone) ?: return false
            pathingBehavior.javaClass.getMethod("cancelEverything").invoke(pathingBehavior)
            true
        }.getOrDefault(false)
    }

    /** True while Baritone's pathing behavior reports that it is pathing; false when that cannot be read. */
    fun isPathing(): Boolean {
        // Handles are resolved before the Baritone instance is fetched, so a failed resolution
        // skips that lookup.
        val m = getMethods() ?: return false
        val baritone = getBaritone() ?: return false
        return runCatching {
            // A null result fails the Boolean cast and is reported as false.
            m.isPathingMethod.invoke(m.pathingBehaviorMethod.invoke(baritone)) as Boolean
        }.getOrDefault(false)
    }

    /**
     * Sets a `GoalXZ` at [x], [z] on Baritone's custom goal process and starts pathing to it. Returns whether the goal
     * was handed to Baritone.
     */
    fun pathTo(x: Int, z: Int): Boolean {
        val baritone = getBaritone() ?: return false
        return runCatching {
            val customGoal = baritone.javaClass.getMethod("getCustomGoalProcess").invoke(baritone) ?: return false
            val goalXzClass = Class.forName("baritone.api.pathing.goals.GoalXZ")
            // The boxed x and z are unboxed by reflection to match the primitive int constructor.
            val goal = goalXzClass.getConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).newInstance(x, z)
            val setGoalAndPath = customGoal.javaClass.methods.firstOrNull {
                // Picked by name and arity on the runtime class, unlike the Goal-typed lookup in
                // BaritoneMethods.
                it.name == "setGoalAndPath" && it.parameterCount == 1
            } ?: return false
            setGoalAndPath.invoke(customGoal, goal)
            true
        }.onFailure { DelicateMod.logger.warn("Baritone pathTo failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }

    /** The value of the Baritone setting whose field is named [id], or null when absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSetting(id: String): T? {
        val api = getApi() ?: return null
        return runCatching {
            val settings = api.settingsGetter.invoke(null) ?: return null
            // getField sees only public fields, so id must be an exact public field name; anything
            // else yields null.
            val setting = settings.javaClass.getField(id).get(settings) ?: return null
            // This cast to T is unchecked, so a wrong T fails at the caller's use site.
            setting.javaClass.getField("value").get(setting) as T?
        }.getOrNull()
    }

    /**
     * Writes [value] into the `value` field of the Baritone setting whose field is named [id]. Returns whether the
     * write landed.
     */
    fun setSetting(id: String, value: Any?): Boolean {
        val api = getApi() ?: return false
        return runCatching {
            val settings = api.settingsGetter.invoke(null) ?: return false
            val setting = settings.javaClass.getField(id).get(settings) ?: return false
            // A value of the wrong type makes set throw, which is logged and returns false.
            setting.javaClass.getField("value").set(setting, value)
            true
        }.onFailure { DelicateMod.logger.warn("Baritone setting '$id' write failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }

    /**
     * Baritone's current route: the positions of the current path, the number of those positions, and the current
     * executor's position in its path.
     */
    class PathResult(val positions: List<BlockPos>, val length: Int, val position: Int)

    /**
     * Baritone's current route, or null when there is no current path. The next path's positions are appended when
     * it starts where the current path ends.
     */
    fun getPath(): PathResult? {
        val m = getMethods() ?: return null
        val baritone = getBaritone() ?: return null
        return runCatching {
            val pathingBehavior = m.pathingBehaviorMethod.invoke(baritone)
            val current = m.currentGetter.invoke(pathingBehavior) ?: return null
            val settled = pathPositions(m, current) ?: return null
            // A missing next path gives null and only the current path is used.
            val next = pathPositions(m, m.nextGetter.invoke(pathingBehavior))
            // The next path shares its first node with the current path's last one, so that node is skipped.
            val positions = if (!next.isNullOrEmpty() && settled.isNotEmpty() && next.first() == settled.last()) {
                settled + next.subList(1, next.size)
            } else {
                settled
            }
            // length counts only the current path, so appended nodes are excluded; position
            // indexes into the current path. A null position throws and the whole result becomes
            // null.
            PathResult(positions, settled.size, m.positionGetter.invoke(current) as Int)
        }.getOrNull()
    }

    /** The positions of the path held by the path executor [executor], or null when there is none. */
    @Suppress("UNCHECKED_CAST")
    private fun pathPositions(m: BaritoneMethods, executor: Any?): List<BlockPos>? {
        val path = executor?.let { m.pathGetter.invoke(it) } ?: return null
        // A non-List result yields null; element types are not checked.
        return m.positionsGetter.invoke(path) as? List<BlockPos>
    }

    /**
     * Forces Baritone to recompute its path: force-cancels the pathing behavior and sets the custom goal process's
     * current goal again. Only acts while that process is active and has a goal; returns whether it was done.
     */
    fun repath(): Boolean {
        val m = getMethods() ?: return false
        val baritone = getBaritone() ?: return false
        return runCatching {
            val customGoal = m.customGoalProcessMethod.invoke(baritone) ?: return false
            // Comparing with true makes a null or non-Boolean answer count as inactive.
            if (m.isActiveMethod.invoke(customGoal) != true) return false
            // The goal is read before cancelling, so nothing is cancelled when there is no goal to
            // set again.
            val goal = m.goalGetter.invoke(customGoal) ?: return false
            m.forceCancelMethod.invoke(m.pathingBehaviorMethod.invoke(baritone))
            m.setGoalAndPathMethod.invoke(customGoal, goal)
            true
        }.onFailure { DelicateMod.logger.warn("Baritone repath failed: ${it.javaClass.simpleName}: ${it.message}") }
            .getOrDefault(false)
    }

    /**
     * Whether Baritone's pathing control manager currently has a pause in effect: a process other than our own hold
     * process is in control and the most recent command's type is a pause type. A failed read counts as not pausing.
     */
    @Suppress("UNCHECKED_CAST")
    fun isPausing(): Boolean {
        val m = getMethods() ?: return false
        val baritone = getBaritone() ?: return false
        return runCatching {
            val controlManager = m.pathingControlManagerMethod.invoke(baritone)
            val inControl = (m.mostRecentInControlMethod.invoke(controlManager) as Optional<Any>).orElse(null)
            // Our own hold process is compared by identity, so the pause it issues every tick
            // never reports as a pause here.
            if (inControl == null || inControl === holdListener) return false
            val command = (m.mostRecentCommandMethod.invoke(controlManager) as Optional<Any>).orElse(null) ?: return false
            // Both REQUEST_PAUSE and SET_GOAL_AND_PAUSE count as pausing.
            m.pauseCommandTypes.contains(m.commandTypeField.get(command))
        }.getOrDefault(false)
    }

    /** Per-tick state that the installed hold applies through its process and event listener proxies. */
    class HoldSettings {
        /** Reported as the hold process's `isActive`. */
        var moveEnabled: Boolean = true
        /** Written into sprint state events. */
        var sprintState: Boolean = true
        var yaw: Float = 0f
        var pitch: Float = 0f
        /** The client tick on which [yaw] and [pitch] are applied to the player. */
        var tickCount: Int = -1
    }

    /** The active hold's settings and the Baritone instance the hold was installed on, or null. */
    private var holdSettings: HoldSettings? = null
    private var holdTarget: Any? = null

    /** The process proxy registered with Baritone's pathing control manager. */
    private var holdListener: Any? = null

    /**
     * Makes [settings] the active hold, installing the hold proxies on the live Baritone instance first if they are
     * not installed there yet; null clears the hold. Returns whether the hold is in place.
     */
    fun hold(settings: HoldSettings?): Boolean {
        // Clearing leaves the proxies registered; they go inert because the process reports
        // inactive and the listener returns early while holdSettings is null.
        if (settings == null) { holdSettings = null; return true }
        val m = getMethods() ?: return false
        val baritone = getBaritone() ?: return false
        // Proxies are installed once per Baritone instance, compared by identity. A failed install
        // keeps the previous settings.
        if (holdTarget !== baritone && !installHold(m, baritone)) return false
        holdSettings = settings
        return true
    }

    /**
     * Registers a game event listener proxy on [baritone]'s event bus and a process proxy on its pathing control
     * manager. Returns whether both registrations succeeded.
     */
    private fun installHold(m: BaritoneMethods, baritone: Any): Boolean = runCatching {
        // Baritone's class loader is used so the proxies can see its interfaces.
        val loader = m.baritoneProcessClass.classLoader
        val listenerProxy = Proxy.newProxyInstance(loader, arrayOf(m.gameEventListenerClass)) { proxy, method, args ->
            handleEventCall(m, proxy, method, args)
        }
        val processProxy = Proxy.newProxyInstance(loader, arrayOf(m.baritoneProcessClass)) { proxy, method, args ->
            handleProcessCall(m, proxy, method, args)
        }
        val gameEventHandler = m.gameEventHandlerMethod.invoke(baritone)
        // holdListener and holdTarget are set only after both registrations, so a failure part-way
        // leaves holdTarget unchanged and the next hold call installs again.
        m.registerEventListenerMethod.invoke(gameEventHandler, listenerProxy)
        val pathingControlManager = m.pathingControlManagerMethod.invoke(baritone)
        m.registerProcessMethod.invoke(pathingControlManager, processProxy)
        holdListener = processProxy
        holdTarget = baritone
        true
    }.onFailure {
        DelicateMod.logger.warn("Baritone hold failed: ${it.javaClass.simpleName}: ${it.message}")
    }.getOrDefault(false)

    /**
     * Answers calls on the hold process proxy: it reports [PRIORITY], is temporary, is active while the hold's
     * settings allow moving, and returns a pause command on each tick.
     */
    private fun handleProcessCall(m: BaritoneMethods, proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "toString", "displayName0", "displayName" -> "Delicate"
        "priority" -> PRIORITY
        "isActive" -> holdSettings?.moveEnabled ?: false
        "isTemporary" -> true
        "onTick" -> m.pauseCommand
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> null
    }

    /**
     * Answers calls on the game event listener proxy while a hold is active: rotation-move events get their yaw and
     * pitch reset to the original rotation, sprint state events get the hold's sprint state, and on the hold's tick
     * the player's yaw and pitch are set. Reflective failures are ignored.
     */
    private fun handleEventCall(m: BaritoneMethods, proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // These are answered before the settings check so the proxy keeps identity-based equality
        // and hashing even while no hold is active.
        when (method.name) {
            "hashCode" -> return System.identityHashCode(proxy)
            "equals" -> return proxy === args?.get(0)
            "toString" -> return "Delicate"
        }
        // With no hold active, events pass through untouched.
        val settings = holdSettings ?: return null
        val event = args?.firstOrNull() ?: return null
        runCatching {
            when (method.name) {
                "onPlayerRotationMove" -> {
                    val rotation = m.getOriginalMethod.invoke(event)
                    // Resetting to the original rotation undoes any rotation change made to this
                    // move.
                    m.setYawMethod.invoke(event, m.getYawMethod.invoke(rotation))
                    m.setPitchMethod.invoke(event, m.getPitchMethod.invoke(rotation))
                }
                "onPlayerSprintState" -> {
                    // The sprint state is overwritten only when the event already carries one.
                    if (m.getStateMethod.invoke(event) != null) m.setStateMethod.invoke(event, settings.sprintState)
                }
                "onPlayerUpdate" -> {
                    // runCatching is inline, so this return leaves handleEventCall, not just the
                    // lambda.
                    val player = Minecraft.getInstance().player ?: return null
                    // The rotation is applied only on the exact tick stored, so the default of -1
                    // applies nothing while the tick count is non-negative.
                    if (player.tickCount == settings.tickCount) {
                        player.yRot = settings.yaw
                        player.xRot = settings.pitch
                    }
                }
            }
        }
        return null
    }

    private data class Reflected(
        val apiClass: Class<*>,
        val providerGetter: Method,
        val settingsGetter: Method,
        val primaryBaritoneGetter: Method,
    )

    private fun loadApi(): Reflected? = runCatching {
        val apiClass = Class.forName("baritone.api.BaritoneAPI")
        val providerIface = Class.forName("baritone.api.IBaritoneProvider")
        /**
         * Both getters on apiClass are static and invoked with a null receiver; getPrimaryBaritone
         * comes from the interface so it works on any provider implementation.
         */
        Reflected(
            apiClass,
            apiClass.getMethod("getProvider"),
            apiClass.getMethod("getSettings"),
            providerIface.getMethod("getPrimaryBaritone"),
        )
    }.getOrElse {
        // Logged at debug because running without Baritone is expected.
        DelicateMod.logger.debug("Baritone not on classpath: ${it.javaClass.simpleName}")
        null
    }

    /** Everything [BaritoneBridge] reaches in Baritone's API beyond the entry point, resolved once. */
    private class BaritoneMethods {
        /**
         * Every class and member below is resolved in this constructor, so one missing name makes
         * createMethods return null and turns every method that needs these handles into a no-op,
         * even ones that never use the missing member.
         */
        val baritoneClass: Class<*> = Class.forName("baritone.api.IBaritone")
        val pathingBehaviorMethod: Method = baritoneClass.getMethod("getPathingBehavior")
        val pathingControlManagerMethod: Method = baritoneClass.getMethod("getPathingControlManager")
        val gameEventHandlerMethod: Method = baritoneClass.getMethod("getGameEventHandler")
        val pathingBehaviorClass: Class<*> = Class.forName("baritone.api.behavior.IPathingBehavior")
        val isPathingMethod: Method = pathingBehaviorClass.getMethod("isPathing")
        val forceCancelMethod: Method = pathingBehaviorClass.getMethod("forceCancel")
        val customGoalProcessMethod: Method = baritoneClass.getMethod("getCustomGoalProcess")
        val customGoalProcessClass: Class<*> = Class.forName("baritone.api.process.ICustomGoalProcess")
        val goalGetter: Method = customGoalProcessClass.getMethod("getGoal")
        val setGoalAndPathMethod: Method =
            customGoalProcessClass.getMethod("setGoalAndPath", Class.forName("baritone.api.pathing.goals.Goal"))
        /**
         * Taken from the process interface so it applies to the custom goal process.
         */
        val isActiveMethod: Method = Class.forName("baritone.api.process.IBaritoneProcess").getMethod("isActive")
        val currentGetter: Method = pathingBehaviorClass.getMethod("getCurrent")
        val nextGetter: Method = pathingBehaviorClass.getMethod("getNext")
        val pathExecutorClass: Class<*> = Class.forName("baritone.api.pathing.path.IPathExecutor")
        val pathGetter: Method = pathExecutorClass.getMethod("getPath")
        val positionGetter: Method = pathExecutorClass.getMethod("getPosition")
        val positionsGetter: Method = Class.forName("baritone.api.pathing.calc.IPath").getMethod("positions")

        // Hold support: the process and event listener interfaces the proxies implement, their registration, the
        // pathing command types used for the pause command, and the rotation and sprint event accessors.
        val baritoneProcessClass: Class<*> = Class.forName("baritone.api.process.IBaritoneProcess")
        val gameEventListenerClass: Class<*> = Class.forName("baritone.api.event.listener.IGameEventListener")
        val pathingControlManagerClass: Class<*> = Class.forName("baritone.api.pathing.calc.IPathingControlManager")
        val registerProcessMethod: Method = pathingControlManagerClass.getMethod("registerProcess", baritoneProcessClass)
        val mostRecentInControlMethod: Method = pathingControlManagerClass.getMethod("mostRecentInControl")
        val mostRecentCommandMethod: Method = pathingControlManagerClass.getMethod("mostRecentCommand")
        val registerEventListenerMethod: Method =
            Class.forName("baritone.api.event.listener.IEventBus").getMethod("registerEventListener", gameEventListenerClass)

        val pathingCommandClass: Class<*> = Class.forName("baritone.api.process.PathingCommand")
        val pathingCommandTypeClass: Class<*> = Class.forName("baritone.api.process.PathingCommandType")
        /**
         * A static enum constant, so it is read with a null receiver.
         */
        val requestPause = pathingCommandTypeClass.getField("REQUEST_PAUSE").get(null)
        val commandTypeField: Field = pathingCommandClass.getField("commandType")
        val pauseCommandTypes: Set<Any?> =
            setOf(requestPause, pathingCommandTypeClass.getField("SET_GOAL_AND_PAUSE").get(null))
        /**
         * Built once with a null goal; the same instance is returned on every tick.
         */
        val pauseCommand: Any = pathingCommandClass
            .getConstructor(Class.forName("baritone.api.pathing.goals.Goal"), pathingCommandTypeClass)
            .newInstance(null, requestPause)

        val rotationMoveEventClass: Class<*> = Class.forName("baritone.api.event.events.RotationMoveEvent")
        val getOriginalMethod: Method = rotationMoveEventClass.getMethod("getOriginal")
        /**
         * Float.TYPE is the primitive float parameter type.
         */
        val setYawMethod: Method = rotationMoveEventClass.getMethod("setYaw", java.lang.Float.TYPE)
        val setPitchMethod: Method = rotationMoveEventClass.getMethod("setPitch", java.lang.Float.TYPE)
        val rotationClass: Class<*> = Class.forName("baritone.api.utils.Rotation")
        val getYawMethod: Method = rotationClass.getMethod("getYaw")
        val getPitchMethod: Method = rotationClass.getMethod("getPitch")
        val sprintStateEventClass: Class<*> = Class.forName("baritone.api.event.events.SprintStateEvent")
        val getStateMethod: Method = sprintStateEventClass.getMethod("getState")
        val setStateMethod: Method = sprintStateEventClass.getMethod("setState", java.lang.Boolean.TYPE)
    }

    /** The priority the hold process reports to Baritone's pathing control manager. */
    private const val PRIORITY = 100.0

    /**
     * Like the API entry point, a failed resolution stays null; it is never retried.
     */
    private fun getMethods(): BaritoneMethods? = methodsLazy

    private fun createMethods(): BaritoneMethods? = runCatching { BaritoneMethods() }.getOrNull()
}
