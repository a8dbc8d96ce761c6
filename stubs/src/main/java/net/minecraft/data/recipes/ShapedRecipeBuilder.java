// Stand-in for Minecraft's ShapedRecipeBuilder: builds a shaped crafting recipe from rows and a key.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.ItemLike;

public class ShapedRecipeBuilder extends RecipeBuilder<ShapedRecipeBuilder> {
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, Ingredient> key = new LinkedHashMap<>();

    private ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) { super(category, result.asItem(), count); }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) { return shaped(category, result, 1); }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder(category, result, count);
    }

    public ShapedRecipeBuilder define(Character symbol, ItemLike item) { return define(symbol, Ingredient.of(item)); }

    public ShapedRecipeBuilder define(Character symbol, TagKey<Item> tag) { return define(symbol, Ingredient.of(tag)); }

    public ShapedRecipeBuilder define(Character symbol, Ingredient ingredient) {
        if (key.containsKey(symbol)) throw new IllegalArgumentException("Symbol '" + symbol + "' is already defined!");
        if (symbol == ' ') throw new IllegalArgumentException("Symbol ' ' (whitespace) is reserved and cannot be defined");
        key.put(symbol, ingredient);
        return this;
    }

    public ShapedRecipeBuilder pattern(String row) {
        if (!rows.isEmpty() && row.length() != rows.get(0).length()) throw new IllegalArgumentException("Pattern must be the same width on every line!");
        rows.add(row);
        return this;
    }

    @Override
    public void save(RecipeOutput output, ResourceLocation id) {
        // Only undefined symbols are checked here, while the real builder also rejects an empty
        // pattern and keys the pattern never uses.
        ensureValid(id);
        for (String row : rows)
            for (char c : row.toCharArray())
                if (c != ' ' && !key.containsKey(c)) throw new IllegalStateException("Pattern in recipe " + id + " uses undefined symbol '" + c + "'");
        output.accept(id, new ShapedRecipe(group, bookCategory(category), ShapedRecipePattern.of(key, rows), new ItemStack(result, count), true), null);
    }
}
