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

    /** The hurt flash for a hit the server reports; the stand-in counts it. */
    public int hurtEvents;

    public void handleDamageEvent(net.minecraft.world.damagesource.DamageSource source) { hurtEvents++; }

    /**
     * Stores any value given; the game clamps health to between zero and the maximum.
     */
    public void setHealth(float health) { this.health = health; }

    /**
     * Fixed at 20 in this stub; the game reads the max health attribute.
     */
    public float getMaxHealth() { return 20f; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    /**
     * Stored as given; the game clamps it between zero and the max absorption attribute.
     */
    public void setAbsorptionAmount(float absorptionAmount) { this.absorptionAmount = absorptionAmount; }

    public boolean isDeadOrDying() { return health <= 0f; }

    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    private boolean sleeping;

    public boolean isSleeping() { return sleeping; }

    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }

    public float yHeadRot;

    public float yBodyRot;

    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /** Swings the limbs by how far the entity moved since last tick (upward too when [includeHeight]): a quarter block or more is a full stride. */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0.0, dz = getZ() - zo;
        walkAnimation.update((float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.25, 1.0), 0.4f, 1f);
    }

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

    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributeInstances = new java.util.HashMap<>();

    /** This entity's instance of [attribute]: its base value and the modifiers added to it. */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributeInstances.computeIfAbsent(attribute.value(), a -> new net.minecraft.world.entity.ai.attributes.AttributeInstance(
            () -> getAttributeBaseValue(attribute), v -> setAttributeBaseValue(attribute, v)));
    }

    /** Jumps: the upward motion is the jump strength; sprinting adds a push of 0.2 where the entity faces. */
    public void jumpFromGround() {
        net.minecraft.world.phys.Vec3 m = getDeltaMovement();
        double dx = 0.0, dz = 0.0;
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            dx = -Math.sin(yaw) * 0.2;
            dz = Math.cos(yaw) * 0.2;
        }
        // Ignores Jump Boost and the block's jump factor, which the game adds to the upward speed.
        setDeltaMovement(new net.minecraft.world.phys.Vec3(m.x + dx, getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH), m.z + dz));
    }

    /** The movement speed attribute's value. */
    public float getSpeed() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED); }

    /** The base plus the modifiers of every equipped item in its slot: added values, then base multipliers, then total multipliers. */
    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        // In the game the attribute instance already holds the equipment modifiers, and the result
        // is clamped to the attribute's range; this stub does neither.
        double base = getAttributeBaseValue(attribute);
        double added = 0.0, multipliedBase = 0.0, multipliedTotal = 1.0;
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : getAttribute(attribute).getModifiers()) {
            switch (m.operation()) {
                case ADD_VALUE -> added += m.amount();
                case ADD_MULTIPLIED_BASE -> multipliedBase += m.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0 + m.amount();
            }
        }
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
        useItemStartTick = tickCount;
    }

    private int useItemStartTick;

    /** Ticks the item in use has been held in use so far (0 when none is). */
    public int getTicksUsingItem() { return isUsingItem() ? tickCount - useItemStartTick : 0; }

    /** Whether a raised shield (an item that blocks attacks) is in use. */
    public boolean isBlocking() { return getItemBlockingWith() != null; }

    public boolean isUsingItem() { return usedHand != null && !getItemInHand(usedHand).isEmpty(); }

    /** Ticks left of a riptide spin attack. */
    public int autoSpinAttackTicks;

    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }

    public net.minecraft.world.InteractionHand getUsedItemHand() { return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand; }

    public net.minecraft.world.item.ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedHand) : net.minecraft.world.item.ItemStack.EMPTY; }

    public int getUseItemRemainingTicks() { return isUsingItem() ? useItemRemaining : 0; }

    public void stopUsingItem() {
        usedHand = null;
        useItemRemaining = 0;
    }

    /** Whether no block's collision shape stands between this entity's eyes and [other]'s eyes. */
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity other) {
        // The game also gives false beyond 128 blocks; this stub sees at any distance.
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        net.minecraft.world.level.ClipContext ctx = new net.minecraft.world.level.ClipContext(from, to,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this);
        return level().clip(ctx).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Whether no block (of [block]'s shapes, and fluids per [fluid]) stands between this entity's eyes and [other] at height [eyeY]. */
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity other, net.minecraft.world.level.ClipContext.Block block, net.minecraft.world.level.ClipContext.Fluid fluid, double eyeY) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(other.getX(), eyeY, other.getZ());
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), to, block, fluid, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** True for an entity not wearing a carved pumpkin on its head (endermen ignore a player who is). */
    public static final java.util.function.Predicate<LivingEntity> PLAYER_NOT_WEARING_DISGUISE_ITEM =
        e -> !e.getItemBySlot(EquipmentSlot.HEAD).is(net.minecraft.world.item.Items.CARVED_PUMPKIN);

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
        // The game may refuse an effect, and it updates an existing effect of the same kind rather
        // than swapping it; this stub always replaces it.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.containsKey(effect); }

    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.get(effect); }

    /** One tick of this entity's effects: finished ones are dropped. */
    public void tickEffects() {
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    /** Ticks since the last swing; an attack resets it. */
    public int attackStrengthTicker = 100;

    /** Ticks before the entity may jump again. */
    private int noJumpDelay;

    /** Whether the entity can stand on the surface of [fluid]: no entity can by itself. */
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) {
        return false;
    }

    /** The shape of the fluid's surface the entity stands on: none. */
    public net.minecraft.world.phys.shapes.VoxelShape getLiquidCollisionShape() {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /** One tick of gliding: gravity eased by the wings, then air drag. */
    private net.minecraft.world.phys.Vec3 updateFallFlyingMovement(net.minecraft.world.phys.Vec3 movement) {
        // Only gravity and drag: the game also steers the glide by the look angle, which this stub
        // leaves out.
        return movement.add(0.0, -0.02, 0.0).multiply(0.99, 0.98, 0.99);
    }

    /** The entity's own step each tick: it moves, then pushes apart from the living entities it overlaps. */
    public void aiStep() {
        travel(net.minecraft.world.phys.Vec3.ZERO);
        pushEntities();
    }

    /** Moves by the movement input [input]; only a glide is modelled, so nothing else moves the entity. */
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (isFallFlying()) travelFallFlying(input);
    }

    /** One tick of gliding: the motion is eased by the wings and the air, then the entity moves by it. */
    private void travelFallFlying(net.minecraft.world.phys.Vec3 input) {
        setDeltaMovement(updateFallFlyingMovement(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
    }

    /** Each other living entity whose box this one's overlaps is pushed apart from it. */
    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox())) {
            if (other instanceof LivingEntity && other.isAlive()) other.push(this);
        }
    }
}
