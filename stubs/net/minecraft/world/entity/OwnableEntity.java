// Stand-in for Minecraft's OwnableEntity (an entity a player can own, such as a tamed animal).
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** The owner, or null while the entity has none (untamed). */
    LivingEntity getOwner();

    /** The owner's reference (known even while the owner is not loaded), or null when untamed. */
    default EntityReference<LivingEntity> getOwnerReference() {
        LivingEntity owner = getOwner();
        return owner == null ? null : EntityReference.of(owner);
    }
}
