// Stand-in for Minecraft's FluidState: the fluid at a position and its amount.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return !isEmpty() && amount == 8; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public boolean is(Fluid other) { return fluid == other; }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) { return fluid.getExplosionResistance(); }

    public BlockState createLegacyBlock() {
        // Gives the block's default state whatever the amount, whereas Minecraft sets the liquid
        // block's level from the fluid's amount.
        return fluid instanceof FlowingFluid f && f.getBlock() != null ? f.getBlock().defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
