// Stand-in for Minecraft's ClipContext (a ray from one point to another and what it collides with).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored; Minecraft builds the collision context from it.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public Block block() { return block; }

    public Fluid fluid() { return fluid; }

    /** Which block shape stops the ray; the stand-in's blocks have one shape, so both use it. */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Whether fluids stop the ray; the stand-in's world holds no fluids. */
    public enum Fluid {
        NONE,
        ANY
    }
}
