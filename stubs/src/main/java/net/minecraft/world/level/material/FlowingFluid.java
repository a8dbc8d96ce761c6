// Stand-in for Minecraft's FlowingFluid: a fluid that has a block form.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

public class FlowingFluid extends Fluid {
    private Block block;

    protected FlowingFluid(String name) { super(name); }

    public void setBlock(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
