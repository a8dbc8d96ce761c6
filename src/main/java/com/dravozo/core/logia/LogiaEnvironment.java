package com.dravozo.core.logia;

import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsWorld;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One element's relationship to its environment: the blocks/biomes that are its
 * source and the biomes it resists (opposed), with optional opposition by rain.
 */
public record LogiaEnvironment(@Nullable TagKey<Block> sourceBlocks,
                               @Nullable TagKey<Biome> sourceBiomes,
                               double sourceRegen,
                               @Nullable TagKey<Biome> opposedBiomes,
                               double opposedRegen,
                               boolean rainOpposes) {

    /**
     * With no tags and rain off, this is never at source or opposed. Both regen factors are 1.0.
     */
    public static final LogiaEnvironment NONE =
            new LogiaEnvironment(null, null, 1.0, null, 1.0, false);

    /** Whether the player stands in a source block or biome of this element. */
    public boolean atSource(Player player) {
        // Counts the block stood on and the block at the feet, so standing inside a source block
        // also qualifies.
        if (sourceBlocks != null && (player.getBlockStateOn().is(sourceBlocks)
                || player.level().getBlockState(player.blockPosition()).is(sourceBlocks))) {
            return true;
        }
        // Also count the block under the player on a physics structure.
        if (sourceBlocks != null && PhysicsConfig.SAND_ON_STRUCTURES.get()) {
            // Probes 0.2 below the player for a structure deck, only when that config is on.
            BlockState deck = PhysicsWorld.blockUnder(player, 0.2);
            if (deck != null && deck.is(sourceBlocks)) {
                return true;
            }
        }
        return sourceBiomes != null && player.level().getBiome(player.blockPosition()).is(sourceBiomes);
    }

    /** Whether the player stands somewhere this element resists (biome or rain). */
    public boolean opposed(Player player) {
        if (opposedBiomes != null && player.level().getBiome(player.blockPosition()).is(opposedBiomes)) {
            return true;
        }
        // Tested at eye height. isRainingAt needs open sky there, so cover overhead blocks rain
        // opposition.
        return rainOpposes && player.level().isRainingAt(
                BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()));
    }
}
