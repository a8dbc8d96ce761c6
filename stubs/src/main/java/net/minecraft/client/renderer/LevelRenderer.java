// Stand-in for Minecraft's LevelRenderer: light lookups and line boxes; the world itself is not drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class LevelRenderer {
    private boolean dirty = true;

    public LevelRenderer(Minecraft minecraft) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public boolean needsUpdate() {
        return dirty;
    }

    public RenderTarget getParticlesTarget() {
        return null;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float r, float g,
                                     float b, float a) {
        Matrix4f m = poseStack.last().pose();
        float[] xs = {(float) box.minX, (float) box.maxX};
        float[] ys = {(float) box.minY, (float) box.maxY};
        float[] zs = {(float) box.minZ, (float) box.maxZ};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(m, consumer, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], r, g, b, a, 1, 0, 0);
                line(m, consumer, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], r, g, b, a, 0, 1, 0);
                line(m, consumer, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], r, g, b, a, 0, 0, 1);
            }
        }
    }

    private static void line(Matrix4f m, VertexConsumer c, float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, float a, float nx, float ny, float nz) {
        c.addVertex(m, x0, y0, z0).setColor(r, g, b, a).setNormal(nx, ny, nz);
        c.addVertex(m, x1, y1, z1).setColor(r, g, b, a).setNormal(nx, ny, nz);
    }
}
