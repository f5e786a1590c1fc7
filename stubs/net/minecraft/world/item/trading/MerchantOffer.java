// Stand-in for Minecraft's MerchantOffer (one trade: one or two costs, a result, and whether it is used up).
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    public ItemCost getItemCostA() { return costA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    /**
     * Gives the base cost unchanged; Minecraft's getCostA adjusts the count for demand and special
     * price.
     */
    public ItemStack getCostA() { return costA.itemStack(); }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemStack getResult() { return result; }

    public boolean isOutOfStock() { return uses >= maxUses; }
}
