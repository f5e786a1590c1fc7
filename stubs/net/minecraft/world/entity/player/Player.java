// Stand-in for Minecraft's Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends net.minecraft.world.entity.Avatar {
    private final GameProfile gameProfile;

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }

    private net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;

    /** The hand the player holds the main-hand item in (right unless set). */
    public net.minecraft.world.entity.HumanoidArm getMainArm() { return mainArm; }

    public void setMainArm(net.minecraft.world.entity.HumanoidArm arm) { mainArm = arm; }

    /** The name scoreboards and teams list the player under: the profile name. */
    public String getScoreboardName() { return gameProfile.name(); }

    /** Vanilla player sizes: 0.6 x 0.6 lying flat (gliding, swimming, spinning), 0.2 asleep, 1.5 tall crouching. */
    @Override
    public net.minecraft.world.entity.EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
        return switch (pose) {
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> new net.minecraft.world.entity.EntityDimensions(0.6f, 0.6f, 0.4f);
            case SLEEPING -> new net.minecraft.world.entity.EntityDimensions(0.2f, 0.2f, 0.2f);
            case CROUCHING -> new net.minecraft.world.entity.EntityDimensions(0.6f, 1.5f, 1.27f);
            default -> new net.minecraft.world.entity.EntityDimensions(0.6f, 1.8f, 1.62f);
        };
    }

    private final Inventory inventory = new Inventory();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory);
    /** The open menu; the player's own inventory menu when no container is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    public Inventory getInventory() { return inventory; }

    /** Sneaking turns a use into the secondary use (placing against a chest instead of opening it). */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** The bobber this player's rod has out, or null. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;

    /** A player's hands are its inventory's selected hotbar slot and off-hand slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        // Unlike the game, which tops up the selected slot's and then the off hand's stack first,
        // this fills the main slots in order.
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else inventory.setItem(Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public float getEyeHeight() { return 1.62f; }

    private boolean spectator;

    public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    /** How far the player reaches to hit or use an entity (survival default). */
    public double entityInteractionRange() { return 3.0; }

    /** How far the player reaches to break or use a block (survival default). */
    public double blockInteractionRange() { return 4.5; }

    public boolean isWithinBlockInteractionRange(net.minecraft.core.BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean isWithinEntityInteractionRange(net.minecraft.world.phys.AABB box, double extra) {
        double range = entityInteractionRange() + extra;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean isWithinEntityInteractionRange(net.minecraft.world.entity.Entity entity, double extra) {
        return isWithinEntityInteractionRange(entity.getBoundingBox(), extra);
    }

    /** Creative mode is what lets a player build instantly. */
    public boolean isCreative() { return getAbilities().instabuild; }

    /** The arrows [weapon] would shoot: an arrow stack in the off hand, else the first in the inventory; empty when none. */
    public net.minecraft.world.item.ItemStack getProjectile(net.minecraft.world.item.ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.BowItem)) return net.minecraft.world.item.ItemStack.EMPTY;
        if (getOffhandItem().getItem() instanceof net.minecraft.world.item.ArrowItem) return getOffhandItem();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).getItem() instanceof net.minecraft.world.item.ArrowItem) return inventory.getItem(i);
        }
        return isCreative() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Whether items are free to take (creative building). */
    public boolean hasInfiniteMaterials() { return getAbilities().instabuild; }

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }

    /** Whether eating is allowed now: always for food that says so, else while hungry. */
    public boolean canEat(boolean canAlwaysEat) { return canAlwaysEat || foodData.needsFood() || getAbilities().invulnerable; }

    @Override
    public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(gameProfile.name()); }

    /** A player's armour is kept in its inventory's armour slots (36 feet, 37 legs, 38 chest, 39 head). */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        int index = armorSlot(slot);
        return index < 0 ? super.getItemBySlot(slot) : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        int index = armorSlot(slot);
        if (index < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(index, stack);
    }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() { return abilities; }

    private static int armorSlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    /** Ticks a full swing takes: 20 over the base attack speed of 4. */
    public float getCurrentItemAttackStrengthDelay() { return 20.0f / 4.0f; }

    /** Whether blindness keeps the player from landing critical hits. */
    public boolean isMobilityRestricted() { return hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS); }

    /** How far the swing has recharged, 0..1. */
    public float getAttackStrengthScale(float partialTick) {
        return net.minecraft.util.Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0f, 1.0f);
    }

    private final java.util.Map<net.minecraft.world.item.Item, Integer> attackCooldowns = new java.util.HashMap<>();

    /** Puts [item] on a cooldown of [ticks] ticks, as a used shield-breaking or cooldown item would be. */
    public void addAttackCooldown(net.minecraft.world.item.Item item, int ticks) { attackCooldowns.put(item, ticks); }

    /** Whether [stack]'s item is still cooling down [ticksAhead] ticks from now. */
    public boolean cannotAttackWithItem(net.minecraft.world.item.ItemStack stack, int ticksAhead) {
        return attackCooldowns.getOrDefault(stack.getItem(), 0) > ticksAhead;
    }
}
