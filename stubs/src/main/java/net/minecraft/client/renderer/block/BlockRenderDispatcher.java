// Stand-in for Minecraft's BlockRenderDispatcher: draws a block state as its baked model's quads.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light,
                                  int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // Every state goes into the cutout sheet here; Minecraft uses the model's own render
        // types.
        mc.getItemRenderer().renderModelLists(mc.getModelManager().getModel(BlockModelShaper.stateToModelLocation(state)),
                ItemStack.EMPTY, light, overlay, poseStack, buffers.getBuffer(Sheets.cutoutBlockSheet()));
    }
}
