/*
 * Plays cosmetic death effects for living entities near the local player: a glass shatter through
 * a shared PlayerHitEffects renderer, lightning bolts drawn with a GlowRibbon, a particle burst
 * and sounds. onEnable subscribes to entity, player-action and world-render events, and entity
 * events go through spawnEffects, which filters by distance, kind and armour before starting each
 * chosen effect. Shatter state lives in effectRenderer, while bolts are kept as Shard records in
 * shardList and redrawn every frame until Bolt Time passes. Settings are copied into the renderer
 * before each spawn and frame, so edits apply at once.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ColorMode
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.GlowRibbon
import dev.delicate.render.effect.PlayerHitEffects
import kotlin.random.Random
import kotlin.jvm.JvmStatic
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/** Death effects: glass shatter, lightning bolts, particles and sound at the body. */
class KillEffectsModule : Module(
    "KillEffects", "Shatters what dies into glass, with lightning, particles and sound",
    ModuleCategory.RENDER, 0
) {
    companion object {
        /**
         * Entries are indexed by the Particles setting value and must line up with particleType,
         * where index 0, "None", gives no particles.
         */
        private val particleNames = listOf("None", "Totem", "Soul", "Sparks", "End Rod")
        private val soundNames = listOf("None", "Thunder", "Totem", "Glass")
        /**
         * These indexes match positions in soundNames; the Sound setting's default of 3 picks
         * Glass.
         */
        private const val SOUND_THUNDER = 1
        private const val SOUND_TOTEM = 2
        private const val SOUND_GLASS = 3
        private val armorSlots = listOf(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        )

        /**
         * Gives Java callers a static accessor; it stays null until onLoad has run.
         */
        @JvmStatic
        val instanceOrNull: KillEffectsModule?
            get() = instance

        private var instance: KillEffectsModule? = null
    }

    val killPlayers = boolSetting("Players", "Effects when a player dies", true)
    val killMobs = boolSetting("Mobs", "Effects when any other creature dies", false)
    val ignoreNaked = boolSetting("Ignore Naked", "Skip players wearing no armour", false)
        .visibleIf { killPlayers.value }
    /**
     * Compared as a squared distance against the square of this value, so no square root is taken.
     */
    val range = intSetting("Range", "Max distance", 64, 8, 256)

    val shatter = boolSetting("Shatter", "Breaks the body into lit glass that flies apart", true)
    val glassColor = colorSetting("Glass Color", "Colour of the glass", ModColor(0x77, 0x44, 0xFF, 200), ColorMode.PRIMARY)
        .visibleIf { shatter.value }
    val glassTime = floatSetting("Glass Time", "Seconds the pieces last", 2.2f, 0.8f, 5f)
        .visibleIf { shatter.value }
    val shards = intSetting("Shards", "Small glass cubes thrown out", 32, 0, 96)
        .visibleIf { shatter.value }
    val shockwave = boolSetting("Shockwave", "A ring of light racing out along the ground", true)
        .visibleIf { shatter.value }
    val glassSkin = boolSetting("Glass Skin", "Tint the player's skin instead of clear glass", false)
        .visibleIf { shatter.value }
    val glassGlow = boolSetting("Glass Glow", "Pieces add light instead of covering what is behind", false)
        .visibleIf { shatter.value }
    val popCrack = boolSetting("Pop Crack", "A smaller crack of glass on every totem pop", true)
        .visibleIf { shatter.value && killPlayers.value }

    val lightning = boolSetting("Lightning", "A coloured bolt from the sky", false)
    val boltColor = colorSetting("Bolt Color", color = ModColor(140, 170, 255, 255))
        .visibleIf { lightning.value }
    val bolts = intSetting("Bolts", "How many bolts strike", 2, 1, 5)
        .visibleIf { lightning.value }
    val boltTime = floatSetting("Bolt Time", "Seconds the bolt lingers", 0.7f, 0.2f, 3f)
        .visibleIf { lightning.value }
    val boltWidth = floatSetting("Bolt Width", "Width of the main channel in blocks", 0.3f, 0.05f, 1f)
        .visibleIf { lightning.value }

    val particles = enumSetting("Particles", particleNames, 0, "Burst of particles at the body")
    val particleCount = intSetting("Particle Count", "How many particles burst out", 40, 5, 200)
        .visibleIf { particles.value != 0 }

    val sound = enumSetting("Sound", soundNames, 3, "Sound played at the body")
    val volume = floatSetting("Volume", "Loudness of the sound", 0.5f, 0.05f, 1f)
        .visibleIf { sound.value != 0 }

    /**
     * Holds one entry per lightning bolt, not per glass piece; entries are dropped in the render
     * handler once older than Bolt Time.
     */
    private val shardList = ArrayList<Shard>()
    private val glassRenderer = GlowRibbon()
    private val effectRenderer = PlayerHitEffects()

    /**
     * Stores the death position, the System.nanoTime spawn stamp and a random seed that fixes the
     * bolt's shape.
     */
    private class Shard(
        val x: Double, val y: Double, val z: Double, val spawnTime: Long, val seed: Int
    )

    /**
     * Publishes this module through instanceOrNull.
     */
    override fun onLoad() {
        instance = this
    }

    /** Whether the module is on and the entity is currently tracked by the shatter effect. */
    fun shouldKill(entity: Entity): Boolean =
        isEnabled && entity is LivingEntity && effectRenderer.isTracked(entity)

    override fun onEnable() {
        // Starts from an empty state before subscribing, so effects from an earlier session do not
        // reappear.
        shardList.clear()
        effectRenderer.clear()
        EventBus.register(this, LivingEntityEvent::class, 0) { spawnEffects(it.entity) }
        EventBus.register(this, PlayerActionEvent::class, 0) {
            // Sparks only appear when glass, pop cracks and player kills are all on, and never for
            // the local player or anyone beyond Range.
            if (!shatter.value || !popCrack.value || !killPlayers.value) return@register
            val self = mc.player ?: return@register
            if (it.player == self) return@register
            if (it.player.distanceToSqr(self) > range.value * range.value.toDouble()) return@register
            syncEffectSettings()
            effectRenderer.spawnSparks(it.player)
        }
        EventBus.register(this, WorldRenderEvent::class, 0) {
            // Draws once per frame, only in the END_MAIN phase; camera coordinates are passed so
            // both renderers work relative to the view.
            if (it.pipeline != RenderPhase.END_MAIN) return@register
            val camera = it.context.gameRenderer().mainCamera().position()
            if (!effectRenderer.isIdle) {
                // Re-synced each frame so setting changes reach effects that are already playing.
                syncEffectSettings()
                effectRenderer.render(
                    it.context.submitNodeCollector(), it.context.poseStack(), camera.x, camera.y, camera.z
                )
            }
            if (shardList.isEmpty() || !GlowRibbon.isSupported) return@register
            val now = System.nanoTime()
            // Bolt Time in seconds becomes nanoseconds, e.g. 0.7 gives 700,000,000, matching the
            // nanoTime stamps.
            val lifetime = (boltTime.value * 1_000_000_000.0).toLong()
            shardList.removeAll { now - it.spawnTime > lifetime }
            if (shardList.isEmpty()) return@register
            glassRenderer.beginStrip(camera.x, camera.y, camera.z)
            for (shard in shardList) drawShard(shard, now, lifetime)
            // Additive mode makes the bolts add light rather than cover what lies behind them.
            glassRenderer.submit(it.context.submitNodeCollector(), it.context.poseStack(), additive = true)
        }
    }

    override fun onDisable() {
        shardList.clear()
        effectRenderer.clear()
    }

    /**
     * Any game event type resets all running effects.
     */
    override fun handleEvent(e: GameEventType) {
        shardList.clear()
        effectRenderer.clear()
    }

    private fun spawnEffects(entity: LivingEntity) {
        val self = mc.player ?: return
        val level = mc.level ?: return
        if (entity == self) return
        // Range times Range is computed as Int, at most 65,536 for the 256 cap, then widened to
        // compare with the squared distance.
        if (entity.distanceToSqr(self) > range.value * range.value.toDouble()) return
        if (entity is Player) {
            if (!killPlayers.value) return
            // A player is skipped only when all four armour slots are empty; one worn piece keeps
            // the effects.
            if (ignoreNaked.value && armorSlots.all { entity.getItemBySlot(it).isEmpty }) return
        } else {
            if (!killMobs.value) return
        }
        // Position is read once so every effect below starts at the same point.
        val x = entity.x
        val y = entity.y
        val z = entity.z

        if (shatter.value) {
            syncEffectSettings()
            // Settings are synced first so this shatter uses the current glass options; the local
            // player's x and z are passed along with the body.
            effectRenderer.spawnHit(entity, self.x, self.z)
        }

        if (lightning.value) {
            val now = System.nanoTime()
            // All bolts share one spawn time and so expire together, but each gets its own seed
            // and shape.
            repeat(bolts.value) { shardList.add(Shard(x, y, z, now, Random.nextInt())) }
        }

        particleType()?.let { particle ->
            val height = entity.bbHeight.toDouble()
            // Each particle starts at a random height within the body's box and flies out in a
            // random horizontal direction at 0.05 to 0.35, rising at 0.05 to 0.45.
            repeat(particleCount.value) {
                val angle = Random.nextDouble(Math.PI * 2)
                val speed = Random.nextDouble(0.05, 0.35)
                level.addParticle(
                    particle, true, true,
                    x, y + Random.nextDouble(height), z,
                    cos(angle) * speed, Random.nextDouble(0.05, 0.45), sin(angle) * speed
                )
            }
        }

        val soundEvent = when (sound.value) {
            SOUND_THUNDER -> SoundEvents.LIGHTNING_BOLT_THUNDER
            SOUND_TOTEM -> SoundEvents.TOTEM_USE
            SOUND_GLASS -> SoundEvents.GLASS_BREAK
            else -> null
        }
        if (soundEvent != null) {
            // Glass plays at 0.75 to 0.95 pitch and the other sounds at 0.9 to 1.1, from the
            // random 0 to 0.2 added below.
            val pitch = if (sound.value == SOUND_GLASS) 0.75f else 0.9f
            level.playLocalSound(
                x, y, z, soundEvent, SoundSource.PLAYERS,
                volume.value, pitch + Random.nextFloat() * 0.2f, false
            )
        }
        // The glass choice layers an amethyst break one block higher, pitched 0.6 to 0.75, over
        // the main sound.
        if (sound.value == SOUND_GLASS) {
            level.playLocalSound(
                x, y + 1.0, z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS,
                volume.value, 0.6f + Random.nextFloat() * 0.15f, false
            )
        }
    }

    /** Pushes the module's live settings into the shared effect renderer. */
    private fun syncEffectSettings() {
        // Settings map onto renderer fields by role: Shards sets sparkCount and Shockwave sets
        // trailEnabled.
        effectRenderer.settings.apply {
            color = glassColor.computeColor().argb
            useGlow = glassGlow.value
            textured = glassSkin.value
            duration = glassTime.value
            sparkCount = shards.value
            trailEnabled = shockwave.value
        }
    }

    /**
     * Builds one bolt as a jagged main channel of 15 points falling from 28 blocks above the body
     * down to it, then three thinner branches off its upper part.
     */
    private fun drawShard(shard: Shard, now: Long, lifetime: Long) {
        val progress = (now - shard.spawnTime).toDouble() / lifetime
        val fade = (1.0 - progress).toFloat().coerceIn(0f, 1f)
        // For the first 35% of the life the seed changes every 70 ms so the path re-jumps; with a
        // 0.7 s life that is 245 ms, flicker steps 0 to 3, after which the fixed 1000 freezes the
        // shape.
        val flicker = if (progress < 0.35) ((now - shard.spawnTime) / 70_000_000L).toInt() else 1000
        val rng = Random(shard.seed * 31 + flicker)
        // Shared by all bolts and driven by wall time at 70 radians per second, a cycle of about
        // 90 ms.
        val pulse = 0.7f + 0.3f * sin((now / 1_000_000_000.0 * 70.0).toFloat())
        // Example: setting alpha 255 and fade 0.5 give 0.5^0.6 ≈ 0.66, so with pulse 1 the alpha
        // is about 168.
        val alpha = (boltColor.computeColor().alpha.toFloat() * fade.pow(0.6f) * pulse).toInt().coerceIn(0, 255)
        // The computed alpha goes in the top byte of an ARGB value built from the setting's rgb.
        val color = (alpha shl 24) or boltColor.computeColor().rgb
        // Narrows from full Bolt Width to 60% of it as the bolt fades, e.g. 0.3 down to 0.18
        // blocks.
        val width = boltWidth.value * (0.6f + 0.4f * fade)

        // The top start sits up to 4 blocks off the body on each horizontal axis.
        var px = shard.x + rng.nextDouble(-4.0, 4.0)
        var py = shard.y + 28.0
        var pz = shard.z + rng.nextDouble(-4.0, 4.0)
        val segments = 14
        val xs = DoubleArray(segments + 1)
        val ys = DoubleArray(segments + 1)
        val zs = DoubleArray(segments + 1)
        glassRenderer.startSegment(alpha = 0.6f)
        for (i in 0..segments) {
            val t = i.toDouble() / segments
            // Sideways jitter shrinks from 1.2 at the top to 0.69 halfway and is 0 on the last
            // point, so the bolt ends exactly at the body.
            val radius = if (i == segments) 0.0 else 1.2 * (1.0 - t * 0.85)
            xs[i] = px + (shard.x - px) * t + jitter(rng, radius)
            ys[i] = py + (shard.y - py) * t
            zs[i] = pz + (shard.z - pz) * t + jitter(rng, radius)
            glassRenderer.addPoint(xs[i], ys[i], zs[i], width, color)
        }

        repeat(3) {
            // Picks a start between points 2 and 9, in the upper part of the channel, which is why
            // the points are kept in xs, ys and zs.
            val branchAt = rng.nextInt(2, 10)
            px = xs[branchAt]; py = ys[branchAt]; pz = zs[branchAt]
            val dx = rng.nextDouble(-1.2, 1.2)
            val dz = rng.nextDouble(-1.2, 1.2)
            glassRenderer.startSegment(alpha = 0.45f)
            val steps = rng.nextInt(3, 6)
            // Each branch falls 1.0 to 2.2 blocks per step while drifting sideways, and its width
            // tapers from half the channel width down to 1/(steps+1) of that half.
            for (i in 0..steps) {
                glassRenderer.addPoint(px, py, pz, width * 0.5f * (1f - i.toFloat() / (steps + 1)), color)
                px += dx + rng.nextDouble(-0.6, 0.6)
                py -= rng.nextDouble(1.0, 2.2)
                pz += dz + rng.nextDouble(-0.6, 0.6)
            }
        }
    }

    /**
     * Returns a value spread evenly between -amount and amount.
     */
    private fun jitter(rng: Random, amount: Double) = (rng.nextDouble() * 2 - 1) * amount

    /**
     * Values follow the order of particleNames; 0 or anything else gives null, which skips the
     * burst.
     */
    private fun particleType(): SimpleParticleType? = when (particles.value) {
        1 -> ParticleTypes.TOTEM_OF_UNDYING
        2 -> ParticleTypes.SOUL_FIRE_FLAME
        3 -> ParticleTypes.ELECTRIC_SPARK
        4 -> ParticleTypes.END_ROD
        else -> null
    }
}
