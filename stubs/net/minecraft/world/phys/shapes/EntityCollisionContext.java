// Stand-in for Minecraft's EntityCollisionContext (a collision query made for an entity).
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
    private final net.minecraft.world.entity.Entity entity;

    public EntityCollisionContext(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() { return entity; }
}
