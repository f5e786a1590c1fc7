/*
 * Watches eye of ender throws tick by tick once start is called. It latches onto a new eye near
 * the player, and after minTicks records that throw's origin and horizontal heading. Each recorded
 * line after the first is intersected with the one before it, and a usable crossing ends the watch
 * through stop. start registers the tick handler on EventBus under this object and stop removes
 * it.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import net.minecraft.world.entity.projectile.EyeOfEnder
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Estimates the stronghold position from two eye of ender throws taken from different
 * spots: the two eye flight lines intersect at the stronghold.
 */
internal object StrongholdFinder {
    private class EyeThrow(
        val id: Int,
        val origin: Vec3,
        var ticks: Int = 0,
    )

    private var watching = false
    private var currentThrow: EyeThrow? = null
    /**
     * Holds the ids of eyes already followed, so an eye still in range isn't picked up twice. Only
     * start clears it.
     */
    private val seenEnderIds = HashSet<Int>()
    /**
     * Each entry is a throw origin paired with a unit horizontal heading.
     */
    private val throwLines = ArrayList<Pair<Vec3, Vec3>>()

    private const val searchRadius = 3.0
    private const val minTicks = 12 // ticks an eye is followed before its heading is taken
    private const val minDistance = 0.5
    /**
     * Compared with |det|, which is the sine of the angle between two unit headings. 0.05 rejects
     * throws less than about 2.9 degrees apart.
     */
    private const val parallelThreshold = 0.05
    private const val netherScale = 8.0

    fun start() {
        if (!watching) {
            // Registering only when not already watching stops a repeated start from adding a
            // second handler.
            EventBus.register<MinecraftStopEvent>(this) { tick() }
        }
        watching = true
        throwLines.clear()
        seenEnderIds.clear()
        currentThrow = null
        CommandManager.sendChatMessage(
            "§7Throw an eye of ender, walk a few hundred blocks to the side, then throw another",
        )
    }

    fun stop(message: String) {
        if (watching) EventBus.unregister(this)
        watching = false
        currentThrow = null
        CommandManager.sendChatMessage(message)
    }

    private fun tick() {
        val mc = DelicateMod.mc
        // Without a player the tick is skipped but watching continues. Without a level, watching
        // stops.
        val player = mc.player ?: return
        val level =
            mc.level ?: run {
                stop("§7Stopped watching for eyes of ender")
                return
            }
        val current = currentThrow
        if (current == null) {
            val eye =
                level
                    .getEntitiesOfClass(EyeOfEnder::class.java, player.boundingBox.inflate(searchRadius))
                    .firstOrNull { it.id !in seenEnderIds }
                    ?: return
            seenEnderIds += eye.id
            // The origin is the eye's position when first seen, not the player's position.
            currentThrow = EyeThrow(eye.id, eye.position())
            return
        }
        val eye = level.getEntity(current.id) as? EyeOfEnder
        current.ticks++
        if (eye != null && current.ticks >= minTicks) {
            currentThrow = null
            val direction = eye.position().subtract(current.origin).multiply(1.0, 0.0, 1.0)
            if (direction.length() < minDistance) return
            throwLines += current.origin to direction.normalize()
            if (throwLines.size == 1) {
                CommandManager.sendChatMessage(
                    "§7First throw logged. Move sideways from its line and throw again",
                )
            } else {
                computeStronghold()
            }
        } else if (eye == null) {
            currentThrow = null
        }
    }

    private fun computeStronghold() {
        val (p1, d1) = throwLines[throwLines.size - 2]
        val (p2, d2) = throwLines.last()
        // Solve p1 + d1*t == p2 + d2*s for the x/z intersection.
        val det = d1.x * d2.z - d1.z * d2.x
        if (abs(det) < parallelThreshold) {
            // Only the newest line is dropped, so the next throw pairs with the earlier one.
            throwLines.removeAt(throwLines.size - 1)
            CommandManager.sendChatMessage(
                "§eThe two throws point the same way; move further to the side and throw again",
            )
            return
        }
        // Cramer's rule gives t, and because d1 is a unit vector, t is measured in blocks along
        // the first line. Example: p1 (0,0), d1 (0,1), p2 (100,0), d2 (-0.6,0.8) give det 0.6 and
        // t = 80/0.6 ≈ 133, so the crossing is at (0, 133).
        val t = ((p2.x - p1.x) * d2.z - (p2.z - p1.z) * d2.x) / det
        if (t < 0) {
            throwLines.removeAt(throwLines.size - 1)
            CommandManager.sendChatMessage(
                "§eThe throws cross behind you; throw again from another spot",
            )
            return
        }
        val x = p1.x + d1.x * t
        val z = p1.z + d1.z * t
        val player = DelicateMod.mc.player
        // This is the horizontal distance from the player. With no player, the distance suffix is
        // left out.
        val distance = player?.let { sqrt((it.x - x).let { dx -> dx * dx } + (it.z - z).let { dz -> dz * dz }) }

        val distanceMsg =
            distance?.roundToInt()?.let {
                " §7($it blocks away, nether ${(x / netherScale).roundToInt()}, ${(z / netherScale).roundToInt()})"
            } ?: ""

        stop("§aStronghold near §f${x.roundToInt()}, ${z.roundToInt()}$distanceMsg")
    }
}
