// Stand-in for Minecraft's EnvironmentAttributes (the environment attributes the project reads).
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    private EnvironmentAttributes() {}

    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>(BedRule.CAN_SLEEP);
    public static final EnvironmentAttribute<Boolean> RESPAWN_ANCHOR_WORKS = new EnvironmentAttribute<>(false);
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>(false);
}
