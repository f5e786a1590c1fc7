package dev.delicate.util.combat;

import org.jetbrains.annotations.NotNull;

/**
 * Constants are compile-time ints; the private constructor leaves INSTANCE as the only object,
 * used to call adjustScore.
 */
public final class CombatValues {
    @NotNull
    public static final CombatValues INSTANCE = new CombatValues();

    public static final int BASE_SCORE = 2;

    public static final int NEAR_RANGE = 10;

    public static final int SAFE_DAMAGE = 20;

    public static final int SAFE_HEALTH = 22;

    public static final int FALL_THRESHOLD = 35;

    public static final int CRAWL_HEIGHT = 40;

    public static final int HEAD_HEIGHT = 44;

    public static final int ENTITY_HEIGHT = 45;

    public static final int EYE_HEIGHT = 46;


    /**
     * WALL_DAMAGE and LOW_DAMAGE are both 50, so code cannot tell them apart by value.
     */
    public static final int WALL_DAMAGE = 50;

    public static final int LOW_DAMAGE = 50;

    public static final int CRYSTAL_DAMAGE = 60;

    public static final int BED_DAMAGE = 60;

    public static final int ANCHOR_DAMAGE = 60;

    public static final int HIGH_HEALTH = 70;

    public static final int ABSORB_HEALTH = 70;

    public static final int MAX_HEALTH = 71;

    public static final int DROP_HEIGHT = 30;

    public static final int SNEAK_BONUS = 45;

    public static final int JUMP_BONUS = 15;


    private CombatValues() {
    }

    /**
     * Adds the fixed bonuses for the given flags to the score.
     * @param score base value to add bonus to
     * @param isCrouched adds 45 when {@code true}
     * @param isJumping adds 15 when {@code true}
     * @return score with the selected bonuses applied
     */
    public final int adjustScore(final int score, final boolean isCrouched, final boolean isJumping) {
        // Example: score 10, crouched and jumping, gives 10 + 45 + 15 = 70.
        return score + (isCrouched ? SNEAK_BONUS : 0)  + (isJumping ? JUMP_BONUS : 0);
    }

    // Applies the Kotlin default argument (isJumping = false) selected by the mask.
    public static int adjustScore$default(CombatValues values, int score, boolean isCrouched, boolean isJumping, int mask, Object marker) {
        // Only isJumping has a default; score and isCrouched are always taken as passed, and other
        // mask bits are ignored.
        if ((mask & 4) != 0) {
            isJumping = false;
        }
        return values.adjustScore(score, isCrouched, isJumping);
    }
}
