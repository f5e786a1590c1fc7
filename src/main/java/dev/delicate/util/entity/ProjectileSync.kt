package dev.delicate.util.entity

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.Resettable
import dev.delicate.event.events.TickEvent
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.arrow.AbstractArrow
import net.minecraft.world.phys.Vec3

/**
 * Tracks projectiles each tick and, when a projectile's position jumps away from where its
 * previous motion predicted, keeps the accumulated difference as an offset that [position]
 * applies on top of `position()`.
 */
object ProjectileSync : Resettable {

    /**
     * The instance is fetched on every access, never cached.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    private class State(var last: Vec3, var lastMotion: Vec3) {

        /** Correction accumulated after a jump; null when the prediction is tracking. */
        var offset: Vec3? = null
    }

    private val states = Int2ObjectOpenHashMap<State>()
    private val seen = IntOpenHashSet()

    private const val JUMP_SQ = 0.0025
    private const val STILL_SQ = 0.0001
    private const val UNTOUCHED_SQ = 2.5e-05

    fun init() {
        EventBus.register(null, TickEvent::class, 200) { update() }
    }

    /**
     * The position of [projectile] with its tracked correction offset applied, or simply its
     * `position()` when there is none.
     */
    fun position(projectile: Projectile): Vec3 {
        val offset = states[projectile.id]?.offset ?: return projectile.position()
        return projectile.position().add(offset)
    }

    private fun update() {
        val level = mc.level
        // Without a level, every tracked state is dropped.
        if (level == null) {
            states.clear()
            return
        }
        seen.clear()
        for (entity in level.entitiesForRendering()) {
            if (entity !is Projectile) continue
            seen.add(entity.id)
            val pos = entity.position()
            val motion = entity.deltaMovement
            val state = states[entity.id]
            // A projectile's first tick only records it, so it never gets an offset on that tick.
            if (state == null) {
                states[entity.id] = State(pos, motion)
                continue
            }
            // A motion change under 0.005 per tick, or a speed under 0.01, means the prediction
            // holds, so any correction is dropped.
            if (motion.distanceToSqr(state.lastMotion) < UNTOUCHED_SQ || motion.lengthSqr() < STILL_SQ) {
                state.offset = null
            } else {
                // Arrows are predicted from last tick's motion, other projectiles from this
                // tick's.
                val step = if (entity is AbstractArrow) state.lastMotion else motion
                // Example: last (0,64,0), step (1,0,0), pos (1.2,64,0) give gap (-0.2,0,0), so
                // [position] reports (1,64,0).
                val gap = state.last.add(step).subtract(pos)
                // Only a miss over 0.05 blocks counts as a jump.
                if (gap.lengthSqr() > JUMP_SQ) {
                    val total = (state.offset ?: Vec3.ZERO).add(gap)
                    // Gaps add up across jumps, and a total that comes back within 0.05 clears the
                    // offset.
                    state.offset = if (total.lengthSqr() > JUMP_SQ) total else null
                }
            }
            state.last = pos
            state.lastMotion = motion
        }
        // Drop states of projectiles no longer in the level
        val it = states.keys.iterator()
        // Keys not seen this tick are removed, so an id that reappears starts without an old
        // offset.
        while (it.hasNext()) if (it.nextInt() !in seen) it.remove()
    }

    override fun onReset(reason: ResetReason) {
        states.clear()
    }
}
