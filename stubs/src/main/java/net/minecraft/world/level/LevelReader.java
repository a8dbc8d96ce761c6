// Stand-in for Minecraft's LevelReader: block, height, biome and collision queries on a level.
package net.minecraft.world.level;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    RegistryAccess registryAccess();

    boolean noCollision(@javax.annotation.Nullable Entity entity, AABB box);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * Every chunk counts as present in this stub; Minecraft's levels answer from the chunks they
     * actually have loaded.
     */
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }

    default boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        // The sky adds a flat 15 or 0 here, decided by the heightmap, with no night darkening;
        // Minecraft reads the sky light layer and subtracts the level's sky darkening.
        return Math.max(getBrightness(LightLayer.BLOCK, pos), canSeeSky(pos) ? 15 : 0);
    }

    default Stream<BlockState> getBlockStates(AABB box) {
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX), y1 = (int) Math.ceil(box.maxY), z1 = (int) Math.ceil(box.maxZ);
        Stream.Builder<BlockState> out = Stream.builder();
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++) out.add(getBlockState(new BlockPos(x, y, z)));
        return out.build();
    }

    default boolean containsAnyLiquid(AABB box) { return getBlockStates(box).anyMatch(s -> !s.getFluidState().isEmpty()); }
}
