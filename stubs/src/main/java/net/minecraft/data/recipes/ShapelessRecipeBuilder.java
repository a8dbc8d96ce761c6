// Stand-in for Minecraft's ShapelessRecipeBuilder: builds a shapeless crafting recipe from a list of ingredients.
package net.minecraft.data.recipes;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;

public class ShapelessRecipeBuilder extends RecipeBuilder<ShapelessRecipeBuilder> {
    private final NonNullList<Ingredient> ingredients = NonNullList.create();

    private ShapelessRecipeBuilder(RecipeCategory category, ItemLike result, int count) { super(category, result.asItem(), count); }

    public static ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result) { return shapeless(category, result, 1); }

    public static ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result, int count) {
        return new ShapelessRecipeBuilder(category, result, count);
    }

    public ShapelessRecipeBuilder requires(TagKey<Item> tag) { return requires(Ingredient.of(tag), 1); }

    public ShapelessRecipeBuilder requires(ItemLike item) { return requires(item, 1); }

    public ShapelessRecipeBuilder requires(ItemLike item, int n) { return requires(Ingredient.of(item), n); }

    public ShapelessRecipeBuilder requires(Ingredient ingredient) { return requires(ingredient, 1); }

    public ShapelessRecipeBuilder requires(Ingredient ingredient, int n) {
        for (int i = 0; i < n; i++) ingredients.add(ingredient);
        return this;
    }

    @Override
    public void save(RecipeOutput output, ResourceLocation id) {
        ensureValid(id);
        // The advancement is always null, so the criteria only feed ensureValid; Minecraft builds
        // an unlock advancement from them and passes it here.
        output.accept(id, new ShapelessRecipe(group, bookCategory(category), new ItemStack(result, count), ingredients), null);
    }
}
