package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.EntityDeathEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TotemPopEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.ColorSource
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.GlassShatter
import dev.delicate.render.effect.GlowRibbon
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * Effects played where something dies within range.
 *
 * Each effect is toggled on its own:
 *   - shatter the body into glass pieces, with optional shards and a shockwave ring,
 *   - a coloured lightning bolt that flickers before it fades,
 *   - a burst of particles (totem sparkles, soul fire, sparks, end rods),
 *   - a sound (thunder, a totem pop, breaking glass, or nothing).
 *
 * Players and other creatures are toggled separately. A totem pop can also crack
 * a smaller piece of glass off the player.
 */
class KillEffects : Module("KillEffects", "Shatters what dies into glass, with lightning, particles and sound", Category.RENDER, 0) {

    /** Effects when a player dies. */
    val players = bool("Players", "Effects when a player dies", true)

    /** Effects when any other creature dies. */
    val mobs = bool("Mobs", "Effects when any other creature dies", false)

    /** Skip players with no armour equipped. */
    val ignoreNaked = bool("Ignore Naked", "Skip players wearing no armour", false)
        .visibleWhen { players.value }
    val range = int_("Range", "Max distance", 64, 8, 256)

    val shatter = bool("Shatter", "Breaks the body into lit glass that flies apart", true)
    val glassColor = color(
        "Glass Color", "Colour of the glass", ModColor(0x77, 0x44, 0xFF, 200), ColorSource.PRIMARY,
    ).visibleWhen { shatter.value }
    val glassTime = float_("Glass Time", "Seconds the pieces last", 2.2f, 0.8f, 5f)
        .visibleWhen { shatter.value }
    val shards = int_("Shards", "Small glass cubes thrown out", 32, 0, 96)
        .visibleWhen { shatter.value }
    val shockwave = bool("Shockwave", "A ring of light racing out along the ground", true)
        .visibleWhen { shatter.value }
    val glassSkin = bool("Glass Skin", "Tint the player's skin instead of clear glass", false)
        .visibleWhen { shatter.value }
    val glassGlow = bool("Glass Glow", "Pieces add light instead of covering what is behind", false)
        .visibleWhen { shatter.value }
    val popCrack = bool("Pop Crack", "A smaller crack of glass on every totem pop", true)
        .visibleWhen { shatter.value && players.value }

    val lightning = bool("Lightning", "A coloured bolt from the sky", false)
    val boltColor = color("Bolt Color", default = ModColor(0x8C, 0xAA, 0xFF, 255))
        .visibleWhen { lightning.value }
    val bolts = int_("Bolts", "How many bolts strike", 2, 1, 5)
        .visibleWhen { lightning.value }

    /** How long a bolt is visible, in seconds. */
    val boltTime = float_("Bolt Time", "Seconds the bolt lingers", 0.7f, 0.2f, 3f)
        .visibleWhen { lightning.value }

    /** Width of the main channel, in blocks. */
    val boltWidth = float_("Bolt Width", "Width of the main channel in blocks", 0.3f, 0.05f, 1f)
        .visibleWhen { lightning.value }

    val particles = enum_("Particles", PARTICLES, 0, "Burst of particles at the body")

    val particleCount = int_("Particle Count", "How many particles burst out", 40, 5, 200)
        .visibleWhen { particles.value.toInt() != 0 }

    val sound = enum_("Sound", SOUNDS, 3, "Sound played at the body")
    val volume = float_("Volume", "Loudness of the sound", 0.5f, 0.05f, 1f)
        .visibleWhen { sound.value.toInt() != 0 }

    /** A bolt in progress. */
    private class Strike(val x: Double, val y: Double, val z: Double, val startNanos: Long, val seed: Int)

    private val strikes = ArrayList<Strike>()

    /** Ribbons the bolts are drawn with. */
    private val ribbon = GlowRibbon()

    /** The fragments thrown out of a shattered body. */
    private val glass = GlassShatter()

    companion object {
        @JvmStatic
        var instance: KillEffects? = null
            private set

        /**
         * Indices must match particleType. Index 0 means no burst.
         */
        private val PARTICLES = listOf("None", "Totem", "Soul", "Sparks", "End Rod")
        /**
         * Indices must match the SOUND_ constants below.
         */
        private val SOUNDS = listOf("None", "Thunder", "Totem", "Glass")
        private const val SOUND_THUNDER = 1
        private const val SOUND_TOTEM = 2
        private const val SOUND_GLASS = 3

        private val ARMOR = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)

        /** Height of the bolt's top above the strike point. */
        private const val BOLT_HEIGHT = 28.0
        private const val SEGMENTS = 14
        private const val BRANCHES = 3

        /** The channel re-strikes its zigzag this often while it flickers. */
        private const val CRACKLE_NANOS = 70_000_000L

        /** Fraction of the bolt's life during which the main channel keeps changing shape. */
        private const val CRACKLE_PHASE = 0.35
        /**
         * Crackle index used once the flash settles. At the longest Bolt Time of 3 s the flicker
         * phase lasts 1.05 s, which at 70 ms per step gives indices 0 to 15, so 1000 never matches
         * a flickering shape.
         */
        private const val CRACKLE_HOLD = 1000
    }

    override fun onRegister() {
        // Set at registration, not on enable. That is why hides also checks enabled.
        instance = this
    }

    /** True while [entity] has shattered and should not be drawn. */
    fun hides(entity: Entity): Boolean =
        enabled && entity is LivingEntity && glass.hides(entity)

    override fun onEnable() {
        // State from a previous session is dropped, so stale bolts and glass do not reappear.
        strikes.clear()
        glass.clear()
        EventBus.subscribe(this, EntityDeathEvent::class, 0) { onDeath(it.entity) }
        // A totem pop cracks a smaller piece of glass off the player.
        EventBus.subscribe(this, TotemPopEvent::class, 0) { event ->
            if (!shatter.value || !popCrack.value || !players.value) return@subscribe
            val self = mc.player ?: return@subscribe
            val popped = event.player
            // The player's own pops are never cracked.
            if (popped == self) return@subscribe
            // Squared distances are compared to avoid a square root. Range 64 means 4096.
            if (popped.distanceToSqr(self) > range.value * range.value.toDouble()) return@subscribe
            // The current settings are copied before cracking, so changes made since the last
            // frame apply.
            syncGlass()
            glass.crack(popped)
        }
        // Glass pieces first, then the bolts, both at the end of the main pass.
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { event ->
            if (event.phase != RenderPhase.END_MAIN) return@subscribe
            val camera = event.ctx.gameRenderer().mainCamera().position()
            if (!glass.isEmpty) {
                syncGlass()
                glass.render(event.ctx.submitNodeCollector(), event.ctx.poseStack(), camera.x, camera.y, camera.z)
            }
            if (strikes.isEmpty() || !GlowRibbon.available) return@subscribe
            val now = System.nanoTime()
            // 0.7 s gives 700,000,000 ns.
            val lifetime = (boltTime.value * 1_000_000_000.0).toLong()
            // Lifetime comes from the current setting, so changing Bolt Time also shortens or
            // lengthens bolts already in flight.
            strikes.removeAll { now - it.startNanos > lifetime }
            if (strikes.isEmpty()) return@subscribe
            ribbon.reset(camera.x, camera.y, camera.z)
            for (strike in strikes) addStrike(strike, now, lifetime)
            ribbon.submit(event.ctx.submitNodeCollector(), event.ctx.poseStack(), true)
        }
    }

    private fun onDeath(entity: LivingEntity) {
        val self = mc.player ?: return
        val level = mc.level ?: return
        if (entity == self || entity.distanceToSqr(self) > range.value * range.value.toDouble()) return
        if (entity is Player) {
            if (!players.value) return
            // A player counts as naked only when all four armour slots are empty.
            if (ignoreNaked.value && ARMOR.all { entity.getItemBySlot(it).isEmpty }) return
        } else if (!mobs.value) {
            return
        }
        val x = entity.x
        val y = entity.y
        val z = entity.z
        if (shatter.value) {
            // The look is synced first, so the shatter starts with the current colour, time and
            // shard count.
            syncGlass()
            glass.shatter(entity, self.x, self.z)
        }
        if (lightning.value) {
            val now = System.nanoTime()
            // Every bolt shares the body's position and start time. The separate seeds make their
            // shapes differ.
            repeat(bolts.value) { strikes.add(Strike(x, y, z, now, Random.nextInt())) }
        }
        particleType()?.let { type ->
            val height = entity.bbHeight.toDouble()
            repeat(particleCount.value) {
                val angle = Random.nextDouble(Math.PI * 2.0)
                // Horizontal speed is 0.05 to 0.35 in a random direction. Vertical speed is always
                // upward.
                val speed = Random.nextDouble(0.05, 0.35)
                level.addParticle(
                    type, true, true,
                    x,
                    y + Random.nextDouble(height),
                    z,
                    cos(angle) * speed, Random.nextDouble(0.05, 0.45), sin(angle) * speed,
                )
            }
        }
        // These cases follow the order of SOUNDS, so index 0 ("None") plays nothing.
        val event = when (sound.value.toInt()) {
            SOUND_THUNDER -> SoundEvents.LIGHTNING_BOLT_THUNDER
            SOUND_TOTEM -> SoundEvents.TOTEM_USE
            SOUND_GLASS -> SoundEvents.GLASS_BREAK
            else -> null
        }
        event?.let {
            // Glass plays lower, at 0.75 to 0.95. Thunder and totem play at 0.9 to 1.1.
            val pitch = if (sound.value.toInt() == SOUND_GLASS) 0.75f else 0.9f
            level.playLocalSound(
                x, y, z,
                it,
                SoundSource.PLAYERS,
                volume.value,
                pitch + Random.nextFloat() * 0.2f,
                false,
            )
        }
        // Breaking crystal from above the body, on top of the shatter sound.
        if (sound.value.toInt() == SOUND_GLASS) {
            // A lower crystal break at pitch 0.6 to 0.75 is added one block above the feet.
            level.playLocalSound(
                x, y + 1.0, z,
                SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.PLAYERS,
                volume.value,
                0.6f + Random.nextFloat() * 0.15f,
                false,
            )
        }
    }

    /** Copies the glass settings into the shatter's look. Safe to call every frame. */
    private fun syncGlass() {
        glass.look.apply {
            color = glassColor.value.argb
            additive = glassGlow.value
            skin = glassSkin.value
            seconds = glassTime.value
            // This is qualified because look has its own shards member, which would otherwise
            // shadow the setting.
            shards = this@KillEffects.shards.value
            ring = shockwave.value
        }
    }

    /**
     * Builds one bolt as ribbons: a jagged channel from a point high above the
     * struck entity down to where it landed, with a few forks, fading as the
     * strike gives out.
     */
    private fun addStrike(strike: Strike, now: Long, lifetime: Long) {
        // Fraction of the bolt's life used so far. Expired strikes are removed before this runs,
        // so it stays near 0 to 1; life is clamped anyway.
        val age = (now - strike.startNanos).toDouble() / lifetime
        val life = (1.0 - age).toFloat().coerceIn(0f, 1f)
        // The channel only re-strikes while the flash is fresh, then it holds one
        // shape and fades.
        val crackle = if (age < CRACKLE_PHASE) ((now - strike.startNanos) / CRACKLE_NANOS).toInt() else CRACKLE_HOLD
        // The shape is reproducible from the seed and the crackle, so it is stable
        // between frames.
        val random = Random(strike.seed * 31 + crackle)

        // The whole bolt pulses while it lives.
        val flicker = 0.7f + 0.3f * sin((now / 1e9 * 70.0).toFloat())
        // Alpha eases out. At life 0.5, pow 0.6 gives about 0.66, so with colour alpha 255 and
        // flicker between 0.7 and 1.0 the result is about 118 to 168.
        val alpha = (boltColor.value.a * life.pow(0.6f) * flicker).toInt().coerceIn(0, 255)
        // The faded alpha goes in the top byte. The colour's own alpha only reaches it through the
        // alpha computed above.
        val argb = (alpha shl 24) or boltColor.value.rgb
        // The channel narrows from full width to 60% as life runs out.
        val width = boltWidth.value * (0.6f + 0.4f * life)

        // Where the strike meets the ground.
        val landX = strike.x
        val landZ = strike.z

        val zigX = DoubleArray(SEGMENTS + 1)
        val zigY = DoubleArray(SEGMENTS + 1)
        val zigZ = DoubleArray(SEGMENTS + 1)

        ribbon.begin(0.6f)
        // The top is offset up to 4 blocks each way, so the bolt slants instead of dropping
        // straight.
        val topX = strike.x + random.nextDouble(-4.0, 4.0)
        val topZ = strike.z + random.nextDouble(-4.0, 4.0)
        val spineTopY = strike.y + BOLT_HEIGHT
        for (i in 0..SEGMENTS) {
            val t = i.toDouble() / SEGMENTS
            // The spine runs from the top point to the ground, jagged sideways
            // more near the top.
            val jitter = if (i == SEGMENTS) 0.0 else 1.2 * (1.0 - t * 0.85)
            // The last point gets no jitter, so the spine always ends exactly on the body. Jitter
            // is 1.2 at the top and about 0.25 one step above the ground.
            zigX[i] = topX + (landX - topX) * t + random.spread(jitter)
            // Height falls linearly from 28 blocks above the body down to its feet.
            zigY[i] = spineTopY + (strike.y - spineTopY) * t
            zigZ[i] = topZ + (landZ - topZ) * t + random.spread(jitter)
            ribbon.point(zigX[i], zigY[i], zigZ[i], width, argb)
        }

        // Forks: short ribbons that jut off the spine.
        repeat(BRANCHES) {
            // The fork starts on spine point 2 to 9 (the upper bound is exclusive), so it always
            // leaves the upper part of the bolt and never the fixed ground point at index 14.
            val start = random.nextInt(2, SEGMENTS - 4)
            var bx = zigX[start]
            var by = zigY[start]
            var bz = zigZ[start]
            val stepX = random.nextDouble(-1.2, 1.2)
            val stepZ = random.nextDouble(-1.2, 1.2)
            ribbon.begin(0.45f)
            // 3 to 5 steps (the upper bound is exclusive), which gives 4 to 6 points per fork.
            val length = random.nextInt(3, 6)
            for (b in 0..length) {
                // The fork tapers from full to 1/(length+1) and never reaches zero. With length 4
                // the last point is 0.2.
                val fade = 1f - b.toFloat() / (length + 1)
                ribbon.point(bx, by, bz, width * 0.5f * fade, argb)
                bx += stepX + random.nextDouble(-0.6, 0.6)
                by -= random.nextDouble(1.0, 2.2)
                bz += stepZ + random.nextDouble(-0.6, 0.6)
            }
        }
    }

    /** A random offset within plus or minus [amount]. */
    private fun Random.spread(amount: Double): Double = (nextDouble() * 2.0 - 1.0) * amount

    /** The burst's particle, or null for "None". */
    private fun particleType(): SimpleParticleType? = when (particles.value.toInt()) {
        1 -> ParticleTypes.TOTEM_OF_UNDYING
        2 -> ParticleTypes.SOUL_FIRE_FLAME
        3 -> ParticleTypes.ELECTRIC_SPARK
        4 -> ParticleTypes.END_ROD
        else -> null
    }

    /**
     * Leftover strikes and glass are dropped so nothing from before the reset is drawn.
     */
    override fun onReset(reason: ResetReason) {
        strikes.clear()
        glass.clear()
    }

    override fun onDisable() {
        strikes.clear()
        glass.clear()
    }
}
