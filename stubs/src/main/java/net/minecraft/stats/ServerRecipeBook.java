// Stand-in for Minecraft's ServerRecipeBook: the recipes a server player has unlocked.
package net.minecraft.stats;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new LinkedHashSet<>();

    /**
     * Only records ids; Minecraft's version also takes the player and sends it the change.
     */
    public int addRecipes(Collection<RecipeHolder<?>> recipes) {
        int added = 0;
        for (RecipeHolder<?> r : recipes) {
            if (known.add(r.id())) added++;
        }
        return added;
    }

    public int removeRecipes(Collection<RecipeHolder<?>> recipes) {
        int removed = 0;
        for (RecipeHolder<?> r : recipes) {
            if (known.remove(r.id())) removed++;
        }
        return removed;
    }

    public boolean contains(ResourceLocation id) {
        return known.contains(id);
    }
}
