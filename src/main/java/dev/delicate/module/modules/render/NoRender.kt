/*
 * Defines a client-side render filter whose boolean toggles, grouped onto five pages, decide which
 * overlays, HUD elements, world details, entities and particles are suppressed. Other code reaches
 * the module through the static instance set at registration. It uses on(setting) for simple flags
 * and the two hides overloads for entities and particles. Every one of these checks first requires
 * the module to be enabled, so turning it off restores everything whatever the individual toggles
 * say. Registration also hands BounceSmoothing a callback that reads the bounce-pose toggle.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BounceSmoothing

import net.minecraft.client.Minecraft
import net.minecraft.client.particle.CampfireSmokeParticle
import net.minecraft.client.particle.CritParticle
import net.minecraft.client.particle.ExplodeParticle
import net.minecraft.client.particle.FireworkParticles
import net.minecraft.client.particle.HugeExplosionParticle
import net.minecraft.client.particle.HugeExplosionSeedParticle
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.PortalParticle
import net.minecraft.client.particle.SpellParticle
import net.minecraft.client.particle.TerrainParticle
import net.minecraft.client.particle.TotemParticle
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ExperienceOrb
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.decoration.ItemFrame
import net.minecraft.world.entity.item.FallingBlockEntity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.FireworkRocketEntity
import net.minecraft.world.entity.projectile.Projectile

class NoRender : Module("NoRender", "Removes visual clutter", Category.RENDER) {
    /**
     * The page names are compared as strings against the companion constants, so each list entry
     * must match its constant exactly or that group's settings never become visible; index 0 opens
     * the Overlays page by default.
     */
    private val page = enum(
        "Page", listOf("Overlays", "HUD", "World", "Entities", "Particles"), 0, "Which group of settings to show"
    )

    // Overlays
    val hurtCam = on(OVERLAYS, "Hurt Cam", "Disable the damage camera shake", true)
    val bobbing = on(OVERLAYS, "Bobbing", "Disable view bobbing", false)
    val fire = on(OVERLAYS, "Fire", "Hide the burning screen overlay", true)
    val water = on(OVERLAYS, "Water", "Hide the underwater overlay and water fog", false)
    val blockOverlay = on(OVERLAYS, "Block Overlay", "Hide the overlay when inside a block", true)
    val portal = on(OVERLAYS, "Portal", "Hide the nether portal overlay", true)
    val nausea = on(OVERLAYS, "Nausea", "Hide the nausea distortion", true)
    val vignette = on(OVERLAYS, "Vignette", "Hide the screen vignette", false)
    val pumpkin = on(OVERLAYS, "Pumpkin", "Hide the carved pumpkin mask", true)
    val powderSnow = on(OVERLAYS, "Powder Snow", "Hide the freezing frost overlay", true)
    val spyglass = on(OVERLAYS, "Spyglass", "Hide the dark ring around the spyglass view", false)
    val totemAnim = on(OVERLAYS, "Totem", "Disable the totem animation", false)

    // HUD
    val bossBars = on(HUD, "Boss Bars", "Hide boss health bars", false)
    val scoreboard = on(HUD, "Scoreboard", "Hide the sidebar scoreboard", false)
    val potionIcons = on(HUD, "Potion Icons", "Hide the effect icons in the top right", false)
    val actionBar = on(HUD, "Action Bar", "Hide the text above the hotbar", false)
    val titles = on(HUD, "Titles", "Hide titles and subtitles", false)
    val toasts = on(HUD, "Toasts", "Hide advancement, recipe and tutorial pop-ups", true)

    // World
    val weather = on(WORLD, "Weather", "Hide rain and snow", true)
    val fog = on(WORLD, "Fog", "Remove distance fog", false)
    val blindness = on(WORLD, "Blindness", "Remove blindness fog", true)
    val darkness = on(WORLD, "Darkness", "Remove darkness fog and dimming", true)
    val beaconBeams = on(WORLD, "Beacon Beams", "Hide beacon beams", false)
    val signText = on(WORLD, "Sign Text", "Hide the writing on signs", false)
    val spawnerMobs = on(WORLD, "Spawner Mobs", "Hide the spinning mob inside spawners", false)
    val enchantBook = on(WORLD, "Enchant Book", "Hide the book above enchanting tables", false)

    // Entities
    val entities = on(ENTITIES, "Entities", "Hide every entity that is not a player", false)
    val items = on(ENTITIES, "Items", "Hide dropped items", false)
    val xpOrbs = on(ENTITIES, "XP Orbs", "Hide experience orbs", false)
    val fallingBlocks = on(ENTITIES, "Falling Blocks", "Hide falling sand, gravel and anvils", false)
    val armorStands = on(ENTITIES, "Armor Stands", "Hide armor stands", false)
    val itemFrames = on(ENTITIES, "Item Frames", "Hide item frames and what they hold", false)
    val projectiles = on(ENTITIES, "Projectiles", "Hide arrows, tridents, pearls and snowballs in flight", false)
    val rockets = on(ENTITIES, "Rockets", "Hide firework rockets in flight", false)
    /**
     * Takes effect only for living entities whose isDeadOrDying is true, so a healthy mob stays
     * visible with this on.
     */
    val corpses =
        on(ENTITIES, "Corpses", "Hide mobs and players while they play their death animation", false)
    val armor = on(ENTITIES, "Armor", "Hide armor worn by entities", false)
    val bouncePose = on(ENTITIES, "Bounce Pose",
        "Draw other players who are elytra-bouncing gliding through each hop, not standing up to jump", true)

    // Particles; the single kinds are only shown while "Particles" itself is off
    val particles = on(PARTICLES, "Particles", "Hide all particles", true)
    /**
     * These entries also need Particles to be off to appear, because hides(particle) returns true
     * for every particle while Particles is on and ignores their values; hiding them leaves their
     * values unchanged.
     */
    val explosions = on(PARTICLES, "Explosions", "Hide explosion clouds", true)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val blockBreak = on(PARTICLES, "Block Break", "Hide block cracking and breaking debris", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val totemPops = on(PARTICLES, "Totem Pops", "Hide the green and yellow totem burst", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val fireworks = on(PARTICLES, "Firework Sparks", "Hide firework explosions and sparks", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val effects = on(PARTICLES, "Potion Effects", "Hide potion swirls around entities", true)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val crits = on(PARTICLES, "Crits", "Hide critical and enchanted hit sparks", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val campfire = on(PARTICLES, "Campfire Smoke", "Hide campfire smoke columns", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }
    val portalParticles = on(PARTICLES, "Portal Particles", "Hide the purple portal and ender particles", false)
        .visibleWhen { page.current == PARTICLES && !particles.value }

    /** Adds the setting to the module and shows it only on its own page. */
    private fun on(group: String, name: String, description: String, default: Boolean) =
        bool(name, description, default).visibleWhen { page.current == group }

    /**
     * Runs once when the module is registered; until then instance stays null and callers must
     * handle that.
     */
    override fun onRegister() {
        instance = this
        // A lambda is passed rather than a value, so each time BounceSmoothing invokes it the
        // current toggle and the enabled state are read; a set toggle on a disabled module yields
        // false.
        BounceSmoothing.setOthersEnabled { on(bouncePose) }
    }

    /** True when the module is enabled and the given setting is set. */
    fun on(setting: BooleanSetting): Boolean = enabled && setting.value

    /** True when this entity should never exist on the client. */
    fun hides(entity: Entity): Boolean {
        // The local player is excluded by identity, so even with Entities on it is never hidden.
        if (!enabled || entity === Minecraft.getInstance().player) return false
        // Players skip this shortcut and fall through to the when below, where they match the
        // LivingEntity branch and so still follow the Corpses toggle while dying.
        if (entities.value && entity !is Player) return true
        // Branch order matters: a firework rocket is also a Projectile and an armor stand is also
        // a LivingEntity, so the narrower checks must come first. For example, moving Projectile
        // above FireworkRocketEntity would make rockets follow the Projectiles toggle.
        return when (entity) {
            is ItemEntity -> items.value
            is ExperienceOrb -> xpOrbs.value
            is FallingBlockEntity -> fallingBlocks.value
            is ArmorStand -> armorStands.value
            is ItemFrame -> itemFrames.value
            is FireworkRocketEntity -> rockets.value
            is Projectile -> projectiles.value
            is LivingEntity -> corpses.value && entity.isDeadOrDying
            else -> false
        }
    }

    /** True when this particle should not spawn on the client. */
    fun hides(particle: Particle): Boolean {
        if (!enabled) return false
        // Particles overrides every single-kind toggle below.
        if (particles.value) return true
        // The final else catches firework sparks by checking whether the particle's class is
        // declared directly inside FireworkParticles. A top-level particle class has a null
        // enclosing class, so it fails that test and is never hidden by the Firework Sparks
        // toggle.
        return when {
            // The three explosion particle classes share the one Explosions toggle.
            particle is HugeExplosionParticle || particle is HugeExplosionSeedParticle || particle is ExplodeParticle ->
                explosions.value
            particle is TerrainParticle -> blockBreak.value
            particle is TotemParticle -> totemPops.value
            particle is SpellParticle -> effects.value
            particle is CritParticle -> crits.value
            particle is CampfireSmokeParticle -> campfire.value
            particle is PortalParticle -> portalParticles.value
            else -> fireworks.value && particle.javaClass.enclosingClass == FireworkParticles::class.java
        }
    }

    /**
     * The constants below are both the page names shown in the Page setting and the group keys
     * passed to on(group, ...).
     */
    companion object {
        private const val OVERLAYS = "Overlays"
        private const val HUD = "HUD"
        private const val WORLD = "World"
        private const val ENTITIES = "Entities"
        private const val PARTICLES = "Particles"

        /**
         * Lets Java callers read the module through a static getter on NoRender; the private
         * setter keeps assignment inside this class, which happens only in onRegister.
         */
        @JvmStatic
        var instance: NoRender? = null
            private set
    }
}
