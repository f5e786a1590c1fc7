// Stand-in for Minecraft's Camera: where the view is and which way it faces, as plain state.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    // The view's yaw and pitch in degrees, as the host sets them.
    private float yRot;
    private float xRot;

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0f);
    }

    private boolean detached;

    /** Whether the camera is away from the player's eyes (third person). */
    public boolean isDetached() { return detached; }

    public void setDetached(boolean detached) { this.detached = detached; }

    /** The view's forward (-Z), left (-X) and up (+Y) directions turned into the world by [rotation]. */
    public org.joml.Vector3f forwardVector() { return rotation.transform(new org.joml.Vector3f(0f, 0f, -1f)); }

    public org.joml.Vector3f leftVector() { return rotation.transform(new org.joml.Vector3f(-1f, 0f, 0f)); }

    public org.joml.Vector3f upVector() { return rotation.transform(new org.joml.Vector3f(0f, 1f, 0f)); }

    /** The live rotation: view space to world space. */
    public Quaternionf rotation() {
        return rotation;
    }

    private net.minecraft.world.level.Level level;
    private net.minecraft.world.entity.Entity entity;
    /** The eye height the camera eases toward the entity's over each tick, and last tick's. */
    private float eyeHeight;
    private float eyeHeightOld;
    /** The view's direction this frame. */
    private Vec3 look = new Vec3(0, 0, 1);

    public net.minecraft.world.entity.Entity entity() { return entity; }

    /**
     * Places the camera for a frame at the entity's eyes, looking its way; detached (third person)
     * it backs away behind it, or in front of it when mirrored, as far as the blocks allow.
     */
    public void setup(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, boolean detached, boolean mirror, float partialTick) {
        if (this.entity != entity) eyeHeight = eyeHeightOld = entity.getEyeHeight();
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        float eye = net.minecraft.util.Mth.lerp(partialTick, eyeHeightOld, eyeHeight);
        look = entity.getViewVector(partialTick).scale(mirror ? -1 : 1);
        setRotation(entity.getViewYRot(partialTick) + (mirror ? 180f : 0f), mirror ? -entity.getViewXRot(partialTick) : entity.getViewXRot(partialTick));
        setPosition(entity.getPosition(partialTick).add(0, eye, 0));
        if (detached) setPosition(position.add(look.scale(-getMaxZoom(4.0f))));
    }

    /** How far the camera may back away against its view, up to maxZoom: 0.1 short of the first block in the way. */
    private float getMaxZoom(float maxZoom) {
        // One ray from the eye; Minecraft's casts eight from points 0.1 around it and keeps the
        // nearest hit.
        Vec3 to = position.add(look.scale(-maxZoom));
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(position, to,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return maxZoom;
        return (float) Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
    }

    /** Each tick the eye height moves half way to the entity's, so crouching lowers the view smoothly. */
    public void tick() {
        if (entity == null) return;
        eyeHeightOld = eyeHeight;
        eyeHeight += (entity.getEyeHeight() - eyeHeight) * 0.5f;
    }
}
