// Stand-in for Minecraft's CraftingBookCategory: the recipe book tab of a crafting recipe.
package net.minecraft.world.item.crafting;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum CraftingBookCategory implements StringRepresentable {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory c : values()) if (c.getSerializedName().equals(name)) return c;
        return MISC;
    }
}
