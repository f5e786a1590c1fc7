// Stand-in for Minecraft's MerchantOffers (a merchant's trades, in the order shown).
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<MerchantOffer> {
}
