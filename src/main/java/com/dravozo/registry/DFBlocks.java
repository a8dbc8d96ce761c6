/*
 * Registers the seastone block with the deferred block register for the dravozo namespace.
 */
package com.dravozo.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("dravozo");

    /**
     * Hardness 5 and blast resistance 9. requiresCorrectToolForDrops makes it drop nothing unless
     * it is mined with a suitable tool.
     */
    public static final DeferredBlock<Block> SEASTONE_BLOCK = BLOCKS.registerSimpleBlock("seastone_block",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(5.0F, 9.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE_BRICKS));

    private DFBlocks() {
    }
}
