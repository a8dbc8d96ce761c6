/*
 * Recognises a 3x3 crafting grid of rubbings that all name one poneglyph, each lying in the cell
 * index it records, and turns it into an encrypted blueprint. assembled() does the whole check and
 * returns the shared poneglyph id or null. matches uses only whether that result is null, and
 * assemble calls it again to build the output, so the two cannot disagree. The output gets a seed
 * from ThreadLocalRandom, so crafting the same grid twice gives different seeds, and its progress
 * starts at Progress.EMPTY.
 */
package com.dravozo.core.poneglyph;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Nine rubbings of the same poneglyph, each lying in the grid cell it was taken from, assemble into an encrypted
 * blueprint with a fresh random seed.
 */
public class BlueprintAssemblyRecipe extends CustomRecipe
{
    public BlueprintAssemblyRecipe(CraftingBookCategory category)
    {
        super(category);
    }

    @Nullable
    public static ResourceLocation assembled(CraftingInput input)
    {
        // Any other grid size fails before a slot is read, so slot index i runs row by row over
        // exactly nine cells.
        if (input.width() != 3 || input.height() != 3) return null;
        ResourceLocation poneglyph = null;
        for (int i = 0; i < 9; i++)
        {
            ItemStack s = input.getItem(i);
            BlueprintData.Rubbing r = s.is(Poneglyphs.RUBBING_ITEM.get()) ? s.get(Poneglyphs.RUBBING.get()) : null;
            // An empty slot, a non-rubbing item, a rubbing without the component, or a rubbing in
            // the wrong slot rejects the whole grid; for example, the rubbing of cell 4 must sit
            // in the centre slot.
            if (r == null || r.cell() != i) return null;
            // Every later rubbing must name the same poneglyph as the first one read.
            if (poneglyph != null && !poneglyph.equals(r.poneglyph())) return null;
            poneglyph = r.poneglyph();
        }
        return poneglyph;
    }

    @Override
    public boolean matches(CraftingInput input, Level level)
    {
        return assembled(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries)
    {
        ResourceLocation poneglyph = assembled(input);
        if (poneglyph == null) return ItemStack.EMPTY;
        ItemStack out = new ItemStack(Poneglyphs.ENCRYPTED_BLUEPRINT.get());
        out.set(Poneglyphs.ENCRYPTED.get(), new BlueprintData.Encrypted(poneglyph,
            ThreadLocalRandom.current().nextLong(), BlueprintData.Progress.EMPTY));
        return out;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height)
    {
        // Offered for any grid of at least 3x3; assembled() then requires the input itself to be
        // exactly 3x3.
        return width >= 3 && height >= 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return Poneglyphs.BLUEPRINT_ASSEMBLY.get();
    }
}
