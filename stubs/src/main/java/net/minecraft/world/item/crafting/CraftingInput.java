// Stand-in for Minecraft's CraftingInput: a crafting grid of items, filled row by row.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /**
     * Empty rows and columns stay; Minecraft trims them.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items));
    }

    public int width() { return width; }

    public int height() { return height; }

    public List<ItemStack> items() { return items; }

    @Override
    public ItemStack getItem(int index) { return index < items.size() ? items.get(index) : ItemStack.EMPTY; }

    public ItemStack getItem(int x, int y) { return getItem(x + y * width); }

    @Override
    public int size() { return items.size(); }

    public int ingredientCount() {
        int n = 0;
        for (ItemStack s : items) if (!s.isEmpty()) n++;
        return n;
    }
}
