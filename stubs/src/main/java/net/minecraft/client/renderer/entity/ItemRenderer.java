// Stand-in for Minecraft's ItemRenderer: picks an item's baked model and writes its quads.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final RandomSource random = RandomSource.create();

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
                                                     boolean withGlint) {
        // noEntity and withGlint are ignored; Minecraft adds a glint buffer when withGlint is
        // true.
        return buffers.getBuffer(type);
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Level, entity and seed are ignored, so item model overrides never apply, unlike
        // Minecraft.
        return Minecraft.getInstance().getModelManager().getModel(
                new ModelResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()), "inventory"));
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                             MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, poseStack, buffers, level, light, overlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay,
                             int seed) {
        if (stack.isEmpty()) return;
        BakedModel model = getModel(stack, level, entity, seed);
        poseStack.pushPose();
        // The display context and leftHand are ignored, so no model display transforms are
        // applied, unlike Minecraft.
        renderModelLists(model, stack, light, overlay, poseStack,
                buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)));
        poseStack.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poseStack,
                                 VertexConsumer consumer) {
        random.setSeed(42L);
        PoseStack.Pose pose = poseStack.last();
        // Only quads with no face direction are drawn; Minecraft also draws the quads of each
        // direction.
        for (BakedQuad quad : model.getQuads(null, null, random)) {
            int[] v = quad.getVertices();
            for (int i = 0; i + 2 < v.length; i += v.length / 4) {
                // UV is always 0,0, the color is white and the normal points straight up;
                // Minecraft uses each quad's own data.
                consumer.addVertex(pose, Float.intBitsToFloat(v[i]), Float.intBitsToFloat(v[i + 1]),
                        Float.intBitsToFloat(v[i + 2])).setColor(-1).setUv(0, 0).setOverlay(overlay).setLight(light)
                        .setNormal(0, 1, 0);
            }
        }
    }
}
