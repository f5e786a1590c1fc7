package dev.delicate.util.player

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.SectionPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.util.Mth
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.phys.AABB

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.rotation.RotationManager

/**
 * Flies the player by elytra: picks a yaw, feeds movement input and can hold outgoing packets
 * across a landing bounce. Settings are read through the suppliers on every call, so changes apply
 * on the next tick.
 */
class ElytraFlyController(
  private val owner: Any,
  private val speedSupplier: () -> Float,
  private val yawSnapEnabled: () -> Boolean,
  private val autoFlyEnabled: () -> Boolean,
  private val autoSprintEnabled: () -> Boolean,
  private val sprintSpeedThreshold: () -> Float,
  private val obstacleStopEnabled: () -> Boolean,
) {
  private var active = false
  private var rotationApplied = false
  private var braking = false
  private var targetYaw = Float.NaN
  private var groundY = Double.NaN
  private var wasOnGround = false
  private var pauseTicks = 0
  private var lastSetbackTime = 0L
  private var setbackCount = 0

  /**
   * Volatile because requestReset may be called off the client thread; the flag is only acted on
   * in onTick.
   */
  @Volatile private var pendingReset = false
  private val heldPackets = ArrayDeque<Packet<*>>()
  private var bouncing = false
  private var bounceTicks = 0
  private var flushing = false

  private val controller = PathFollower()
  private val planner = BouncePlanner()
  private var driving = true
  private var brakeTicks = 0
  private var baritoneOverride = false
  private var baritoneWarned = false
  private var stallX = Double.NaN
  private var stallZ = Double.NaN
  private var lastSprinting = false

  /** Whether the controller is flying the player this tick. */
  val isActive: Boolean get() = active

  /**
   * A reset request is handled before the pause countdown, so a fresh setback pause is not
   * shortened in the same tick.
   */
  fun onTick(player: LocalPlayer) {
    if (pendingReset) {
      pendingReset = false
      if (active) handleSetback(player)
    }
    if (pauseTicks > 0) pauseTicks--

    val onGround = player.onGround()
    if (!canFly(player)) {
      disable()
      wasOnGround = onGround
      return
    }

    // groundY is the baseline for the obstacle probes, so in the air they keep measuring from the
    // last ground height.
    if (onGround || groundY.isNaN()) groundY = player.y

    if (autoFlyEnabled()) {
      if (!updateFlight(player, onGround)) {
        disable()
        wasOnGround = onGround
        return
      }
    } else {
      // Clear any plan so re-enabling autofly starts clean
      controller.reset()
      driving = true
      targetYaw = snapYaw(getTargetYaw(player))
      val blocked = obstacleStopEnabled() && isPathBlocked(player, targetYaw, getLookahead(player, braking))
      if (blocked && !braking) player.sendOverlayMessage(Component.literal("ElytraFly: obstacle ahead, stopping"))
      braking = blocked
    }

    active = true
    RotationManager.updateTarget(
      owner, targetYaw, speedSupplier(), ROTATION_INTERVAL,
      if (autoFlyEnabled()) 180f else 170f,
      RotationManager.moveFix != RotationManager.MoveFix.OFF, true,
    )
    rotationApplied = true

    // A bounce starts only on the tick of landing while still gliding. From then on, outgoing
    // packets are held until tickBounce or the packet cap flushes them.
    if (onGround && !wasOnGround && player.isFallFlying() && !braking && autoSprintEnabled()) {
      bouncing = true
      bounceTicks = 0
    }
    wasOnGround = onGround
  }

  fun onMove(event: MovementInputEvent, player: LocalPlayer) {
    if (!active) {
      lastSprinting = false
      return
    }
    event.isSprinting = false
    if (braking) {
      event.moveForward = 0f
      event.moveStrafe = 0f
      event.isJumping = false
      event.isSneaking = false
    } else {
      applyStrafeInput(event, player)
      event.isSneaking = true
      val onGround = player.onGround()
      // In the air without gliding, jump is pressed only when it was released the tick before.
      // lastSprinting holds last tick's jump state, so this gives a fresh press every other tick.
      event.isJumping = when {
        onGround -> true
        player.isFallFlying() -> false
        else -> !event.isLocked && !lastSprinting
      }
      when {
        onGround && driving -> applySprint(event, player)
        onGround -> {
          event.isSneaking = false
          player.isSprinting = false
        }
      }
    }
    lastSprinting = event.isJumping
    if (autoFlyEnabled()) controller.recordTick(player, event.isSneaking)
  }

  fun onPacketSend(event: PacketReplaceEvent) {
    // Packets are only held on the client thread, because heldPackets has no locking. Packets sent
    // by the flush itself pass straight through.
    if (!bouncing || flushing || !mc.isSameThread) return
    event.isCancelled = true
    heldPackets.addLast(event.packet)
    if (heldPackets.size >= MAX_HELD_PACKETS) flushHeldPackets()
  }

  fun requestReset() {
    pendingReset = true
  }

  fun tickBounce() {
    if (!bouncing) return
    bounceTicks++
    if (bounceTicks >= BOUNCE_TICKS_LIMIT) flushHeldPackets()
  }

  fun disable() {
    active = false
    braking = false
    driving = true
    brakeTicks = 0
    baritoneOverride = false
    targetYaw = Float.NaN
    if (rotationApplied) {
      rotationApplied = false
      RotationManager.removeTarget(owner)
    }
    controller.reset()
    flushHeldPackets()
  }

  /**
   * Unlike disable, held packets are dropped, not sent. The stall point and setback count are
   * cleared too.
   */
  fun fullReset() {
    controller.reset()
    active = false
    braking = false
    brakeTicks = 0
    baritoneOverride = false
    lastSprinting = false
    stallX = Double.NaN
    stallZ = Double.NaN
    targetYaw = Float.NaN
    groundY = Double.NaN
    wasOnGround = false
    rotationApplied = false
    pauseTicks = 0
    setbackCount = 0
    pendingReset = false
    bouncing = false
    bounceTicks = 0
    heldPackets.clear()
  }

  private fun handleSetback(player: LocalPlayer) {
    flushHeldPackets()
    val now = System.currentTimeMillis()
    // The window runs from the first setback of a burst. For example, setbacks at 0 s, 4 s and 9 s
    // give the long pause, but 0 s and 11 s do not.
    if (now - lastSetbackTime > SETBACK_WINDOW_MS) {
      lastSetbackTime = now
      setbackCount = 0
    }
    setbackCount++
    if (setbackCount >= REPEATED_SETBACK_LIMIT) {
      setbackCount = 0
      pauseTicks = LONG_PAUSE_TICKS
      player.sendOverlayMessage(Component.literal("ElytraFly: repeated setbacks, this server may block bouncing"))
    } else {
      pauseTicks = SHORT_PAUSE_TICKS
      player.sendOverlayMessage(Component.literal("ElytraFly: set back, pausing bounce"))
    }
  }

  /**
   * Ends the bounce even when nothing is held. Without a connection, the held packets are
   * discarded.
   */
  private fun flushHeldPackets() {
    bouncing = false
    bounceTicks = 0
    if (heldPackets.isEmpty()) return
    val connection = mc.connection
    if (connection == null) {
      heldPackets.clear()
      return
    }
    flushing = true
    try {
      while (heldPackets.isNotEmpty()) @Suppress("UNCHECKED_CAST") connection.send(heldPackets.removeFirst() as Packet<Any>)
    } finally {
      flushing = false
    }
  }

  private fun canFly(player: LocalPlayer): Boolean {
    if (pauseTicks > 0) return false
    if (!FireworkBoostHelper.canGlide(player)) return false
    if (player.abilities.flying || player.isPassenger) return false
    if (player.isInWater() || player.isInLava() || player.onClimbable()) return false
    if (player.hasEffect(MobEffects.LEVITATION)) return false
    // Holding sneak always hands control back to the player.
    return !mc.options.keyShift.isDown
  }

  private fun applyStrafeInput(event: MovementInputEvent, player: LocalPlayer) {
    if (RotationManager.moveFix == RotationManager.MoveFix.SILENT && RotationManager.isRotating) {
      // Turns the forward push toward the rendered yaw. A 90° gap gives strafe 1 and forward about
      // 0.
      val rad = Math.toRadians((RotationManager.getRenderYaw(player) - player.yRot).toDouble())
      event.moveStrafe = sin(rad).toFloat()
      event.moveForward = cos(rad).toFloat()
    } else {
      event.moveStrafe = 0f
      event.moveForward = 1f
    }
  }

  private fun applySprint(event: MovementInputEvent, player: LocalPlayer) {
    val threshold = sprintSpeedThreshold()
    if (threshold > 0f && getHorizontalSpeed(player) >= threshold) {
      event.isSneaking = false
      player.isSprinting = false
      return
    }
    if (!player.isSprinting && canSprint(player)) player.isSprinting = true
  }

  private fun canSprint(player: LocalPlayer): Boolean {
    if (player.foodData.foodLevel <= MIN_FOOD_LEVEL && !player.abilities.mayfly) return false
    if (player.isUsingItem || player.horizontalCollision) return false
    return !player.hasEffect(MobEffects.BLINDNESS)
  }

  private fun getTargetYaw(player: LocalPlayer): Float =
    if (RotationManager.isTargetMoving()) RotationManager.savedYaw else RotationManager.getRenderYaw(player)

  private fun snapYaw(yaw: Float): Float {
    if (!yawSnapEnabled()) return yaw
    val prev = targetYaw
    // Keeps the previous snapped yaw until the aim moves past 27.5°, which is more than the 22.5°
    // rounding boundary. With the previous yaw at 90, a yaw of 115 stays 90 instead of rounding to
    // 135.
    if (!prev.isNaN() && abs(Mth.wrapDegrees(yaw - prev)) <= YAW_SNAP_TOLERANCE) return prev
    return (yaw / YAW_SNAP_DEGREES).roundToInt() * YAW_SNAP_DEGREES
  }

  // true: keep controlling. false: stand down and leave the player be
  private fun updateFlight(player: LocalPlayer, onGround: Boolean): Boolean {
    if (!BaritoneBridge.isAvailable()) {
      if (!baritoneWarned) {
        baritoneWarned = true
        player.sendOverlayMessage(Component.literal("ElytraFly: Baritone heading needs Baritone installed"))
      }
      return false
    }

    val path = controller.buildPlan(player)
    // Take-off needs all of these: on the ground, Baritone pathing, at least 4 blocks from the
    // last stall point, and a DRIVE plan at least 24 blocks ahead.
    if (!active) {
      if (path == null || !onGround || !BaritoneBridge.isPathing()) return false
      if (!stallX.isNaN() && Mth.length(player.x - stallX, player.z - stallZ) < STALL_DISTANCE) return false
      val result = planPath(player, path) ?: return false
      // Only take off toward a drivable plan that is far enough away
      if (result.action != BouncePlanner.Action.DRIVE || result.ahead < MIN_PLAN_DISTANCE) return false
      if (!controller.startPlanning(true)) return false
      targetYaw = result.yaw
      braking = false
      driving = true
      brakeTicks = 0
      return true
    }

    // Once Baritone pauses, stop steering from the plan
    if (BaritoneBridge.isPausing()) baritoneOverride = true
    val result = if (path != null && !baritoneOverride) planPath(player, path) else null
    val action = when {
      // Once braking, it keeps braking until the player leaves the ground.
      braking && onGround -> BouncePlanner.Action.BRAKE
      result != null -> result.action
      else -> BouncePlanner.Action.BRAKE
    }
    if (result != null) targetYaw = result.yaw
    braking = action == BouncePlanner.Action.BRAKE
    driving = action == BouncePlanner.Action.DRIVE
    if (braking) {
      val stopped = onGround && !player.isFallFlying() && getHorizontalSpeed(player) < MOTION_EPSILON
      // Braking ends after 60 ticks or once the player is stopped. The spot is then stored so
      // take-off is not retried there at once.
      val holding = !stopped && (++brakeTicks).let { it <= MAX_BRAKE_TICKS }
      if (!holding) {
        stallX = player.x
        stallZ = player.z
        controller.reset()
        BaritoneBridge.repath()
        return false
      }
    } else {
      brakeTicks = 0
    }

    // Hold planning while grounded mid-glide on a closed, reversed or short path
    val longPlan = !braking && onGround && player.isFallFlying() && path != null &&
      (path.forceHull || path.skip || path.distToGoal < LONG_PLAN_DISTANCE)
    return controller.startPlanning(controller.isPlanReady && !longPlan)
  }

  private fun planPath(player: LocalPlayer, path: PolylinePath): BouncePlanner.Plan? {
    val level = mc.level ?: return null
    val motion = player.deltaMovement
    val latency = mc.connection?.getPlayerInfo(player.uuid)?.latency ?: 0
    // -1 when sprinting isn't possible; otherwise the threshold, or no cap when it's off
    val threshold = sprintSpeedThreshold()
    // -1 means sprinting isn't possible.
    val maxSpeed = when {
      !canSprint(player) -> -1.0
      threshold > 0f -> threshold.toDouble()
      else -> Double.MAX_VALUE
    }
    return planner.plan(
      level, path, player.x, player.y, player.z,
      motion.x, motion.y, motion.z,
      player.onGround(), player.isFallFlying(), groundY,
      speedSupplier(), maxSpeed, 1 + latency / 50,
    )
  }

  private fun getLookahead(player: LocalPlayer, brake: Boolean): Double {
    val latency = mc.connection?.getPlayerInfo(player.uuid)?.latency ?: 0
    // For example, 100 ms latency gives 17 ticks. Braking at the minimum speed of 1.5 gives 1.5 ×
    // 17 + 3 = 28.5 blocks, capped at 80.
    val horizonTicks = BASE_HORIZON_TICKS + (latency / 50) + EXTRA_TICKS
    val speed = if (brake) max(getHorizontalSpeed(player), MIN_SPEED) else getHorizontalSpeed(player)
    return (speed * horizonTicks + DISTANCE_OFFSET).coerceAtMost(MAX_LOOKAHEAD)
  }

  private fun isPathBlocked(player: LocalPlayer, yaw: Float, reach: Double): Boolean {
    val level = mc.level ?: return false
    val rad = Math.toRadians(yaw.toDouble())
    // Yaw 0 faces +Z, so the forward direction is (-sin, cos).
    val dirX = -sin(rad)
    val dirZ = cos(rad)
    val baseY = groundY
    var dist = PROBE_STEP
    while (dist <= reach) {
      val x = player.x + dirX * dist
      val z = player.z + dirZ * dist
      // An unloaded chunk ahead counts as blocked.
      if (!level.chunkSource.hasChunk(SectionPos.posToSectionCoord(x), SectionPos.posToSectionCoord(z))) return true
      // The body box starts 0.6 above the ground baseline, so low steps are ignored.
      val bodyBox = AABB(
        x - PROBE_HALF_WIDTH, baseY + PROBE_FOOT_OFFSET, z - PROBE_HALF_WIDTH,
        x + PROBE_HALF_WIDTH, baseY + PROBE_HEAD_OFFSET, z + PROBE_HALF_WIDTH,
      )
      if (!level.noBlockCollision(player, bodyBox)) return true
      val floorBox = AABB(
        x - PROBE_HALF_WIDTH, baseY - 1.0, z - PROBE_HALF_WIDTH,
        x + PROBE_HALF_WIDTH, baseY - PROBE_GROUND_OFFSET, z + PROBE_HALF_WIDTH,
      )
      // Nothing solid under the probe means a drop ahead, which counts as blocked.
      if (level.noBlockCollision(player, floorBox)) return true
      // Check the whole column between floor and head height
      if (BouncePlanner.dangerIn(level, x, z, baseY - PROBE_GROUND_OFFSET, baseY + PROBE_HEAD_OFFSET)) return true
      dist += PROBE_STEP
    }
    return false
  }

  private fun getHorizontalSpeed(player: LocalPlayer): Double {
    val v = player.deltaMovement
    return sqrt(v.x * v.x + v.z * v.z)
  }

  private companion object {
    const val ROTATION_INTERVAL = 50
    const val BOUNCE_TICKS_LIMIT = 2
    const val MAX_HELD_PACKETS = 64
    const val SHORT_PAUSE_TICKS = 10
    const val LONG_PAUSE_TICKS = 100
    const val REPEATED_SETBACK_LIMIT = 3
    const val SETBACK_WINDOW_MS = 10_000L
    const val MIN_FOOD_LEVEL = 6
    const val YAW_SNAP_DEGREES = 45f
    const val YAW_SNAP_TOLERANCE = 27.5f
    const val MIN_SPEED = 1.5
    const val BASE_HORIZON_TICKS = 12
    const val EXTRA_TICKS = 3
    const val PROBE_STEP = 0.3
    const val PROBE_HALF_WIDTH = 0.3
    const val PROBE_FOOT_OFFSET = 0.6
    const val PROBE_HEAD_OFFSET = 1.9
    const val PROBE_GROUND_OFFSET = 0.05
    const val MOTION_EPSILON = 0.1
    const val DISTANCE_OFFSET = 3.0
    const val MAX_LOOKAHEAD = 80.0
    const val MAX_BRAKE_TICKS = 60
    const val STALL_DISTANCE = 4.0
    const val MIN_PLAN_DISTANCE = 24.0
    const val LONG_PLAN_DISTANCE = 96.0
  }

  private val mc: Minecraft get() = Minecraft.getInstance()
}
