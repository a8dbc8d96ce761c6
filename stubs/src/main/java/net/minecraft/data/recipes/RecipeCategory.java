// Stand-in for Minecraft's RecipeCategory: the recipe book grouping of a generated recipe.
package net.minecraft.data.recipes;


public enum RecipeCategory {
    BUILDING_BLOCKS, DECORATIONS, REDSTONE, TRANSPORTATION, TOOLS, COMBAT, FOOD, BREWING, MISC;
}
