// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20f;
    private float absorptionAmount;

    public LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = health; }

    public float getMaxHealth() { return 20f; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float absorptionAmount) { this.absorptionAmount = absorptionAmount; }

    public boolean isDeadOrDying() { return health <= 0f; }

    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    private boolean sleeping;

    public boolean isSleeping() { return sleeping; }

    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }

    public float yHeadRot;

    public float yBodyRot;

    private boolean fallFlying;

    public boolean isFallFlying() { return fallFlying; }

    /** Whether [stack] worn in [slot] lets its wearer glide: a glider that one more hit of damage won't break. */
    public static boolean canGlideUsing(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot) {
        if (slot != net.minecraft.world.entity.EquipmentSlot.CHEST || !stack.has(net.minecraft.core.component.DataComponents.GLIDER)) return false;
        return !stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    /** Starts gliding on the client's side. */
    public void startFallFlying() { this.fallFlying = true; }

    private final ElytraAnimationState elytraAnimationState = new ElytraAnimationState();

    public ElytraAnimationState getElytraAnimationState() { return elytraAnimationState; }

    // Base attribute values set on this entity; others read the attribute's default.
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, Double> attributeBases = new java.util.HashMap<>();

    public double getAttributeBaseValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributeBases.getOrDefault(attribute.value(), attribute.value().getDefaultValue());
    }

    public void setAttributeBaseValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        attributeBases.put(attribute.value(), value);
    }

    /** The base plus the modifiers of every equipped item in its slot: added values, then base multipliers, then total multipliers. */
    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        double base = getAttributeBaseValue(attribute);
        double added = 0.0, multipliedBase = 0.0, multipliedTotal = 1.0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            final double[] acc = {0.0, 0.0, 1.0};
            stack.forEachModifier(slot, (attr, modifier) -> {
                if (attr.value() != attribute.value()) return;
                switch (modifier.operation()) {
                    case ADD_VALUE -> acc[0] += modifier.amount();
                    case ADD_MULTIPLIED_BASE -> acc[1] += modifier.amount();
                    case ADD_MULTIPLIED_TOTAL -> acc[2] *= 1.0 + modifier.amount();
                }
            });
            added += acc[0];
            multipliedBase += acc[1];
            multipliedTotal *= acc[2];
        }
        double value = base + added;
        return (value + value * multipliedBase) * multipliedTotal;
    }

    public int getArmorValue() {
        return net.minecraft.util.Mth.floor(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR));
    }

    /** The item in use when it is one that blocks attacks (a raised shield), else null. */
    public net.minecraft.world.item.ItemStack getItemBlockingWith() {
        net.minecraft.world.item.ItemStack use = getUseItem();
        return !use.isEmpty() && use.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) ? use : null;
    }

    private net.minecraft.world.item.ItemStack mainHandStack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack offHandStack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.InteractionHand usedHand;
    private int useItemRemaining;

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? mainHandStack : offHandStack;
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) mainHandStack = stack;
        else offHandStack = stack;
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND); }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND); }

    /** Starts using the item in [hand] for [ticks] ticks, as a right click on a usable item would. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand, int ticks) {
        usedHand = hand;
        useItemRemaining = ticks;
    }

    public boolean isUsingItem() { return usedHand != null && !getItemInHand(usedHand).isEmpty(); }

    public net.minecraft.world.InteractionHand getUsedItemHand() { return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand; }

    public net.minecraft.world.item.ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedHand) : net.minecraft.world.item.ItemStack.EMPTY; }

    public int getUseItemRemainingTicks() { return isUsingItem() ? useItemRemaining : 0; }

    public void stopUsingItem() {
        usedHand = null;
        useItemRemaining = 0;
    }

    /** Whether no block's collision shape stands between this entity's eyes and [other]'s eyes. */
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        net.minecraft.world.level.ClipContext ctx = new net.minecraft.world.level.ClipContext(from, to,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this);
        return level().clip(ctx).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> armorItems = new java.util.EnumMap<>(EquipmentSlot.class);
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.LinkedHashMap<>();

    /** The hands read the held stacks; the armour slots are this entity's own. */
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getMainHandItem();
            case OFFHAND -> getOffhandItem();
            default -> armorItems.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
        };
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            case OFFHAND -> setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, stack);
            default -> armorItems.put(slot, stack);
        }
    }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    /** Adds the effect, replacing one of the same kind. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.containsKey(effect); }

    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.get(effect); }

    /** One tick of this entity's effects: finished ones are dropped. */
    public void tickEffects() {
        activeEffects.values().removeIf(effect -> !effect.tick());
    }
}
