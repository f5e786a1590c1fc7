// Stand-in for Minecraft's ItemStack (an item kind and a count; empty when the count is 0 or the item is air).
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Writes a stack as its id, count and components (each component as its text); reading is not stood in for. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<ItemStack> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return com.mojang.serialization.DataResult.error("The stand-in does not read item stacks");
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return com.mojang.serialization.DataResult.error("Empty stacks are not written");
            java.util.Map<String, T> map = new java.util.LinkedHashMap<>();
            map.put("id", ops.createString("minecraft:" + stack.getItem().getId()));
            map.put("count", ops.createInt(stack.getCount()));
            if (!stack.components.isEmpty()) {
                java.util.Map<String, T> components = new java.util.LinkedHashMap<>();
                stack.components.forEach((type, value) -> components.put("minecraft:" + type, ops.createString(String.valueOf(value))));
                map.put("components", ops.createMap(components));
            }
            return com.mojang.serialization.DataResult.success(ops.createMap(map));
        }
    };

    private final Item item;
    private int count;
    private int damageValue;
    private int maxDamage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    /** The item, or air once the stack is empty (used up to a count of 0). */
    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { count += n; }

    public void shrink(int n) { count -= n; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return getItem().isIn(tag); }

    public int getDamageValue() { return damageValue; }

    public void setDamageValue(int damageValue) { this.damageValue = damageValue; }

    public int getMaxDamage() { return maxDamage; }

    public void setMaxDamage(int maxDamage) { this.maxDamage = maxDamage; }

    public boolean isDamageableItem() { return maxDamage > 0; }

    /** Whether one more point of damage breaks the stack. */
    public boolean nextDamageWillBreak() { return isDamageableItem() && damageValue >= maxDamage - 1; }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /** Whether more than one fits in a stack (never for a damaged item). */
    public boolean isStackable() { return getMaxStackSize() > 1 && !(isDamageableItem() && damageValue > 0); }

    /** The stack's enchantments; none when it carries no ENCHANTMENTS component. */
    public net.minecraft.world.item.enchantment.ItemEnchantments getEnchantments() {
        net.minecraft.world.item.enchantment.ItemEnchantments e = get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return e != null ? e : new net.minecraft.world.item.enchantment.ItemEnchantments(java.util.Map.of());
    }

    // Typed components (enchantments, blocking, ...) by their kind; a kind never set reads null.
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T set(net.minecraft.core.component.DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return components.containsKey(type); }

    /** Adds the enchantment at [level] to the stack's enchantments. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        net.minecraft.world.item.enchantment.ItemEnchantments.Mutable m = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(getEnchantments());
        m.set(enchantment, level);
        set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    /** The stack's rarity component; common when none is set. */
    public Rarity getRarity() {
        Rarity rarity = get(net.minecraft.core.component.DataComponents.RARITY);
        return rarity != null ? rarity : Rarity.COMMON;
    }

    /** The stack's components by kind (read-only). */
    public java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> getComponents() { return java.util.Collections.unmodifiableMap(components); }

    public boolean isEnchanted() {
        net.minecraft.world.item.enchantment.ItemEnchantments e = get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return e != null && !e.keySet().isEmpty();
    }

    // Attribute modifiers this stack gives while worn or held in a slot.
    private record SlotModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier modifier, net.minecraft.world.entity.EquipmentSlot slot) {}

    private final java.util.List<SlotModifier> modifiers = new java.util.ArrayList<>();

    public void addModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier modifier, net.minecraft.world.entity.EquipmentSlot slot) {
        modifiers.add(new SlotModifier(attribute, modifier, slot));
    }

    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot,
            java.util.function.BiConsumer<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        for (SlotModifier m : modifiers) if (m.slot() == slot) action.accept(m.attribute(), m.modifier());
    }

    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.damageValue = damageValue;
        c.maxDamage = maxDamage;
        c.components.putAll(components);
        c.modifiers.addAll(modifiers);
        return c;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(); }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** The name given at an anvil (CUSTOM_NAME), else the item's name. */
    public net.minecraft.network.chat.Component getHoverName() {
        net.minecraft.network.chat.Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName();
    }

    /** The arm swing of a hit with this stack; stand-in stacks all use the plain swing. */
    public net.minecraft.world.item.component.SwingAnimation getAttackAnimation() { return net.minecraft.world.item.component.SwingAnimation.DEFAULT; }

    public net.minecraft.world.item.component.SwingAnimation getInteractAnimation() { return net.minecraft.world.item.component.SwingAnimation.DEFAULT; }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    /** The picture a tooltip shows beside the text (a bundle's contents ...): none for a plain stack. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return java.util.Optional.empty();
    }
}
