// Stand-in for Minecraft's RecipeBuilder: the common part of the crafting recipe builders.
package net.minecraft.data.recipes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.CraftingBookCategory;

public abstract class RecipeBuilder<B extends RecipeBuilder<B>> {
    protected final RecipeCategory category;
    protected final Item result;
    protected final int count;
    protected final Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
    protected String group = "";

    protected RecipeBuilder(RecipeCategory category, Item result, int count) {
        this.category = category;
        this.result = result;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    public B unlockedBy(String name, Criterion<?> criterion) {
        criteria.put(name, criterion);
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B group(String group) {
        this.group = group == null ? "" : group;
        return (B) this;
    }

    public abstract void save(RecipeOutput output, ResourceLocation id);

    public void save(RecipeOutput output) { save(output, BuiltInRegistries.ITEM.getKey(result)); }

    protected void ensureValid(ResourceLocation id) {
        if (criteria.isEmpty()) throw new IllegalStateException("No way of obtaining recipe " + id);
    }

    protected static CraftingBookCategory bookCategory(RecipeCategory category) {
        return switch (category) {
            case BUILDING_BLOCKS -> CraftingBookCategory.BUILDING;
            case TOOLS, COMBAT -> CraftingBookCategory.EQUIPMENT;
            case REDSTONE -> CraftingBookCategory.REDSTONE;
            default -> CraftingBookCategory.MISC;
        };
    }
}
