// Stand-in for Minecraft's Item (an item kind).
package net.minecraft.world.item;

public class Item {

    /** What a tooltip is built in (the level's registries); nothing the project reads. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    private ItemUseAnimation useAnimation = ItemUseAnimation.NONE;

    /** How the item is held while in use; NONE for items that aren't used. */
    public ItemUseAnimation getUseAnimation() { return useAnimation; }

    /** Sets [getUseAnimation] when the item kind is made. */
    public Item useAnimation(ItemUseAnimation useAnimation) {
        this.useAnimation = useAnimation;
        return this;
    }

    /** The blocks this kind digs fast and harvests, null for an item that isn't a tool, and its speed on them. */
    private net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable;
    private float miningSpeed = 1f;

    /** Makes the kind a digging tool with [speed] against the blocks of [mineable], when it is made. */
    public Item tool(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable, float speed) {
        this.mineable = mineable;
        this.miningSpeed = speed;
        return this;
    }

    /** Digging speed against [state]: a tool's speed on the blocks it is for, else 1. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return mineable != null && state.is(mineable) ? miningSpeed : 1f;
    }

    private int maxStackSize = 64;

    /** How many fit in one stack (64 unless the kind is made with [stacksTo]). */
    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Item stacksTo(int maxStackSize) {
        this.maxStackSize = maxStackSize;
        return this;
    }

    private final java.util.Set<net.minecraft.tags.TagKey<Item>> tags = new java.util.HashSet<>();

    /** Puts the item kind in [keys] when the item kind is made. */
    @SafeVarargs
    public final Item tagged(net.minecraft.tags.TagKey<Item>... keys) {
        tags.addAll(java.util.Arrays.asList(keys));
        return this;
    }

    public boolean isIn(net.minecraft.tags.TagKey<Item> key) { return tags.contains(key); }

    private String id;

    /** The kind's id, e.g. "totem_of_undying": the name of the Items constant that holds it, lower-cased. */
    public String getId() {
        if (id == null) {
            id = "unknown";
            for (java.lang.reflect.Field f : Items.class.getFields()) {
                try {
                    if (f.get(null) == this) { id = f.getName().toLowerCase(java.util.Locale.ROOT); break; }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return id;
    }

    /** The shown name, made from the id: "totem_of_undying" reads "Totem of Undying". */
    public net.minecraft.network.chat.Component getName() {
        StringBuilder out = new StringBuilder();
        for (String word : getId().split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            boolean minor = out.length() > 0 && (word.equals("of") || word.equals("and") || word.equals("the") || word.equals("on"));
            out.append(minor ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return net.minecraft.network.chat.Component.literal(out.toString());
    }

    /** One of this kind. */
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public String toString() { return getId(); }

    /** Whether digging [state] with this item yields its drops; only tools do for blocks that need them. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || mineable != null && state.is(mineable);
    }
}
