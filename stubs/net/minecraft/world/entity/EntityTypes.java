// Stand-in for Minecraft's EntityTypes: the entity kinds the project names.
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<?> ZOMBIE = new EntityType<>("Zombie");
    public static final EntityType<?> WITHER = new EntityType<>("Wither");

    private EntityTypes() {
    }
}
