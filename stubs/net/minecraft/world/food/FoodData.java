// Stand-in for Minecraft's FoodData: the player's hunger level.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    /** Whether the bar is short of full (20). */
    public boolean needsFood() { return foodLevel < 20; }
}
