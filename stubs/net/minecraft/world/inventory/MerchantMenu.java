// Stand-in for Minecraft's MerchantMenu (an open trade screen: payment slots 0-1, result 2, then the player's inventory).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;
    private final net.minecraft.world.Container trade;
    private int selectionHint = -1;

    public MerchantMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container trade, MerchantOffers offers) {
        super(containerId);
        this.trade = trade;
        this.offers = offers;
        for (int i = 0; i < 3; i++) addSlot(new Slot(trade, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public MerchantOffers getOffers() { return offers; }

    public void setSelectionHint(int index) { this.selectionHint = index; }

    public int getSelectionHint() { return selectionHint; }

    /** Moves what offer [index] costs from the inventory slots into the two payment slots. */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= offers.size()) return;
        MerchantOffer offer = offers.get(index);
        fill(0, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> fill(1, cost));
    }

    private void fill(int paymentSlot, ItemCost cost) {
        Slot target = getSlot(paymentSlot);
        for (int i = 3; i < slots.size() && target.getItem().getCount() < cost.count(); i++) {
            ItemStack stack = getSlot(i).getItem();
            if (stack.isEmpty() || !cost.test(stack)) continue;
            if (!target.hasItem()) {
                target.set(stack);
                getSlot(i).set(ItemStack.EMPTY);
            } else if (target.getItem().getItem() == stack.getItem()) {
                int moved = Math.min(stack.getCount(), target.getItem().getMaxStackSize() - target.getItem().getCount());
                target.getItem().grow(moved);
                stack.shrink(moved);
            }
        }
    }
}
