// Stand-in for Minecraft's LiquidBlock: the block form of a fluid source.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Wraps a flowing fluid and registers itself as that fluid's block. It draws nothing and reports
 * the fluid's default state for every block state.
 */
public class LiquidBlock extends Block {
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
        fluid.setBlock(this);
    }

    @Override
    protected MapCodec<? extends LiquidBlock> codec() { return simpleCodec(p -> new LiquidBlock(fluid, p)); }

    @Override
    public FluidState getFluidState(BlockState state) { return fluid.defaultFluidState(); }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}
