// Stand-in for Minecraft's BaseFireBlock: fire, and the choice of fire kind for a position.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    protected final float fireDamage;

    protected BaseFireBlock(Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }
}
