// Stand-in for Minecraft's BlockPlaceContext: where a block item would place its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        // Minecraft tests canBeReplaced with this context, so the held item can matter.
        this.replaceClicked = getLevel().getBlockState(getHitResult().getBlockPos()).canBeReplaced();
        this.relativePos = getHitResult().getBlockPos().relative(getHitResult().getDirection());
    }

    @Override
    public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(); }
}
