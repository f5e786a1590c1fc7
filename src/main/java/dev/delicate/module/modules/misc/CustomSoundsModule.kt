/*
 * Replaces the game's player-attack sounds and end-crystal explosion sounds with a chosen built-in
 * sound or an Ogg file. When the local player hits an eligible target, onAttack plays the chosen
 * sound and records the time, the position and a radius that grows with speed. shouldReplaceSound
 * then answers true for attack sounds near a recent record, and for explosions at a tracked
 * crystal, which it replaces on the spot. A crystal tracker is fed by entity, entity-id and tick
 * events while enabled. The option lists are rebuilt from SoundCache on enable and whenever a poll
 * finds changed files, with preview held back during rebuilds.
 */
package dev.delicate.module.modules.misc

import com.mojang.blaze3d.Blaze3D
import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.CancellableEntityEvent
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.EntityIdsEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.util.ResourceSoundInstance
import dev.delicate.util.SoundCache
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.crystal.CrystalTracker
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3

class CustomSoundsModule : Module("CustomSounds", "Your own sound when you hit a player or mob, and when a crystal explodes: a game sound or an .ogg file from config/delicate/sounds", ModuleCategory.MISC) {
    private companion object {
        /**
         * Built-in names shown after Off; resolveSoundEvent maps each of them to a game sound, and
         * any name it doesn't match falls back to the note-block pling.
         */
        private val SOUND_NAMES = listOf("Pling", "Bell", "Ding", "Chime", "Orb", "Bass", "Bit", "Anvil", "Glass", "Firework", "Thunder")

        fun getSoundNames() = SOUND_NAMES

        private val PLAYER_SOURCE = SoundSource.PLAYERS
        fun getPlayerSource() = PLAYER_SOURCE

        private val BLOCK_SOURCE = SoundSource.BLOCKS
        fun getBlockSource() = BLOCK_SOURCE

        const val OFF = "Off"
        const val OGG_EXTENSION = ".ogg"
        const val OGG_FOLDER_HINT = "Your own Ogg Vorbis files from config/delicate/sounds (Open Folder) are listed after the game's sounds"
        const val PITCH_HINT = "1 is as recorded; lower is deeper, higher is higher"

        const val MINECRAFT_NAMESPACE = "minecraft"
        const val EXPLOSION_SOUND_PATH = "entity.generic.explode"
        const val PLAYER_ATTACK_PREFIX = "entity.player.attack."

        /**
         * Slider bounds for volume and pitch. The window bounds clamp the latency window in
         * isNearRecentHit, and MAX_HITS caps recentHits by dropping the oldest record first.
         */
        const val MIN_VOLUME = 0.05f
        const val MIN_PITCH = 0.5f
        const val MAX_PITCH = 2.0f
        const val BASE_RANGE = 2.0
        const val MIN_WINDOW_MS = 400L
        const val MAX_WINDOW_MS = 2500L
        const val MAX_HITS = 8

        /**
         * SoundCache is polled on every 40th tick event. The preview cooldown keeps fast slider
         * moves from stacking sounds.
         */
        const val REFRESH_INTERVAL_TICKS = 40
        const val PREVIEW_COOLDOWN_MS = 250L
    }

    private val hitSoundSetting = createSoundSetting(
        "Hit Sound",
        "Pling",
        "Plays when you hit a player or mob, in place of the game's hit sound; Off keeps the game's.",
    ).withTags("Hit")
    /**
     * Read in isHitTarget, and hidden while the hit sound is Off.
     */
    private val playersSetting = boolSetting("Players", "Play the hit sound when you hit a player", true)
        .visibleIf { hitSoundSetting.selected != OFF }
    private val mobsSetting = boolSetting("Mobs", "Play the hit sound when you hit a mob or an animal", true)
        .visibleIf { hitSoundSetting.selected != OFF }
    private val hitVolumeSetting = floatSetting("Hit Volume", "How loud the hit sound is", 1.0f, MIN_VOLUME, 1.0f)
        .withTags("Volume")
        .visibleIf { hitSoundSetting.selected != OFF }
    private val hitPitchSetting =
        floatSetting("Hit Pitch", PITCH_HINT, 1.0f, MIN_PITCH, MAX_PITCH)
            .withTags("Pitch")
            .visibleIf { hitSoundSetting.selected != OFF }
    private val crystalSoundSetting = createSoundSetting(
        "Crystal Sound",
        "Bell",
        "Plays where an end crystal explodes, in place of the bang; other explosions keep theirs, and Off keeps the game's.",
    ).withTags("Explosion")
    private val crystalVolumeSetting = floatSetting("Crystal Volume", "How loud the crystal sound is", 1.0f, MIN_VOLUME, 1.0f)
        .withTags("Volume")
        .visibleIf { crystalSoundSetting.selected != OFF }
    private val crystalPitchSetting =
        floatSetting("Crystal Pitch", PITCH_HINT, 1.0f, MIN_PITCH, MAX_PITCH)
            .withTags("Pitch")
            .visibleIf { crystalSoundSetting.selected != OFF }
    private val previewSetting =
        boolSetting("Preview", "Play a sound as you pick it or move its sliders, so you can hear it", true)
    private val openFolderSetting = boolSetting(
        "Open Folder",
        "Opens config/delicate/sounds, where your own Ogg Vorbis files go. New files show up in the lists by themselves within a few seconds",
        false,
    )

    /**
     * Newest hit at the end. Records are trimmed only by MAX_HITS or cleared on enable and on game
     * events; their age is checked at lookup, not pruned.
     */
    private val recentHits = ArrayDeque<HitRecord>()
    private val crystalTracker = CrystalTracker()

    /**
     * Warnings list last handled by checkNewSounds, or null before the first one; compared by
     * reference.
     */
    private var lastSoundNames: List<String>? = null
    /**
     * Set while option lists are rebuilt, so a preview callback fired during setOptions returns
     * early.
     */
    private var suppressPreview = false
    private var lastPreviewTime = 0L
    private var tickCounter = 0

    /**
     * Pairs each sound choice with its volume and pitch sliders and a preview that plays through
     * the matching source: players for hits, blocks for crystals.
     */
    init {
        bindVisibility(hitSoundSetting, hitVolumeSetting, hitPitchSetting) { previewSound(hitSoundSetting, hitVolumeSetting, hitPitchSetting, getPlayerSource()) }
        bindVisibility(crystalSoundSetting, crystalVolumeSetting, crystalPitchSetting) { previewSound(crystalSoundSetting, crystalVolumeSetting, crystalPitchSetting, getBlockSource()) }
    }

    /**
     * This handler is registered in onLoad without the module as owner, and its work doesn't check
     * isEnabled; only the chat notice after a reload depends on it.
     */
    override fun onLoad() {
        EventBus.register(null, MinecraftTickEvent::class) {
            // Open Folder works as a button: it resets itself to false, creates the folder if
            // needed and opens it.
            if (openFolderSetting.value) {
                openFolderSetting.value = false
                SoundCache.getSoundsDir().mkdirs()
                Blaze3D.openPath(SoundCache.getSoundsDir().toPath())
            }
            // With the pre-increment, the first poll happens on the 40th tick. Newly added files
            // are announced only while the module is enabled.
            if (++tickCounter % REFRESH_INTERVAL_TICKS == 0 && SoundCache.reloadIfChanged()) {
                refreshSoundList( isEnabled)
            }
        }
    }

    /**
     * Reloads files and rebuilds both lists without a notice, then resets hit and crystal state.
     * It seeds the tracker with entities already in the world before registering the handlers
     * owned by this module.
     */
    override fun onEnable() {
        SoundCache.reload()
        refreshSoundList( false)
        // Clearing it makes the first tick with a player print every current SoundCache warning.
        lastSoundNames = null
        recentHits.clear()
        crystalTracker.clear()
        crystalTracker.trackCrystalsFromWorld(mc.level)
        EventBus.register(this, CancellableEntityEvent::class, priority = -200) {
            onAttack(it.player, it.entity)
        }
        EventBus.register(this, EntityEvent::class) {
            crystalTracker.trackCrystal(it.entity)
        }
        EventBus.register(this, EntityIdsEvent::class) {
            crystalTracker.markDestroyed(it.ids)
        }
        EventBus.register(this, MinecraftTickEvent::class) {
            crystalTracker.expireCrystals(mc.level)
            checkNewSounds()
        }
    }

    /**
     * Any game event, whatever its kind, drops hits and crystals; crystals are seeded again only
     * while enabled.
     */
    override fun handleEvent(e: GameEventType) {
        recentHits.clear()
        crystalTracker.clear()
        if (isEnabled) crystalTracker.trackCrystalsFromWorld(mc.level)
    }

    /**
     * Returns true only for minecraft-namespace sounds: the generic explosion when crystal
     * replacement applies, and any entity.player.attack sound near a recorded hit. For explosions
     * the replacement has already played by the time true is returned.
     */
    fun shouldReplaceSound(instance: SoundInstance): Boolean {
        if (!isEnabled) return false
        val identifier = instance.identifier
        if (identifier.namespace != MINECRAFT_NAMESPACE) return false

        return when {
            identifier.path == EXPLOSION_SOUND_PATH -> shouldReplaceCrystalSound(instance)
            identifier.path.startsWith(PLAYER_ATTACK_PREFIX) -> isNearRecentHit(instance)
            else -> false
        }
    }

    private fun onAttack(player: Player, entity: Entity) {
        // Only hits by the local, non-spectator player on an eligible target count; the identity
        // check skips attacks by other players.
        val localPlayer = mc.player ?: return
        if (player !== localPlayer || localPlayer.isSpectator || !isHitTarget(entity)) return
        // Only remember the hit when our sound actually played; otherwise the game's own hit sound is kept.
        if (!playSound(hitSoundSetting.selected, PLAYER_SOURCE, hitVolumeSetting.value, hitPitchSetting.value)) return
        // The radius is 2 blocks plus twice the speed per tick. For example, standing still gives
        // 2, and moving 0.5 per tick gives 2 + 0.5 × 2 = 3 blocks.
        recentHits += HitRecord(System.currentTimeMillis(), localPlayer.position(), BASE_RANGE + localPlayer.deltaMovement.length() * 2.0)
        while (recentHits.size > MAX_HITS) recentHits.removeFirst()
    }

    /**
     * Dead targets never count. A player counts only if Players is on and it isn't the local
     * player, and any Mob only if Mobs is on. Other entities, such as end crystals, never count.
     */
    private fun isHitTarget(entity: Entity): Boolean = entity.isAlive && when (entity) {
        is Player -> playersSetting.value && entity !== mc.player
        is Mob -> mobsSetting.value
        else -> false
    }

    private fun shouldReplaceCrystalSound(instance: SoundInstance): Boolean {
        if (crystalSoundSetting.selected == OFF) return false
        // Thanks to short-circuiting, the replacement plays only when a tracked crystal is near
        // the explosion. It uses the explosion's own source and position.
        return crystalTracker.hasCrystalNear(instance.x, instance.y, instance.z) &&
            playSound(crystalSoundSetting.selected, instance.source, crystalVolumeSetting.value, crystalPitchSetting.value, Vec3(instance.x, instance.y, instance.z))
    }

    private fun isNearRecentHit(instance: SoundInstance): Boolean {
        if (recentHits.isEmpty()) return false
        val now = System.currentTimeMillis()
        // Twice the estimated latency plus 400 ms, kept between 400 and 2500 ms. For example, 50
        // ms gives 500 ms, while 1500 ms would give 3400 ms and is cut to 2500.
        val latencyWindow = (CombatLatencyTracker.estimatedLatency * 2 + 400L).toLong()
            .coerceIn(MIN_WINDOW_MS, MAX_WINDOW_MS)

        // Squared distances avoid a square root. One record can match several attack sounds within
        // its window.
        return recentHits.any { record ->
            now - record.timestamp <= latencyWindow &&
                record.position.distanceToSqr(instance.x, instance.y, instance.z) <=
                    record.range * record.range
        }
    }

    /** Plays a chosen sound; returns false when nothing was played (Off, or an Ogg file that can't be loaded). */
    private fun playSound(soundName: String, source: SoundSource, volume: Float, pitch: Float, position: Vec3? = null): Boolean {
        // Ogg names go through SoundCache, and a missing file returns false before anything plays.
        // Without a position, a built-in plays relative at 0,0,0 with no attenuation, so it sounds
        // at the listener. With a position, it is placed in the world there.
        if (soundName == OFF) return false
        val instance = if (soundName.endsWith(OGG_EXTENSION, ignoreCase = true)) {
            ResourceSoundInstance(SoundCache.getSound(soundName) ?: return false, source, volume, pitch, position)
        } else {
            if (position == null) {
                SimpleSoundInstance(
                    resolveSoundEvent(soundName).location(), source, volume, pitch,
                    RandomSource.create(), false, 0,
                    SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true
                )
            } else {
                SimpleSoundInstance(
                    resolveSoundEvent(soundName), source, volume, pitch,
                    RandomSource.create(), position.x, position.y, position.z
                )
            }
        }
        mc.soundManager.play(instance)
        return true
    }

    private fun previewSound(
        setting: OptionSetting,
        volume: FloatSetting,
        pitch: FloatSetting,
        source: SoundSource,
    ) {
        // Previews play only while Preview is on, no rebuild or config load is running, and a
        // screen is open.
        if (!previewSetting.value || suppressPreview || ConfigManager.isLoading || mc.gui.screen() == null) return
        val now = System.currentTimeMillis()
        // At most one preview per 250 ms; a change that is skipped doesn't play later.
        if (now - lastPreviewTime < PREVIEW_COOLDOWN_MS) return
        lastPreviewTime = now
        playSound(setting.selected, source, volume.value, pitch.value)
    }

    /** Whenever the files change: refresh both lists, and (if asked) say what was added. */
    private fun refreshSoundList( notify: Boolean) {
        // Old options are captured first, so the notice names only files that weren't in the hit
        // list before.
        val known = hitSoundSetting.options.toSet()
        suppressPreview = true
        try {
            // Each list is built with its own current choice, so a selected Ogg file whose file
            // has vanished stays listed.
            hitSoundSetting.setOptions(buildSoundOptions(hitSoundSetting.selected))
            crystalSoundSetting.setOptions(buildSoundOptions(crystalSoundSetting.selected))
        } finally {
            suppressPreview = false
        }
        if (!notify) return
        val added = SoundCache.getSoundNames().filter { it !in known }
        if (added.isNotEmpty()) sendChatMessage("Added " + added.joinToString(", "))
    }

    /** Prints each new SoundCache message once, when the list changes and a player is present. */
    private fun checkNewSounds() {
        val warnings = SoundCache.getWarnings()
        // Nothing happens until SoundCache returns a different list object. While no player exists
        // the check waits, and lastSoundNames isn't updated.
        if (warnings === lastSoundNames || mc.player == null) return

        val previous = lastSoundNames.orEmpty()
        // Only entries that weren't in the previous list are printed.
        warnings.filter { it !in previous }.forEach(::sendChatMessage)
        lastSoundNames = warnings
    }

    private fun sendChatMessage(text: String) {
        // §5 and §r are Minecraft formatting codes: a dark purple prefix, then a reset.
        CommandManager.sendChatMessage("§5CustomSounds: §r" + text)
    }

    private fun createSoundSetting(name: String, default: String, description: String): OptionSetting {
        val options = buildSoundOptions()
        // If the default isn't listed, index 0 (Off) is used. The folder hint is appended to the
        // description.
        return enumSetting(name, options, options.indexOf(default).coerceAtLeast(0), "$description $OGG_FOLDER_HINT")
    }

    /** Off, the built-ins, the current Ogg files, and the setting's saved Ogg value even when its file is now missing. */
    private fun buildSoundOptions(current: String? = null): List<String> = buildList {
        // Off is always first, then the built-ins, then the Ogg files. A saved Ogg name is added
        // once, and only if it is missing.
        add(OFF)
        addAll(SOUND_NAMES)
        addAll(SoundCache.getSoundNames())
        if (current != null && current.endsWith(OGG_EXTENSION, ignoreCase = true) && current !in this) add(current)
    }

    /**
     * Any unmatched name falls back to the note-block pling. Entries read through value() are
     * holders, not plain sound events.
     */
    private fun resolveSoundEvent(name: String): SoundEvent =
        when (name) {
            "Anvil" -> SoundEvents.ANVIL_LAND
            "Bass" -> SoundEvents.NOTE_BLOCK_BASS.value()
            "Bell" -> SoundEvents.BELL_BLOCK
            "Bit" -> SoundEvents.NOTE_BLOCK_BIT.value()
            "Chime" -> SoundEvents.AMETHYST_BLOCK_CHIME
            "Ding" -> SoundEvents.ARROW_HIT_PLAYER
            "Firework" -> SoundEvents.FIREWORK_ROCKET_BLAST
            "Glass" -> SoundEvents.GLASS_BREAK
            "Orb" -> SoundEvents.EXPERIENCE_ORB_PICKUP
            "Thunder" -> SoundEvents.LIGHTNING_BOLT_THUNDER
            else -> SoundEvents.NOTE_BLOCK_PLING.value()
        }

    /**
     * One remembered hit: the time in milliseconds, the player's position at the hit, and the
     * radius in blocks around that position.
     */
    private class HitRecord(val timestamp: Long, val position: Vec3, val range: Double)
}
