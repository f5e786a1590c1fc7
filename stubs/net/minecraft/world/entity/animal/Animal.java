// Stand-in for Minecraft's Animal (a mob that breeds when fed its food; in love for a while after).
package net.minecraft.world.entity.animal;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    private final java.util.Set<Item> food;
    private int inLove;

    /** [food]: the items this kind eats and breeds with. */
    public Animal(Level level, Item... food) {
        super(level);
        this.food = java.util.Set.of(food);
    }

    public boolean isFood(ItemStack stack) { return food.contains(stack.getItem()); }

    public boolean isInLove() { return inLove > 0; }

    public void setInLoveTime(int ticks) { this.inLove = ticks; }
}
