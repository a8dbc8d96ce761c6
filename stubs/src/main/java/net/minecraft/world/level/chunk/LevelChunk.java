// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level, seen through the level's block map.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockState getBlockState(BlockPos at) { return level.getBlockState(at); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(pos); }
}
