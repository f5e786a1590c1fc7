/*
 * Locates a stronghold by watching eye of ender throws on each client tick. start subscribes the
 * tick handler and resets state. tick records the first new eye near the player as a Flight, waits
 * up to TRACK_TICKS, and stores its start with a unit XZ direction. Once two lines are stored,
 * solve intersects the last two and ends the search through stop.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.TickEvent
import net.minecraft.world.entity.projectile.EyeOfEnder
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Stronghold finder: throw two eyes of ender from different spots and
 * walk to where their flight lines cross. Each throw's position after a
 * few ticks of flight defines a direction of travel from its start, so
 * two throws give two lines on the XZ plane and intersecting the last
 * two locates the goal.
 */
object EyeTriangulation {
    /**
     * Holds one tracked eye: its entity id, its position when first seen, and how many ticks it
     * has been followed.
     */
    private class Flight(val id: Int, val start: Vec3, var ticks: Int = 0)

    /**
     * Each pair holds a throw's start point and its unit direction on the XZ plane; solve reads
     * only the last two.
     */
    private val lines = ArrayList<Pair<Vec3, Vec3>>()
    /**
     * Entity ids already tracked, so the same eye is never picked up twice; only start clears it.
     */
    private val seen = HashSet<Int>()
    private var flight: Flight? = null
    private var active = false

    private const val SPAWN_RADIUS = 3.0
    private const val TRACK_TICKS = 12
    private const val MIN_TRAVEL = 0.5
    private const val MIN_ANGLE = 0.05
    private const val NETHER_SCALE = 8.0

    fun start() {
        // Subscribes only when inactive, so calling start again resets state without adding a
        // second handler.
        if (!active) EventBus.subscribe(this, TickEvent::class, 0) { tick() }
        active = true
        lines.clear()
        seen.clear()
        flight = null
        CommandManager.chat("§7Throw an eye of ender, walk a few hundred blocks to the side, then throw another")
    }

    fun stop(message: String) {
        if (active) EventBus.unsubscribeAll(this)
        active = false
        flight = null
        CommandManager.chat(message)
    }

    private fun tick() {
        val mc = DelicateMod.mc
        val player = mc.player ?: return
        val level = mc.level ?: run { stop("§7Stopped watching for eyes of ender"); return }

        val current = flight
        if (current == null) {
            // Takes the first eye not yet seen within 3 blocks of the player's bounding box.
            val eye = level.getEntitiesOfClass(
                EyeOfEnder::class.java, player.boundingBox.inflate(SPAWN_RADIUS)
            ).firstOrNull { it.id !in seen } ?: return
            seen.add(eye.id)
            flight = Flight(eye.id, eye.position())
            return
        }

        val eye = level.getEntity(current.id) as? EyeOfEnder
        current.ticks++
        if (eye != null && current.ticks < TRACK_TICKS) return

        flight = null
        if (eye == null) return
        // Y is zeroed so the line lies flat; an eye gone before the last tick yields no line.
        val delta = eye.position().subtract(current.start).multiply(1.0, 0.0, 1.0)
        // Eyes that moved under 0.5 blocks are dropped without a message.
        if (delta.length() < MIN_TRAVEL) return
        lines.add(current.start to delta.normalize())
        if (lines.size == 1) {
            CommandManager.chat("§7First throw logged. Move sideways from its line and throw again")
            return
        }
        solve()
    }

    private fun solve() {
        val (p1, d1) = lines[lines.size - 2]
        val (p2, d2) = lines[lines.size - 1]

        // For unit vectors this is the sine of the angle between the lines, so a value under 0.05
        // means less than about 3 degrees apart.
        val cross = d1.x * d2.z - d1.z * d2.x
        if (abs(cross) < MIN_ANGLE) {
            lines.removeAt(lines.size - 1)
            CommandManager.chat("§eThe two throws point the same way; move further to the side and throw again")
            return
        }

        // Distance along the first line to where it meets the second
        val t = ((p2.x - p1.x) * d2.z - (p2.z - p1.z) * d2.x) / cross
        // A negative t puts the crossing behind the first throw; only the second line is dropped,
        // so the first stays for the next throw.
        if (t < 0) {
            lines.removeAt(lines.size - 1)
            CommandManager.chat("§eThe throws cross behind you; throw again from another spot")
            return
        }

        // With p1 at (0,0), d1 (1,0), p2 at (10,-10) and d2 (0,1), cross is 1 and t is 10, giving
        // (10, 0).
        val x = p1.x + t * d1.x
        val z = p1.z + t * d1.z
        val away = DelicateMod.mc.player?.let { sqrt((it.x - x) * (it.x - x) + (it.z - z) * (it.z - z)).roundToInt() }
        // Nether coordinates are overworld ones divided by 8; the distance part is left out when
        // there is no player.
        stop("§aStronghold near §f${x.roundToInt()}, ${z.roundToInt()}${away?.let { " §7($it blocks away, nether ${(x / NETHER_SCALE).roundToInt()}, ${(z / NETHER_SCALE).roundToInt()})" } ?: ""}")
    }
}
