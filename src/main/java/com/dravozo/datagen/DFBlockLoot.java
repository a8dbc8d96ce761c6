package com.dravozo.datagen;

import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.registry.DFBlocks;

import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;

/**
 * Block loot for the mod's blocks. The poneglyph stone and face, quicksand and wax have no loot
 * table at all, so they are not listed here.
 */
public class DFBlockLoot extends BlockLootSubProvider {

    public DFBlockLoot(HolderLookup.Provider registries) {
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        dropSelf(DFBlocks.SEASTONE_BLOCK.get());
        dropSelf(Poneglyphs.DECIPHER_DESK.get());
        // The ores drop raw seastone, more with Fortune, and the ore itself with Silk Touch.
        add(SeastoneGear.SEASTONE_ORE.get(),
                block -> createOreDrop(block, SeastoneGear.RAW_SEASTONE.get()));
        add(SeastoneGear.DEEPSLATE_SEASTONE_ORE.get(),
                block -> createOreDrop(block, SeastoneGear.RAW_SEASTONE.get()));
    }

    /** Every block listed here must get a table in generate(), or the provider fails. */
    @Override
    protected Iterable<Block> getKnownBlocks() {
        return List.of(DFBlocks.SEASTONE_BLOCK.get(), Poneglyphs.DECIPHER_DESK.get(),
                SeastoneGear.SEASTONE_ORE.get(), SeastoneGear.DEEPSLATE_SEASTONE_ORE.get());
    }
}
