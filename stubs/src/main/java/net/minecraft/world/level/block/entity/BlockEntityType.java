// Stand-in for Minecraft's BlockEntityType: the factory for a block entity and the blocks it belongs to.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pairs a factory with a set of blocks. create calls the factory, and isValid checks a state's
 * block against that set.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST =
        Builder.of(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.CHEST).build(null);
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER =
        Builder.of(SpawnerBlockEntity::new, net.minecraft.world.level.block.Blocks.SPAWNER).build(null);
    /**
     * No blocks are given here, so isValid is false for every state. Minecraft ties BARREL to the
     * barrel block.
     */
    public static final BlockEntityType<BarrelBlockEntity> BARREL = Builder.of(BarrelBlockEntity::new).build(null);
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        public BlockEntityType<T> build(@Nullable Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
