// Stand-in for Minecraft's LevelAccessor: a level that can be changed, with its random and scheduled block ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean destroyBlock(BlockPos pos, boolean drop, @javax.annotation.Nullable Entity breaker);

    boolean addFreshEntity(Entity entity);

    <T extends Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> test);

    default <T extends Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(clazz, box, e -> !e.isSpectator());
    }

    void scheduleTick(BlockPos pos, Block block, int delay);

    long getGameTime();

    Difficulty getDifficulty();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    net.minecraft.server.MinecraftServer getServer();
}
