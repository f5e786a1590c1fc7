// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking, placing and using.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean destroying;

    public boolean isDestroying() { return destroying; }

    /** The local player's game mode. */
    private net.minecraft.world.level.GameType playerMode = net.minecraft.world.level.GameType.SURVIVAL;

    public net.minecraft.world.level.GameType getPlayerMode() { return playerMode; }

    public void setLocalMode(net.minecraft.world.level.GameType mode) { this.playerMode = mode; }

    /** Starts digging [pos] from face [direction]: the dig start goes to the server. */
    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        net.minecraft.client.player.LocalPlayer player = player();
        if (player == null) return false;
        ensureHasSentCarriedItem();
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, direction));
        destroying = true;
        destroyBlockPos = pos.immutable();
        return true;
    }

    private int carriedIndex;
    private int destroyDelay;
    private net.minecraft.core.BlockPos destroyBlockPos = new net.minecraft.core.BlockPos(-1, -1, -1);

    private float destroyProgress;

    /**
     * Keeps digging [pos]: another block starts a new dig; the same block gains this tick's
     * progress, and at full progress the finish goes to the server and the block is gone here.
     * After a finished block the next dig waits [destroyDelay] ticks.
     */
    public boolean continueDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        net.minecraft.client.player.LocalPlayer player = player();
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (player == null || level == null) return false;
        // The game mode is not looked at in this stub, while Minecraft breaks a block at once in
        // creative.
        if (!destroying || !pos.equals(destroyBlockPos)) {
            destroyProgress = 0f;
            return startDestroyBlock(pos, direction);
        }
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            destroying = false;
            return false;
        }
        ensureHasSentCarriedItem();
        // Unlike Minecraft, no cracks go to the level's destroyBlockProgress and no hit sound
        // plays while digging.
        destroyProgress += state.getDestroyProgress(player, level, pos);
        if (destroyProgress >= 1f) {
            player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                    net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, direction));
            destroyBlock(pos);
            destroying = false;
            destroyProgress = 0f;
            destroyDelay = 5;
        }
        return true;
    }

    /** The block at [pos] breaks on this side: its break effect plays and it is gone from the level. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return false;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // Minecraft also checks the held item and block-action limits and runs the block's own
        // break hooks; this stub doesn't.
        level.levelEvent(player(), 2001, pos, net.minecraft.world.level.block.Block.getId(state));
        return level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 11);
    }

    /** Gives up the dig in progress: the abort goes to the server. */
    public void stopDestroyBlock() {
        net.minecraft.client.player.LocalPlayer player = player();
        if (!destroying || player == null) return;
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, net.minecraft.core.Direction.DOWN));
        destroying = false;
        destroyProgress = 0f;
    }

    private static net.minecraft.client.player.LocalPlayer player() {
        return net.minecraft.client.Minecraft.getInstance().player;
    }

    /** Sends the selected hotbar slot when it differs from the one the server was last told. */
    private void ensureHasSentCarriedItem() {
        net.minecraft.client.player.LocalPlayer player = player();
        if (player == null) return;
        int selected = player.getInventory().getSelectedSlot();
        if (selected != carriedIndex) {
            carriedIndex = selected;
            player.connection.send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(carriedIndex));
        }
    }

    private void startPrediction(ClientLevel level, net.minecraft.client.multiplayer.prediction.PredictiveAction action) {
        net.minecraft.client.player.LocalPlayer player = player();
        if (player != null) player.connection.send(action.predict(level.getBlockStatePredictionHandler().startPredicting().currentSequence()));
    }

    /** The number of a predicted use: the level's prediction handler counts it. */
    private static int nextSequence() {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        return level == null ? 0 : level.getBlockStatePredictionHandler().startPredicting().currentSequence();
    }

    /**
     * A click in the open menu, applied here as the server would and sent: SWAP exchanges the slot
     * with inventory slot [button] (0-8 the hotbar, 40 the off hand), PICKUP exchanges it with the
     * carried stack, QUICK_MOVE on a crafting grid moves the slot into the inventory (on the result
     * slot: crafts again and again, while the grid holds the recipe and the inventory has room).
     */
    public void handleContainerInput(int containerId, int slotNum, int button, net.minecraft.world.inventory.ContainerInput input, net.minecraft.world.entity.player.Player player) {
        // Only these three inputs change slots here, and PICKUP always swaps whole stacks;
        // Minecraft runs the menu's own click handling, which also merges and splits by button.
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        if (slotNum >= 0 && slotNum < menu.slots.size()) {
            net.minecraft.world.inventory.Slot slot = menu.getSlot(slotNum);
            net.minecraft.world.item.ItemStack inSlot = slot.getItem();
            if (input == net.minecraft.world.inventory.ContainerInput.SWAP) {
                slot.set(player.getInventory().getItem(button));
                player.getInventory().setItem(button, inSlot);
            } else if (input == net.minecraft.world.inventory.ContainerInput.PICKUP) {
                slot.set(menu.getCarried());
                menu.setCarried(inSlot);
            } else if (input == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE
                    && menu instanceof net.minecraft.world.inventory.AbstractCraftingMenu crafting) {
                net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
                if (slot == crafting.getResultSlot()) {
                    while (slot.hasItem() && inventory.add(slot.getItem().copy())) {
                        for (net.minecraft.world.inventory.Slot gridSlot : crafting.getInputGridSlots()) {
                            if (gridSlot.hasItem()) gridSlot.getItem().shrink(1);
                            if (!gridSlot.hasItem()) gridSlot.set(net.minecraft.world.item.ItemStack.EMPTY);
                        }
                        crafting.slotsChanged();
                    }
                } else if (crafting.getInputGridSlots().contains(slot)) {
                    inventory.add(inSlot);
                    if (inSlot.isEmpty()) slot.set(net.minecraft.world.item.ItemStack.EMPTY);
                    crafting.slotsChanged();
                }
            }
        }
        ((net.minecraft.client.player.LocalPlayer) player).connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(
            containerId, menu.getStateId(), (short) slotNum, (byte) button, input,
            it.unimi.dsi.fastutil.ints.Int2ObjectMaps.emptyMap(), net.minecraft.network.HashedStack.EMPTY));
    }

    /**
     * A recipe clicked in the recipe book: the request goes to the server, which lays the recipe out
     * in the open crafting grid (as many sets as fit with [useMaxItems]), done here as it would.
     */
    public void handlePlaceRecipe(int containerId, net.minecraft.world.item.crafting.display.RecipeDisplayId recipe, boolean useMaxItems) {
        net.minecraft.client.player.LocalPlayer player = player();
        if (player == null) return;
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket(containerId, recipe, useMaxItems));
        net.minecraft.world.item.crafting.display.RecipeDisplayEntry entry = player.getRecipeBook().get(recipe);
        if (entry != null && player.containerMenu.containerId == containerId
                && player.containerMenu instanceof net.minecraft.world.inventory.AbstractCraftingMenu crafting) {
            crafting.placeRecipe(entry, useMaxItems, player.getInventory());
        }
    }

    /** In creative, puts [stack] into inventory-menu slot [slotNum]: the slot goes to the server. */
    public void handleCreativeModeItemAdd(net.minecraft.world.item.ItemStack stack, int slotNum) {
        net.minecraft.client.player.LocalPlayer player = player();
        // No creative check here; Minecraft sends only when the player has infinite materials.
        if (player != null) player.connection.send(new net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket(slotNum, stack));
    }

    /** Hits [target]: the attack goes to the server. */
    public void attack(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {
        // Unlike Minecraft, the hit is not applied on this side and the attack-strength timer is
        // not reset.
        ensureHasSentCarriedItem();
        ((net.minecraft.client.player.LocalPlayer) player).connection.send(new net.minecraft.network.protocol.game.ServerboundAttackPacket(target.getId()));
    }

    /** Uses the held item on [target]: the interaction goes to the server. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target, net.minecraft.world.phys.EntityHitResult hit, net.minecraft.world.InteractionHand hand) {
        ensureHasSentCarriedItem();
        ((net.minecraft.client.player.LocalPlayer) player).connection.send(new net.minecraft.network.protocol.game.ServerboundInteractPacket(target.getId(), player.isShiftKeyDown()));
        // Always SUCCESS here, even in spectator; Minecraft returns the entity's own interaction
        // result.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The stabs made with a piercing weapon, in order (the stand-in's record of them). */
    public final java.util.List<net.minecraft.world.item.component.PiercingWeapon> piercingAttacks = new java.util.ArrayList<>();

    /** A stab with the held piercing weapon: the arm swings and the stab is recorded. */
    public void piercingAttack(net.minecraft.world.item.component.SwingAnimation animation, net.minecraft.world.item.component.PiercingWeapon weapon) {
        net.minecraft.client.player.LocalPlayer player = player();
        if (player != null) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, animation, true);
        piercingAttacks.add(weapon);
    }

    /** Lets go of the item in use (a drawn bow fires): the release goes to the server. */
    public void releaseUsingItem(net.minecraft.world.entity.player.Player player) {
        ensureHasSentCarriedItem();
        ((net.minecraft.client.player.LocalPlayer) player).connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
            net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
        player.stopUsingItem();
    }

    /** Uses the item in [hand]: the use goes to the server with the player's look; nothing in the hand passes. */
    public net.minecraft.world.InteractionResult useItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Minecraft sends the use even with an empty hand and returns the item's own result; this
        // stub does neither.
        if (player.getItemInHand(hand).isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        ensureHasSentCarriedItem();
        ((net.minecraft.client.player.LocalPlayer) player).connection.send(
            new net.minecraft.network.protocol.game.ServerboundUseItemPacket(hand, nextSequence(), player.getYRot(), player.getXRot()));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Uses the item in [hand] on the clicked block face: the use goes to the server; nothing in the hand passes. */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // Minecraft sends this even with an empty hand, so the block itself can be used; this stub
        // passes instead.
        if (player.getItemInHand(hand).isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        ensureHasSentCarriedItem();
        return performUseItemOn(player, hand, hit);
    }

    /** The use on the block itself: it goes to the server. */
    private net.minecraft.world.InteractionResult performUseItemOn(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        player.connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemOnPacket(hand, hit, nextSequence()));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
