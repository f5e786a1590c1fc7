// Stand-in for Minecraft's InterpolationHandler (an entity's slide toward a server-sent position).
package net.minecraft.world.entity;

public class InterpolationHandler {
    /** The position being slid to; null when not sliding. */
    public record Target(net.minecraft.world.phys.Vec3 position) {}

    private Target target;

    public Target target() { return target; }

    public void setTarget(net.minecraft.world.phys.Vec3 position) { this.target = position == null ? null : new Target(position); }
}
