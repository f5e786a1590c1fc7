// Stand-in for Minecraft's Level: the world as plain state that the host or a test fills.
package net.minecraft.world.level;

public class Level implements BlockGetter {
    public final boolean isClientSide;

    /** Blocks by packed position; an unset position is air. */
    private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = blocks.get(pos.asLong());
        return state != null ? state : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /**
     * Always returns true and leaves any block entity in place; Minecraft returns false outside
     * the build height or when the state is unchanged, and drops a block entity the new block
     * cannot hold.
     */
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        net.minecraft.world.level.block.state.BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        if (old != state) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** A block changed from [oldState] to [newState]; the client's level redraws it (nothing here). */
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    // Build height: the overworld's -64 up to 320 unless the host sets another.
    private int minY = -64;
    private int height = 384;
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);

    public int getMinY() { return minY; }

    public int getHeight() { return height; }

    public void setBuildHeight(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    /** Number of 16-block sections in a chunk column. */
    public int getSectionsCount() { return height >> 4; }

    /** Index of the 16-block section holding [y], counted from the bottom of the world. */
    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return chunkSource; }

    public boolean isEmptyBlock(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** The players in this level; ClientLevel keeps its list, a bare level has none. */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> players() {
        return java.util.List.of();
    }

    /** Whether [state] placed at [pos] would collide with no entity. */
    public boolean isUnobstructed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // The context is ignored; Minecraft passes it to getCollisionShape, so the shape can
        // differ per entity.
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos);
        if (shape.isEmpty()) return true;
        for (net.minecraft.world.phys.AABB part : shape.toAabbs())
            for (net.minecraft.world.entity.Entity e : getEntities(null, part.move(pos.getX(), pos.getY(), pos.getZ())))
                if (e.blocksBuilding && !e.isRemoved()) return false;
        return true;
    }

    /** Whether [box] overlaps no block collision shape. */
    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        // Only block shapes count here; Minecraft also fails on colliding entities and on the
        // world border.
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++)
            for (int by = (int) Math.floor(box.minY) - 1; by <= (int) Math.floor(box.maxY); by++)
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    pos.set(bx, by, bz);
                    for (net.minecraft.world.phys.AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs())
                        if (part.move(bx, by, bz).intersects(box)) return false;
                }
        return true;
    }

    /** The block collision shapes, placed in the world, that overlap [box]. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> out = new java.util.ArrayList<>();
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++)
            for (int by = (int) Math.floor(box.minY) - 1; by <= (int) Math.floor(box.maxY); by++)
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(bx, by, bz);
                    for (net.minecraft.world.phys.AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        net.minecraft.world.phys.AABB placed = part.move(bx, by, bz);
                        if (placed.intersects(box)) out.add(net.minecraft.world.phys.shapes.Shapes.box(placed.minX, placed.minY, placed.minZ, placed.maxX, placed.maxY, placed.maxZ));
                    }
                }
        return out;
    }

    /** The entities in this level; ClientLevel keeps its list, a bare level has none. */
    protected Iterable<net.minecraft.world.entity.Entity> allEntities() {
        return java.util.List.of();
    }

    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity e : allEntities()) if (e.getId() == id) return e;
        return null;
    }

    /** Entities other than [except] whose box intersects [box]. */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box) {
        // Spectators are included here; Minecraft's two-argument form leaves them out.
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : allEntities()) {
            if (e != except && e.getBoundingBox().intersects(box)) out.add(e);
        }
        return out;
    }

    /** Entities other than [except] whose box intersects [box] and that pass [filter]. */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : getEntities(except, box)) {
            if (filter.test(e)) out.add(e);
        }
        return out;
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    /** Whether [pos] lies below the bottom or at/above the top of the build height. */
    public boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return pos.getY() < getMinY() || pos.getY() >= getMinY() + getHeight(); }

    /** Whether the chunk holding [pos] is loaded; the stand-in world holds every chunk inside the build height. */
    public boolean isLoaded(net.minecraft.core.BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /** Entities of [type] whose box intersects [box] and that pass [filter]. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : allEntities()) {
            if (!type.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box) {
        // Spectators pass here; Minecraft's two-argument form leaves them out.
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** The stand-in world holds no fluids. */
    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** True when no block's collision shape overlaps [box]. */
    public boolean noBlockCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.set(x, y, z);
            for (net.minecraft.world.phys.AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                if (b.move(x, y, z).intersects(box)) return false;
            }
        }
        return true;
    }

    /**
     * Walks the blocks along the ray cell by cell and returns the first hit on a block's shape,
     * or a miss at the ray's end.
     */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext ctx) {
        // Always tests collision shapes, ignores the context's block and fluid settings, and gives
        // up after 4096 cells; Minecraft honours both settings and has no cell limit.
        net.minecraft.world.phys.Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tmx = sx > 0 ? (x + 1 - from.x) * tdx : sx < 0 ? (from.x - x) * tdx : Double.MAX_VALUE;
        double tmy = sy > 0 ? (y + 1 - from.y) * tdy : sy < 0 ? (from.y - y) * tdy : Double.MAX_VALUE;
        double tmz = sz > 0 ? (z + 1 - from.z) * tdz : sz < 0 ? (from.z - z) * tdz : Double.MAX_VALUE;
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 4096; guard++) {
            pos.set(x, y, z);
            net.minecraft.world.phys.Vec3 best = null;
            net.minecraft.world.phys.AABB bestBox = null;
            for (net.minecraft.world.phys.AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                net.minecraft.world.phys.AABB w = b.move(x, y, z);
                java.util.Optional<net.minecraft.world.phys.Vec3> hit = w.clip(from, to);
                if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                    best = hit.get();
                    bestBox = w;
                }
            }
            if (best != null) {
                return new net.minecraft.world.phys.BlockHitResult(best, faceOf(bestBox, best), pos.immutable(), false);
            }
            // Stop at the end cell, or once the next cell boundary lies past the ray's end.
            if (x == ex && y == ey && z == ez) break;
            if (Math.min(tmx, Math.min(tmy, tmz)) > 1.0) break;
            if (tmx < tmy && tmx < tmz) { x += sx; tmx += tdx; }
            else if (tmy < tmz) { y += sy; tmy += tdy; }
            else { z += sz; tmz += tdz; }
        }
        net.minecraft.core.Direction dir = net.minecraft.core.Direction.getApproximateNearest(-dx, -dy, -dz);
        return net.minecraft.world.phys.BlockHitResult.miss(to, dir, net.minecraft.core.BlockPos.containing(to.x, to.y, to.z));
    }

    /** The face of [box] that [point] lies on. */
    private static net.minecraft.core.Direction faceOf(net.minecraft.world.phys.AABB box, net.minecraft.world.phys.Vec3 point) {
        double eps = 1.0E-7;
        if (Math.abs(point.y - box.maxY) < eps) return net.minecraft.core.Direction.UP;
        if (Math.abs(point.y - box.minY) < eps) return net.minecraft.core.Direction.DOWN;
        if (Math.abs(point.x - box.minX) < eps) return net.minecraft.core.Direction.WEST;
        if (Math.abs(point.x - box.maxX) < eps) return net.minecraft.core.Direction.EAST;
        if (Math.abs(point.z - box.minZ) < eps) return net.minecraft.core.Direction.NORTH;
        return net.minecraft.core.Direction.SOUTH;
    }

    /** Block entities by packed position, as the host or a test places them. */
    private final java.util.Map<Long, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.LinkedHashMap<>();

    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        // Stored at any height and over any block; Minecraft drops one outside the build height or
        // at a block that has no block entity.
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        blockEntity.setLevel(this);
    }

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** Every block entity in the level, in the order they were set. */
    public java.util.Collection<net.minecraft.world.level.block.entity.BlockEntity> blockEntityList() { return blockEntities.values(); }

    /** A world event (particles and sound, e.g. 2001 block break): drawing and sound do nothing here. */
    public void levelEvent(net.minecraft.world.entity.Entity except, int type, net.minecraft.core.BlockPos pos, int data) {}

    // Weather: rain and thunder strength, 0 (none) to 1 (full).
    private float rainLevel;
    private float thunderLevel;

    /**
     * partialTick is ignored here and in getThunderLevel; Minecraft blends the previous and
     * current tick's levels.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    /**
     * No clamp here or in setThunderLevel; Minecraft clamps to 0 to 1 and sets the previous level
     * too.
     */
    public void setRainLevel(float level) { rainLevel = level; }

    public float getThunderLevel(float partialTick) { return thunderLevel; }

    public void setThunderLevel(float level) { thunderLevel = level; }

    public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(net.minecraft.world.Difficulty difficulty) { this.difficulty = difficulty; }

    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    /** This level's data registries (enchantments ...), filled by the host or a test. */
    public net.minecraft.core.RegistryAccess registryAccess() { return registryAccess; }

    private final net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem();

    /** This level's environment rules (beds explode, anchors work, ...). */
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    private final java.util.Map<net.minecraft.world.level.saveddata.maps.MapId, net.minecraft.world.level.saveddata.maps.MapItemSavedData> maps = new java.util.HashMap<>();

    /** The map's pixels as the server sent them, or null before they arrive. */
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) { return maps.get(id); }

    /** Stores a map's pixels, as a map-data packet from the server does. */
    public void overrideMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) { maps.put(id, data); }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return damageSources; }

    // Dimension, time, tick rate and biomes, as plain state the host or a test sets.
    private static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
        net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("dimension"));
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final net.minecraft.resources.ResourceKey<Level> END = dimensionKey("the_end");

    private static net.minecraft.resources.ResourceKey<Level> dimensionKey(String name) {
        return net.minecraft.resources.ResourceKey.create(DIMENSION_REGISTRY, net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }

    private net.minecraft.resources.ResourceKey<Level> dimension = OVERWORLD;
    private long gameTime;
    private long overworldClockTime;
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    /** Biomes by column (x, z); an unset column is plains. */
    private final java.util.Map<Long, net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> biomes = new java.util.HashMap<>();
    private static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome>> BIOME_REGISTRY =
        net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("worldgen/biome"));

    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }

    public void setDimension(net.minecraft.resources.ResourceKey<Level> dimension) { this.dimension = dimension; }

    public long getGameTime() { return gameTime; }

    public long getOverworldClockTime() { return overworldClockTime; }

    public void setOverworldClockTime(long overworldClockTime) { this.overworldClockTime = overworldClockTime; }

    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }

    public void setBiome(int x, int z, String biome) {
        biomes.put(net.minecraft.core.BlockPos.asLong(x, 0, z), net.minecraft.resources.ResourceKey.create(BIOME_REGISTRY, net.minecraft.resources.Identifier.withDefaultNamespace(biome)));
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key = biomes.getOrDefault(
            net.minecraft.core.BlockPos.asLong(pos.getX(), 0, pos.getZ()),
            net.minecraft.resources.ResourceKey.create(BIOME_REGISTRY, net.minecraft.resources.Identifier.withDefaultNamespace("plains")));
        return new net.minecraft.core.Holder.Reference<>(key, new net.minecraft.world.level.biome.Biome());
    }

    /** One game tick passes: the game time and the day clock move on. */
    public void tickTime() {
        gameTime++;
        overworldClockTime++;
    }

    /** Particles are drawing: the stand-in spawns none. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
                            double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Sounds do nothing in the stand-in. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
    }

    private final net.minecraft.world.level.dimension.DimensionType dimensionType = new net.minecraft.world.level.dimension.DimensionType();

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimensionType; }

    /** Light levels set by the host or a test, by layer and packed position. */
    private final java.util.Map<LightLayer, java.util.Map<Long, Integer>> light = new java.util.EnumMap<>(LightLayer.class);

    public void setBrightness(LightLayer layer, net.minecraft.core.BlockPos pos, int value) {
        light.computeIfAbsent(layer, k -> new java.util.HashMap<>()).put(pos.asLong(), value);
    }

    /** A set level, else: block light 0; sky light 15 where no block stands above, 0 under a roof. */
    public int getBrightness(LightLayer layer, net.minecraft.core.BlockPos pos) {
        Integer set = light.getOrDefault(layer, java.util.Map.of()).get(pos.asLong());
        if (set != null) return set;
        if (layer == LightLayer.BLOCK) return 0;
        for (int y = pos.getY() + 1; y < getMinY() + getHeight(); y++) {
            if (blocks.containsKey(net.minecraft.core.BlockPos.asLong(pos.getX(), y, pos.getZ()))) return 0;
        }
        return 15;
    }
}
