/*
 * Mutable holder for crystal break, place and targeting settings, with one getter and one setter
 * per field; each setter stores its value unchecked, so negative or inverted ranges are kept
 * exactly as given.
 */
package dev.delicate.util.combat.crystal;

public final class CrystalSettings {
    /**
     * The plain break and place ranges default to 5.0, each 1.0 below its wall counterpart at 6.0.
     */
    private float breakRange=5.0f;
    private float placeRange =5.0f;
    private float breakWallRange=6.0f;
    private float placeWallRange =6.0f;
    /**
     * Both actions start enabled.
     */
    private boolean attackEnabled=true;
    private boolean placeEnabled=true;
    /**
     * Starts at -1.0, and neither accessor checks its range.
     */
    private double minDamage=-1.0d;
    /**
     * Defaults to 8.0, above every break and place range default.
     */
    private float targetRange=8.0f;

    public final float getBreakRange() { return breakRange; }
    public final void setBreakRange(float breakRange) { this.breakRange = breakRange; }

    public final float getPlaceRange() { return placeRange; }
    public final void setPlaceRange(float placeRange) { this.placeRange = placeRange; }

    public final float getBreakWallRange() { return breakWallRange; }
    public final void setBreakWallRange(float breakWallRange) { this.breakWallRange = breakWallRange; }

    public final float getPlaceWallRange() { return placeWallRange; }
    public final void setPlaceWallRange(float placeWallRange) { this.placeWallRange = placeWallRange; }

    public final boolean isAttackEnabled() { return attackEnabled; }
    public final void setAttackEnabled(boolean attackEnabled) { this.attackEnabled = attackEnabled; }

    public final boolean isPlaceEnabled() { return placeEnabled; }
    public final void setPlaceEnabled(boolean placeEnabled) { this.placeEnabled = placeEnabled; }

    public final double getMinDamage() { return minDamage; }
    public final void setMinDamage(double minDamage) { this.minDamage = minDamage; }

    public final float getTargetRange() { return targetRange; }
    public final void setTargetRange(float targetRange) { this.targetRange = targetRange; }
}
