// Stand-in for Minecraft's KineticWeapon component (a spear's held charge: when it starts, how long it deals damage, how hard it hits).
package net.minecraft.world.item.component;

public record KineticWeapon(int contactCooldownTicks, int delayTicks, int damageDurationTicks, float damageMultiplier) {
    /** Ticks of use after which the charge no longer deals damage. */
    public int computeDamageUseDuration() { return delayTicks + damageDurationTicks; }
}
