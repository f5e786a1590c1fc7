// Stand-in for Minecraft's BedRule (what using a bed does in a dimension; whether it explodes).
package net.minecraft.world.attribute;

public record BedRule(boolean destroyOnUse) {
    /** Sleeping works (the overworld's rule). */
    public static final BedRule CAN_SLEEP = new BedRule(false);
    /** The bed blows up when used (the nether's and end's rule). */
    public static final BedRule EXPLODES = new BedRule(true);
}
