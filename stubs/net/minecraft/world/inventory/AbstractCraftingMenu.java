// Stand-in for Minecraft's AbstractCraftingMenu: a menu with a crafting grid and its result slot.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * Unlike Minecraft's AbstractCraftingMenu, which extends RecipeBookMenu and is built with a menu
 * type, this one extends AbstractContainerMenu directly and takes only a container id and the grid
 * size.
 */
public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    private final SimpleContainer craftSlots;
    private final SimpleContainer resultSlots = new SimpleContainer(ItemStack.EMPTY);
    private Slot resultSlot;
    private final List<Slot> inputGridSlots = new ArrayList<>();
    /** The recipe last laid out in the grid; the result slot shows it while the grid still matches. */
    private RecipeDisplayEntry recipe;

    protected AbstractCraftingMenu(int containerId, int width, int height) {
        super(containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new SimpleContainer(new ItemStack[width * height]);
    }

    protected void addResultSlot() { resultSlot = addSlot(new Slot(resultSlots, 0)); }

    protected void addCraftingGridSlots() {
        for (int i = 0; i < width * height; i++) inputGridSlots.add(addSlot(new Slot(craftSlots, i)));
    }

    public Slot getResultSlot() { return resultSlot; }

    public List<Slot> getInputGridSlots() { return inputGridSlots; }

    public int getGridWidth() { return width; }

    public int getGridHeight() { return height; }

    /** Counts the stacks in the grid into [contents]. */
    public void fillCraftSlotsStackedContents(StackedItemContents contents) {
        for (Slot slot : inputGridSlots) contents.accountStack(slot.getItem());
    }

    /** The grid changed: the result shows the laid-out recipe's result while the grid still matches it. */
    public void slotsChanged() {
        // The result only follows the last recipe given to placeRecipe; Minecraft's menu looks the
        // grid up among all of the level's crafting recipes, so a grid filled by hand shows a
        // result there but stays empty in this stub.
        boolean matches = recipe != null && gridMatches(recipe.display());
        resultSlots.setItem(0, matches ? recipe.resultItems(net.minecraft.util.context.ContextMap.EMPTY).get(0) : ItemStack.EMPTY);
    }

    /**
     * Lays [entry] out in the grid from [inventory], as the server does when the recipe book is
     * clicked: the grid is emptied into the inventory first, then takes one set of ingredients, or
     * with [useMaxItems] as many sets as the inventory holds (at most a stack each).
     */
    public void placeRecipe(RecipeDisplayEntry entry, boolean useMaxItems, Inventory inventory) {
        for (Slot slot : inputGridSlots) {
            if (slot.hasItem() && !inventory.add(slot.getItem())) return;
            slot.set(ItemStack.EMPTY);
        }
        List<SlotDisplay> cells = layout(entry.display());
        if (cells == null) return;
        Item[] chosen = new Item[cells.size()];
        Map<Item, Integer> needed = new HashMap<>();
        Map<Item, Integer> held = new HashMap<>();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) held.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        int sets = useMaxItems ? Integer.MAX_VALUE : 1;
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).matches(ItemStack.EMPTY)) continue;
            for (Map.Entry<Item, Integer> have : held.entrySet()) {
                if (have.getValue() > needed.getOrDefault(have.getKey(), 0) && cells.get(i).matches(new ItemStack(have.getKey()))) {
                    chosen[i] = have.getKey();
                    break;
                }
            }
            if (chosen[i] == null) return;
            needed.merge(chosen[i], 1, Integer::sum);
            sets = Math.min(sets, new ItemStack(chosen[i]).getMaxStackSize());
        }
        for (Map.Entry<Item, Integer> need : needed.entrySet()) sets = Math.min(sets, held.get(need.getKey()) / need.getValue());
        for (Map.Entry<Item, Integer> need : needed.entrySet()) removeItems(inventory, need.getKey(), need.getValue() * sets);
        for (int i = 0; i < cells.size(); i++) if (chosen[i] != null) inputGridSlots.get(i).set(new ItemStack(chosen[i], sets));
        recipe = entry;
        slotsChanged();
    }

    /** What each grid cell takes for [display] laid out from the top left; null when it doesn't fit the grid. */
    private List<SlotDisplay> layout(RecipeDisplay display) {
        List<SlotDisplay> cells = new ArrayList<>();
        for (int i = 0; i < width * height; i++) cells.add(SlotDisplay.Empty.INSTANCE);
        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            if (shaped.width() > width || shaped.height() > height) return null;
            for (int y = 0; y < shaped.height(); y++)
                for (int x = 0; x < shaped.width(); x++) cells.set(y * width + x, shaped.ingredients().get(y * shaped.width() + x));
        } else if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            if (shapeless.ingredients().size() > cells.size()) return null;
            for (int i = 0; i < shapeless.ingredients().size(); i++) cells.set(i, shapeless.ingredients().get(i));
        } else {
            return null;
        }
        return cells;
    }

    private boolean gridMatches(RecipeDisplay display) {
        if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            List<ItemStack> left = new ArrayList<>();
            for (Slot slot : inputGridSlots) if (slot.hasItem()) left.add(slot.getItem());
            for (SlotDisplay wanted : shapeless.ingredients()) {
                int at = -1;
                for (int i = 0; i < left.size() && at < 0; i++) if (wanted.matches(left.get(i))) at = i;
                if (at < 0) return false;
                left.remove(at);
            }
            return left.isEmpty();
        }
        // Shaped recipes match here only in their top-left layout; Minecraft's shaped recipes also
        // match when shifted within the grid or mirrored.
        List<SlotDisplay> cells = layout(display);
        if (cells == null) return false;
        for (int i = 0; i < cells.size(); i++) if (!cells.get(i).matches(inputGridSlots.get(i).getItem())) return false;
        return true;
    }

    private static void removeItems(Inventory inventory, Item item, int count) {
        for (int i = 0; i < Inventory.INVENTORY_SIZE && count > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(item)) continue;
            int taken = Math.min(count, stack.getCount());
            stack.shrink(taken);
            if (stack.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
            count -= taken;
        }
    }
}
