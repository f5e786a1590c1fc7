/*
 * Plays a cached sound file as a Minecraft sound instance without a registered sound event. The
 * constructor fixes volume, pitch and either a world position or listener-relative playback.
 * getOrResolve then gives the sound manager a one-entry event built around a single Sound
 * description.
 */
package dev.delicate.util

import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.Sound
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.SoundManager
import net.minecraft.client.sounds.WeighedSoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.valueproviders.ConstantFloat
import net.minecraft.world.phys.Vec3

class ResourceSoundInstance(
    cachedSound: SoundCache.CachedSound,
    source: SoundSource,
    volume: Float,
    pitch: Float,
    position: Vec3?,
) : AbstractSoundInstance(cachedSound.identifier, source, SoundInstance.createUnseededRandom()) {
    /**
     * These 1.0 values are fixed multipliers, weight is 1, and the cached isLarge flag fills the
     * stream slot. The instance's own volume and pitch are set in init.
     */
    private val soundData = Sound(
        cachedSound.identifier,
        ConstantFloat.of(1.0f),
        ConstantFloat.of(1.0f),
        1,
        Sound.Type.FILE,
        cachedSound.isLarge,
        false,
        attenuationDistance,
    )

    init {
        this.volume = volume
        this.pitch = pitch
        // With no position the sound is relative and has no attenuation, so it plays at the
        // listener at full level whatever the distance.
        if (position == null) {
            relative = true
            this.attenuation = SoundInstance.Attenuation.NONE
        } else {
            this.x = position.x
            this.y = position.y
            this.z = position.z
        }
    }

    override fun getOrResolve(manager: SoundManager): WeighedSoundEvents {
        // The event is built only on the first call and reused after that, and the manager
        // argument is not consulted.
        val soundEvent = soundEvent ?: WeighedSoundEvents(identifier, null).also {
            it.addSound(soundData)
        }
        this.soundEvent = soundEvent
        this.sound = soundData
        return soundEvent
    }

    private companion object {
        const val attenuationDistance = 16
    }
}
