package com.dravozo.fruits.suna_suna;

import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.dravozo.registry.DFBlocks;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Suna Suna's blocks.
 */
public final class SunaBlocks {

    /** Quicksand; its map colour follows the {@link QuicksandBlock#RED} property. */
    public static final DeferredBlock<QuicksandBlock> QUICKSAND =
            DFBlocks.BLOCKS.register("suna_suna/quicksand", () -> new QuicksandBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor((BlockState state) -> state.getValue(QuicksandBlock.RED)
                                    ? MapColor.COLOR_ORANGE : MapColor.SAND)
                            // Breakable by hand, like sand.
                            .strength(0.5F)
                            .sound(SoundType.SAND)
                            .dynamicShape()
                            .noOcclusion()
                            .noLootTable()
                            .pushReaction(PushReaction.DESTROY)
                            // Not a redstone conductor and never suffocates, but
                            // it does block the view.
                            .isRedstoneConductor((state, level, pos) -> false)
                            .isSuffocating((state, level, pos) -> false)
                            .isViewBlocking((state, level, pos) -> true)));

    /** Eager reference to trigger registration. */
    static void init() {
    }

    /**
     * Only a holder. QUICKSAND registers when the class loads, which calling init forces. The
     * block drops nothing and is destroyed when pushed.
     */
    private SunaBlocks() {
    }
}
