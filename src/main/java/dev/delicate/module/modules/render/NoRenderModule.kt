/*
 * Holds the on/off switches for a client-side render filter and decides, per entity and per
 * particle, whether that object should be hidden. The toggles are split into five named pages, and
 * a page selector controls which toggles the settings screen shows. The two shouldHide methods
 * return false while the module is disabled, and otherwise map an object's runtime class to the
 * matching toggle. At load the module publishes itself through the companion's instance and hands
 * ElytraPoseTracker a predicate that reads the Bounce Pose toggle.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ElytraPoseTracker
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

/**
 * NoRender module
 * Removes unwanted visual effects
 */
class NoRenderModule : Module(
    name = "NoRender",
    description = "Removes visual clutter",
    category = ModuleCategory.RENDER
) {

    /**
     * Index 0 in this list is the default, so the Overlays page is shown first; the list order is
     * also the order the pages are offered in.
     */
    private val pageSetting = enumSetting(
        "Page",
        listOf(OVERLAYS_GROUP, HUD_GROUP, WORLD_GROUP, ENTITIES_GROUP, PARTICLES_GROUP),
        0,
        "Which group of settings to show"
    )

    /**
     * Ties each toggle's visibility to the selected page, comparing against the same group
     * constant passed in. It returns the setting so callers can chain another visibleIf.
     */
    private fun addToggle(group: String, name: String, description: String, default: Boolean) =
        boolSetting(name, description, default).visibleIf { pageSetting.selected == group }

    /**
     * The last argument is the starting value, so Hurt Cam starts on and Bobbing starts off.
     */
    val hurtCam = addToggle(OVERLAYS_GROUP, "Hurt Cam", "Disable the damage camera shake", true)
    val bobbing = addToggle(OVERLAYS_GROUP, "Bobbing", "Disable view bobbing", false)
    val fire = addToggle(OVERLAYS_GROUP, "Fire", "Hide the burning screen overlay", true)
    val water = addToggle(OVERLAYS_GROUP, "Water", "Hide the underwater overlay and water fog", false)
    val blockOverlay = addToggle(OVERLAYS_GROUP, "Block Overlay", "Hide the overlay when inside a block", true)
    val portal = addToggle(OVERLAYS_GROUP, "Portal", "Hide the nether portal overlay", true)
    val nausea = addToggle(OVERLAYS_GROUP, "Nausea", "Hide the nausea distortion", true)
    val vignette = addToggle(OVERLAYS_GROUP, "Vignette", "Hide the screen vignette", false)
    val pumpkin = addToggle(OVERLAYS_GROUP, "Pumpkin", "Hide the carved pumpkin mask", true)
    val powderSnow = addToggle(OVERLAYS_GROUP, "Powder Snow", "Hide the freezing frost overlay", true)
    val spyglass = addToggle(OVERLAYS_GROUP, "Spyglass", "Hide the dark ring around the spyglass view", false)
    val totem = addToggle(OVERLAYS_GROUP, "Totem", "Disable the totem animation", false)

    val bossBars = addToggle(HUD_GROUP, "Boss Bars", "Hide boss health bars", false)
    val scoreboard = addToggle(HUD_GROUP, "Scoreboard", "Hide the sidebar scoreboard", false)
    val potionIcons = addToggle(HUD_GROUP, "Potion Icons", "Hide the effect icons in the top right", false)
    val actionBar = addToggle(HUD_GROUP, "Action Bar", "Hide the text above the hotbar", false)
    val titles = addToggle(HUD_GROUP, "Titles", "Hide titles and subtitles", false)
    val toasts = addToggle(HUD_GROUP, "Toasts", "Hide advancement, recipe and tutorial pop-ups", true)

    val weather = addToggle(WORLD_GROUP, "Weather", "Hide rain and snow", true)
    val fog = addToggle(WORLD_GROUP, "Fog", "Remove distance fog", false)
    val blindness = addToggle(WORLD_GROUP, "Blindness", "Remove blindness fog", true)
    val darkness = addToggle(WORLD_GROUP, "Darkness", "Remove darkness fog and dimming", true)
    val beaconBeams = addToggle(WORLD_GROUP, "Beacon Beams", "Hide beacon beams", false)
    val signText = addToggle(WORLD_GROUP, "Sign Text", "Hide the writing on signs", false)
    val spawnerMobs = addToggle(WORLD_GROUP, "Spawner Mobs", "Hide the spinning mob inside spawners", false)
    val enchantBook = addToggle(WORLD_GROUP, "Enchant Book", "Hide the book above enchanting tables", false)

    /**
     * In shouldHideEntity this switch comes before every per-type toggle below, so while it is on
     * those toggles only matter for players.
     */
    val entities = addToggle(ENTITIES_GROUP, "Entities", "Hide every entity that is not a player", false)
    val items = addToggle(ENTITIES_GROUP, "Items", "Hide dropped items", false)
    val xpOrbs = addToggle(ENTITIES_GROUP, "XP Orbs", "Hide experience orbs", false)
    val fallingBlocks = addToggle(ENTITIES_GROUP, "Falling Blocks", "Hide falling sand, gravel and anvils", false)
    val armorStands = addToggle(ENTITIES_GROUP, "Armor Stands", "Hide armor stands", false)
    val itemFrames = addToggle(ENTITIES_GROUP, "Item Frames", "Hide item frames and what they hold", false)
    val projectiles = addToggle(ENTITIES_GROUP, "Projectiles", "Hide arrows, tridents, pearls and snowballs in flight", false)
    val rockets = addToggle(ENTITIES_GROUP, "Rockets", "Hide firework rockets in flight", false)
    /**
     * Checked through isDeadOrDying, so a mob is hidden only once it is dying, not while it is
     * alive.
     */
    val corpses = addToggle(ENTITIES_GROUP, "Corpses", "Hide mobs and players while they play their death animation", false)
    val armor = addToggle(ENTITIES_GROUP, "Armor", "Hide armor worn by entities", false)
    /**
     * Nothing in this class reads this toggle directly; ElytraPoseTracker reads it through the
     * predicate installed in onLoad.
     */
    val bouncePose = addToggle(
        ENTITIES_GROUP,
        "Bounce Pose",
        "Draw other players who are elytra-bouncing gliding through each hop, not standing up to jump",
        true
    )

    /**
     * A master switch: shouldHideParticle returns true before looking at any per-type toggle
     * below.
     */
    val particles = addToggle(PARTICLES_GROUP, "Particles", "Hide all particles", true)

    /**
     * Each per-type particle toggle repeats the page check and adds that the master switch is off,
     * so these toggles are shown only when they can take effect.
     */
    val explosions = addToggle(PARTICLES_GROUP, "Explosions", "Hide explosion clouds", true).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val blockBreak = addToggle(PARTICLES_GROUP, "Block Break", "Hide block cracking and breaking debris", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val totemPops = addToggle(PARTICLES_GROUP, "Totem Pops", "Hide the green and yellow totem burst", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val fireworkSparks = addToggle(PARTICLES_GROUP, "Firework Sparks", "Hide firework explosions and sparks", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val potionEffects = addToggle(PARTICLES_GROUP, "Potion Effects", "Hide potion swirls around entities", true).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val crits = addToggle(PARTICLES_GROUP, "Crits", "Hide critical and enchanted hit sparks", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val campfireSmoke = addToggle(PARTICLES_GROUP, "Campfire Smoke", "Hide campfire smoke columns", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }
    val portalParticles = addToggle(PARTICLES_GROUP, "Portal Particles", "Hide the purple portal and ender particles", false).visibleIf {
        pageSetting.selected == PARTICLES_GROUP && !particles.value
    }

    /**
     * Runs once at load; from then on instance refers to this module.
     */
    override fun onLoad() {
        instance = this
        // Remote players use the bounce pose only while this toggle is active.
        ElytraPoseTracker.remotePredicate = { isActive(bouncePose) }
    }

    /** Whether [setting] is on and the module itself is currently enabled. */
    fun isActive(setting: BooleanSetting): Boolean = isEnabled && setting.value

    /**
     * Determines whether an entity should be rendered
     * @return true if entity should be hidden
     */
    fun shouldHideEntity(entity: Entity): Boolean {
        // A disabled module hides nothing, whatever its toggles say.
        if (!isEnabled) return false
        // The local player is compared by identity and is never hidden, even with Entities on.
        if (entity === Minecraft.getInstance().player) return false

        // Example: with Entities on, a zombie returns true here, while another player falls
        // through to the when below.
        if (entities.value && entity !is Player) return true

        // Branch order matters because Kotlin picks the first match. FireworkRocketEntity is a
        // Projectile, so it must come before the Projectile branch to obey Rockets rather than
        // Projectiles. ArmorStand is a LivingEntity, so it must come before the Corpses branch. A
        // player reaches only the LivingEntity branch.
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

    /**
     * Determines whether a particle should be rendered
     * @return true if particle should be hidden
     */
    fun shouldHideParticle(particle: Particle): Boolean {
        // Same guard as shouldHideEntity: a disabled module hides no particles.
        if (!isEnabled) return false
        // With the master switch on, every particle is hidden and the type checks are skipped.
        if (particles.value) return true

        // Firework particle classes are nested inside FireworkParticles, so the fallback branch
        // matches them by their enclosing class. It applies only to particles that fail every
        // earlier type check. A class nested one level further down would have a different
        // enclosing class and would not match.
        return when (particle) {
            is HugeExplosionParticle, is HugeExplosionSeedParticle, is ExplodeParticle -> explosions.value
            is TerrainParticle -> blockBreak.value
            is TotemParticle -> totemPops.value
            is SpellParticle -> potionEffects.value
            is CritParticle -> crits.value
            is CampfireSmokeParticle -> campfireSmoke.value
            is PortalParticle -> portalParticles.value
            else -> fireworkSparks.value && particle.javaClass.enclosingClass == FireworkParticles::class.java
        }
    }

    /**
     * These labels are both the page names shown to the user and the keys the visibility lambdas
     * compare against, so renaming one renames both.
     */
    companion object {
        private const val OVERLAYS_GROUP = "Overlays"
        private const val HUD_GROUP = "HUD"
        private const val WORLD_GROUP = "World"
        private const val ENTITIES_GROUP = "Entities"
        private const val PARTICLES_GROUP = "Particles"

        /**
         * Stays null until onLoad runs, and only this class can assign it; callers must handle
         * null.
         */
        @JvmStatic
        var instance: NoRenderModule? = null
            private set

        /** No-op. */
        @JvmStatic
        fun reset() = Unit
    }
}
