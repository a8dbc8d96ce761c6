// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: the custom item renderer a mod item may use.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher,
                                           EntityModelSet entityModelSet) {
    }

    /**
     * Draws nothing here; Minecraft's renders shields, tridents, heads, banners and chest-like
     * items.
     */
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
    }
}
