// Stand-in for Minecraft's Block (a block kind).
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {
    private final float explosionResistance;
    private final net.minecraft.world.phys.shapes.VoxelShape collisionShape;
    private final net.minecraft.world.level.block.state.BlockState defaultState =
            new net.minecraft.world.level.block.state.BlockState(this);

    public Block() {
        this(0.0f, net.minecraft.world.phys.shapes.Shapes.block());
    }

    public Block(float explosionResistance, net.minecraft.world.phys.shapes.VoxelShape collisionShape) {
        this.explosionResistance = explosionResistance;
        this.collisionShape = collisionShape;
    }

    public float getExplosionResistance() { return explosionResistance; }

    /** An entity on the ground walks on this block; plain blocks do nothing to it. */
    public void stepOn(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                       net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.entity.Entity entity) {
    }

    /** What using this block opens (a crafting table's grid ...); plain blocks open nothing. */
    public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return null; }

    private float friction = 0.6f;

    /** How slippery the block is to walk on (0.6 for most blocks); set when the block kind is made. */
    public float getFriction() { return friction; }

    public Block friction(float friction) {
        this.friction = friction;
        return this;
    }

    /** The shown name, made from the Blocks constant that holds the block: "soul_sand" reads "Soul Sand". */
    public net.minecraft.network.chat.Component getName() {
        // Minecraft gives a translated name from the block's key; this stub builds English words
        // from the Blocks field name, and "Unknown" for a block held in no field.
        String id = "unknown";
        for (java.lang.reflect.Field f : Blocks.class.getFields()) {
            try {
                if (f.get(null) == this) { id = f.getName().toLowerCase(java.util.Locale.ROOT); break; }
            } catch (IllegalAccessException ignored) {
            }
        }
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return net.minecraft.network.chat.Component.literal(out.toString());
    }

    /** The item that places this block, or AIR when none does. */
    public net.minecraft.world.item.Item asItem() { return net.minecraft.world.item.BlockItem.byBlock(this); }

    /** Whether [shape] fills the whole unit cube. */
    /** A box [sizeXZ] sixteenths wide, centred in the block, from [minY] to [maxY] sixteenths. */
    public static net.minecraft.world.phys.shapes.VoxelShape column(double sizeXZ, double minY, double maxY) {
        double lo = (16.0 - sizeXZ) / 2.0 / 16.0, hi = 1.0 - lo;
        return net.minecraft.world.phys.shapes.Shapes.box(lo, minY / 16.0, lo, hi, maxY / 16.0, hi);
    }

    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        if (shape.isEmpty()) return false;
        net.minecraft.world.phys.AABB b = shape.bounds();
        if (b.minX > 0 || b.minY > 0 || b.minZ > 0 || b.maxX < 1 || b.maxY < 1 || b.maxZ < 1) return false;
        double volume = 0;
        for (net.minecraft.world.phys.AABB box : shape.toAabbs()) volume += box.getXsize() * box.getYsize() * box.getZsize();
        return volume >= 1.0 - 1e-7;
    }

    public net.minecraft.world.level.block.state.BlockState defaultBlockState() { return defaultState; }

    /** The shape every state of this block collides with (the stand-in has one state per block). */
    public net.minecraft.world.phys.shapes.VoxelShape collisionShape() { return collisionShape; }

    private float destroyTime;
    private boolean requiresCorrectTool;

    /** Sets how hard the block is to dig (negative: it can't be broken) when the block kind is made. */
    public Block strength(float destroyTime) {
        this.destroyTime = destroyTime;
        return this;
    }

    /** Marks the block as dropping only when dug with the right tool. */
    public Block requiresCorrectToolForDrops() {
        this.requiresCorrectTool = true;
        return this;
    }

    public float getDestroyTime() { return destroyTime; }

    public boolean requiresCorrectTool() { return requiresCorrectTool; }

    public float defaultDestroyTime() { return destroyTime; }

    private final java.util.Set<net.minecraft.tags.TagKey<Block>> tags = new java.util.HashSet<>();

    /** Puts the block kind in [keys] when the block kind is made. */
    @SafeVarargs
    public final Block tagged(net.minecraft.tags.TagKey<Block>... keys) {
        tags.addAll(java.util.Arrays.asList(keys));
        return this;
    }

    public boolean isIn(net.minecraft.tags.TagKey<Block> key) { return tags.contains(key); }

    /** The state's number: its block's place in the block registry (the stand-in has one state per block). */
    public static int getId(net.minecraft.world.level.block.state.BlockState state) {
        int i = 0;
        // Minecraft numbers each block state; here all states of a block share one number, and an
        // unregistered block gets 0.
        for (Block b : net.minecraft.core.registries.BuiltInRegistries.BLOCK) { if (b == state.getBlock()) return i; i++; }
        return 0;
    }

    /** Whether the face of [state] toward [direction] is drawn: not when a full block stands against it. */
    public static boolean shouldRenderFace(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.BlockState neighbour, net.minecraft.core.Direction direction) {
        // Ignores state and direction, unlike Minecraft, which also weighs the face's own
        // occlusion.
        return !isShapeFullBlock(neighbour.getBlock().collisionShape());
    }
}
