// Stand-in for Minecraft's Entity: id, UUID, position, rotation and the level it is in, as plain state.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    /** Last tick's rotation, which the view interpolates from. */
    public float yRotO, xRotO;
    /** Whether the last move ran into a wall sideways. */
    public boolean horizontalCollision;
    private float yRot, xRot;
    public int tickCount;
    private boolean onGround;
    /** The entity this one rides, or null. */
    public Entity vehicle;

    public Entity(Level level) {
        this.level = level;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    /** Why an entity leaves its level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** Moves the entity and turns it at once, with no in-between frames. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        // xOld, yOld and zOld keep their old values here, unlike Minecraft, which resets them
        // along with xo, yo and zo.
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return level().damageSources(); }

    /** Entity event ids the server sent for this entity (35 is a totem pop), oldest first. */
    public final java.util.List<Byte> entityEvents = new java.util.ArrayList<>();

    public void handleEntityEvent(byte id) { entityEvents.add(id); }

    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }

    /** The horizontal direction the entity faces, from its yaw. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /** Pitch and yaw blended from last tick's to this tick's by [partialTick]. */
    public float getViewXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }

    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isPassenger() { return vehicle != null; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(net.minecraft.world.phys.Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Sounds do nothing in the stand-in. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    // Box size: width across x and z, height up from the feet (a player's size unless set).
    private float bbWidth = 0.6f;
    private float bbHeight = 1.8f;
    private boolean invulnerable;

    public void setDimensions(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    /** The box in the given pose; an entity keeps one size in every pose unless it says otherwise. */
    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(bbWidth, bbHeight, bbHeight * 0.85f);
    }

    public float getBbWidth() { return bbWidth; }

    /** How high the entity walks up without jumping. */
    public float maxUpStep() { return 0.6f; }

    /** Whether the entity is sneaking; the test or host sets it. */
    public boolean crouching;

    public boolean isCrouching() { return crouching; }

    public boolean isShiftKeyDown() { return crouching; }

    /** Whether the entity keeps blocks from being placed in its box (living entities do, items don't). */
    public boolean blocksBuilding = this instanceof LivingEntity;

    public float getBbHeight() { return bbHeight; }

    public net.minecraft.world.phys.AABB getBoundingBox() {
        double half = bbWidth / 2.0;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public net.minecraft.world.phys.Vec3 position() { return new net.minecraft.world.phys.Vec3(x, y, z); }

    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(x, y, z); }

    public int getBlockX() { return net.minecraft.util.Mth.floor(x); }

    public int getBlockY() { return net.minecraft.util.Mth.floor(y); }

    public int getBlockZ() { return net.minecraft.util.Mth.floor(z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean isInvulnerable() { return invulnerable; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    private boolean inWater;

    public boolean isInWater() { return inWater; }

    /** In water, or out in rain (the level's rain above 0.2). */
    public boolean isInWaterOrRain() { return isInWater() || level().getRainLevel(1f) > 0.2f; }

    /** Whether the block at the entity's feet is one it climbs (a ladder, a vine ...). */
    public boolean onClimbable() { return level().getBlockState(blockPosition()).is(net.minecraft.tags.BlockTags.CLIMBABLE); }

    public void setInWater(boolean inWater) { this.inWater = inWater; }

    /** Whether the block at the entity's feet is lava. */
    public boolean isInLava() { return level().getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.LAVA); }

    private boolean sprinting;

    public boolean isSprinting() { return sprinting; }

    private boolean swimming;

    /** Whether the entity swims (the low swimming pose in water). */
    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    /** The fall so far is forgotten, as after landing. */
    public void resetFallDistance() { fallDistance = 0.0; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** Alive until removed from the level; living entities also need health left. */
    public boolean isAlive() { return !isRemoved(); }

    /** Whether a crosshair or a use can target this entity; plain entities cannot. */
    public boolean isPickable() { return false; }

    /** The position at the start of this tick (where drawing interpolates from). */
    public double xOld, yOld, zOld;

    private int remainingFireTicks;

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    /**
     * Fire immunity is not checked here, unlike Minecraft, where a fire-immune entity is never on
     * fire.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }

    /** Whether the entity stands in powder snow. */
    public boolean isInPowderSnow() { return level().getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.POWDER_SNOW); }

    /** The first block along this entity's look within [range] of its eyes (fluids only when [fluids]). */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean fluids) {
        net.minecraft.world.phys.Vec3 eye = getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 end = eye.add(getViewVector(partialTick).scale(range));
        return level().clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    private net.minecraft.network.chat.Component customName;

    /** The name given with a name tag, or null. */
    public net.minecraft.network.chat.Component getCustomName() { return customName; }

    public void setCustomName(net.minecraft.network.chat.Component customName) { this.customName = customName; }

    public boolean hasCustomName() { return customName != null; }

    /** Only a player in spectator mode is a spectator. */
    public boolean isSpectator() { return false; }

    /** The unit vector this entity looks along. */
    public net.minecraft.world.phys.Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(), getYRot()); }

    /** The unit vector looking along pitch xRot and yaw yRot (degrees). */
    public static net.minecraft.world.phys.Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new net.minecraft.world.phys.Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * How far [box] can really move by [movement] before the level's block shapes (and the extra
     * [shapes], in world coordinates) stop it: y first, then the larger horizontal axis.
     */
    public static net.minecraft.world.phys.Vec3 collideBoundingBox(Entity entity, net.minecraft.world.phys.Vec3 movement,
            net.minecraft.world.phys.AABB box, Level level, java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        // No world border shape is added here, unlike Minecraft; only block shapes and [shapes]
        // stop the box.
        java.util.List<net.minecraft.world.phys.AABB> solids = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : shapes) solids.addAll(shape.toAabbs());
        net.minecraft.world.phys.AABB area = box.expandTowards(movement).inflate(1.0E-7);
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(area.minX); bx <= (int) Math.floor(area.maxX); bx++)
            for (int by = (int) Math.floor(area.minY) - 1; by <= (int) Math.floor(area.maxY); by++)
                for (int bz = (int) Math.floor(area.minZ); bz <= (int) Math.floor(area.maxZ); bz++) {
                    pos.set(bx, by, bz);
                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                    for (net.minecraft.world.phys.AABB part : state.getCollisionShape(level, pos).toAabbs())
                        solids.add(part.move(bx, by, bz));
                }
        double dx = movement.x, dy = movement.y, dz = movement.z;
        net.minecraft.world.phys.AABB moved = box;
        dy = clampAxis(1, dy, moved, solids);
        moved = moved.move(0, dy, 0);
        if (Math.abs(dx) >= Math.abs(dz)) {
            dx = clampAxis(0, dx, moved, solids);
            moved = moved.move(dx, 0, 0);
            dz = clampAxis(2, dz, moved, solids);
        } else {
            dz = clampAxis(2, dz, moved, solids);
            moved = moved.move(0, 0, dz);
            dx = clampAxis(0, dx, moved, solids);
        }
        return new net.minecraft.world.phys.Vec3(dx, dy, dz);
    }

    /** Shortens [offset] along [axis] (0 x, 1 y, 2 z) so [box] stops at the first solid it would enter. */
    private static double clampAxis(int axis, double offset, net.minecraft.world.phys.AABB box, java.util.List<net.minecraft.world.phys.AABB> solids) {
        if (offset == 0.0) return 0.0;
        for (net.minecraft.world.phys.AABB s : solids) {
            boolean overlapX = s.maxX > box.minX && s.minX < box.maxX;
            boolean overlapY = s.maxY > box.minY && s.minY < box.maxY;
            boolean overlapZ = s.maxZ > box.minZ && s.minZ < box.maxZ;
            double lo, hi, sLo, sHi;
            if (axis == 0) {
                if (!overlapY || !overlapZ) continue;
                lo = box.minX; hi = box.maxX; sLo = s.minX; sHi = s.maxX;
            } else if (axis == 1) {
                if (!overlapX || !overlapZ) continue;
                lo = box.minY; hi = box.maxY; sLo = s.minY; sHi = s.maxY;
            } else {
                if (!overlapX || !overlapY) continue;
                lo = box.minZ; hi = box.maxZ; sLo = s.minZ; sHi = s.maxZ;
            }
            if (offset > 0 && sLo >= hi - 1.0E-7) offset = Math.min(offset, sLo - hi);
            else if (offset < 0 && sHi <= lo + 1.0E-7) offset = Math.max(offset, sHi - lo);
        }
        return offset;
    }

    /** Eye height above the feet; vanilla's default for an entity is 85% of its height. */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    /** Eye height above the feet in [pose]. */
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public net.minecraft.world.phys.Vec3 getEyePosition() { return new net.minecraft.world.phys.Vec3(getX(), getEyeY(), getZ()); }

    /** The eye position between last tick's and this tick's position by [partialTick]. */
    public net.minecraft.world.phys.Vec3 getEyePosition(float partialTick) {
        double px = xo + (getX() - xo) * partialTick;
        double py = yo + (getY() - yo) * partialTick;
        double pz = zo + (getZ() - zo) * partialTick;
        return new net.minecraft.world.phys.Vec3(px, py + getEyeHeight(), pz);
    }

    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.ZERO;
    private boolean removed;
    /** Blocks fallen since last on the ground. */
    public double fallDistance;
    private final InterpolationHandler interpolation = new InterpolationHandler();

    /** Downward pull per tick; vanilla's living entities use 0.08. */
    public double getGravity() { return 0.08; }

    /** Where the entity is sliding to after a server move; without one its target is null. */
    public InterpolationHandler getInterpolation() { return interpolation; }

    public EntityType<?> getType() { return EntityType.of(getClass()); }

    /** A plain entity is named by its kind; players override this with their profile name. */
    public net.minecraft.network.chat.Component getName() { return getType().getDescription(); }

    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(net.minecraft.world.phys.Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }

    /** Turns by a mouse movement: 0.15 degrees a unit; pitch stays within -90..90. */
    public void turn(double yRot, double xRot) {
        // xRotO and yRotO are not moved by the same turn here, unlike Minecraft, so the view
        // interpolates across the whole turn.
        setXRot(net.minecraft.util.Mth.clamp(getXRot() + (float) xRot * 0.15f, -90f, 90f));
        setYRot(getYRot() + (float) yRot * 0.15f);
    }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z)); }

    /** Whether the last move was stopped going up or down. */
    public boolean verticalCollision;

    /**
     * Moves by [movement] as far as the level's blocks let it. A fall that a block stops lands the
     * entity, thrown back up with as much of its fall speed as the block's bounciness gives; on the
     * ground it steps on the block below.
     */
    public void move(MoverType type, net.minecraft.world.phys.Vec3 movement) {
        // No step-up by maxUpStep is tried here, unlike Minecraft, so any ledge stops a walking
        // entity.
        net.minecraft.world.phys.Vec3 moved = collideBoundingBox(this, movement, getBoundingBox(), level(), java.util.List.of());
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        horizontalCollision = moved.x != movement.x || moved.z != movement.z;
        verticalCollision = moved.y != movement.y;
        setOnGround(verticalCollision && movement.y < 0);
        net.minecraft.core.BlockPos below = getOnPos();
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(below);
        if (verticalCollision) {
            net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
            double bounce = motion.y < 0 ? getBlockBounciness(state.getBlock()) : 0.0;
            setDeltaMovement(motion.x, bounce > 0 ? -motion.y * bounce : 0.0, motion.z);
        }
        if (onGround()) state.getBlock().stepOn(level(), below, state, this);
    }

    /**
     * How much of its fall speed [block] throws this entity back up with on landing: all of it from
     * slime (0.8 for what isn't alive), 0.66 from a bed, none from other blocks or while sneaking.
     */
    public double getBlockBounciness(net.minecraft.world.level.block.Block block) {
        if (isShiftKeyDown()) return 0.0;
        if (block instanceof net.minecraft.world.level.block.SlimeBlock) return this instanceof LivingEntity ? 1.0 : 0.8;
        // A bed gives 0.66 to everything here, unlike Minecraft, which scales it by 0.8 for what
        // isn't alive, as with slime.
        return block instanceof net.minecraft.world.level.block.BedBlock ? 0.66 : 0.0;
    }

    /** How far past its box this entity can still be picked by a crosshair or a ray: not at all. */
    public float getPickRadius() { return 0.0f; }

    /** Two entities whose boxes overlap push each other apart, harder the closer they stand. */
    public void push(Entity other) {
        // Sharing a vehicle and noPhysics are not checked here, unlike Minecraft, which pushes
        // neither then.
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < 0.01) return;
        distance = Math.sqrt(distance);
        double scale = Math.min(1.0, 1.0 / distance) / distance * 0.05;
        dx *= scale;
        dz *= scale;
        if (!isVehicle()) push(-dx, 0.0, -dz);
        if (!other.isVehicle()) other.push(dx, 0.0, dz);
    }

    /** Adds [x], [y], [z] to the entity's motion. */
    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
    }

    /** The block under the feet: 0.2 below the feet, floored. */
    public net.minecraft.core.BlockPos getOnPos() { return net.minecraft.core.BlockPos.containing(x, y - 0.2, z); }

    /** The block whose friction and speed apply: 0.5 below the feet. */
    public net.minecraft.core.BlockPos getBlockPosBelowThatAffectsMyMovement() { return net.minecraft.core.BlockPos.containing(x, y - 0.5, z); }

    /** Riders of this entity, in the order they mounted. */
    public final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** The first rider steers. */
    public Entity getControllingPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isRemoved() { return removed; }

    public void setRemoved(boolean removed) { this.removed = removed; }

    /** Whether the eyes are in a fluid of [fluid]; the stand-in's world holds no fluids. */
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }

    /** Where the entity stands between the last tick and this one. */
    public net.minecraft.world.phys.Vec3 getPosition(float partialTick) {
        return new net.minecraft.world.phys.Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    private boolean invisible;

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    private Pose pose = Pose.STANDING;

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }
}
