package dev.delicate.command.commands;

import dev.delicate.DelicateMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class CreativeItemSetter {
    private static final int HOTBAR_START = 36;
    private static final int SLOT_COUNT = 9;
    private static final int FULL_BRIGHT = 240;

    private static final void applySlotInternal(int slot, ItemStack stack) {
        Minecraft mc = DelicateMod.INSTANCE.getMc();
        LocalPlayer player = mc.player;
        if (player == null) return;
        player.getInventory().setItem(slot, stack);
        MultiPlayerGameMode gameMode = mc.gameMode;
        if (gameMode != null) {
            gameMode.handleCreativeModeItemAdd(stack, HOTBAR_START + slot);
        }
    }

    public static final void setSlot(int slot, ItemStack stack) {
        applySlotInternal(slot, stack);
    }
}
