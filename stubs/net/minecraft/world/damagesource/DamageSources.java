// Stand-in for Minecraft's DamageSources (a level's factory of damage sources).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final Holder<DamageType> explosion = Holder.direct(new DamageType("explosion"));
    private final Holder<DamageType> playerExplosion = Holder.direct(new DamageType("explosion.player"));
    private final Holder<DamageType> generic = Holder.direct(new DamageType("generic"));

    public DamageSource generic() {
        return new DamageSource(generic, null, null);
    }

    /** An explosion; one caused by an entity has the player-explosion type. */
    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(causing != null ? playerExplosion : explosion, direct, causing);
    }
}
