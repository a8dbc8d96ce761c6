// Stand-in for Minecraft's LevelRenderer: light lookups, line boxes and the entities in view, each through its renderer; blocks are not drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;

public class LevelRenderer {
    private final Minecraft minecraft;
    private boolean dirty = true;
    private final List<String> renderedEntities = new ArrayList<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The level render pass: RenderLevelStageEvent at each stage, and after the entities' stage each entity in the camera's view (not the camera's own in first person) through its renderer. */
    public void renderLevel(DeltaTracker delta, Camera camera) {
        renderedEntities.clear();
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Window window = minecraft.getWindow();
        // Field of view and far plane are fixed here; Minecraft takes them from the FOV setting
        // and the render distance.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) window.getWidth() / window.getHeight(), 0.05F, 512.0F);
        Frustum frustum = new Frustum(new Matrix4f(view).translate((float) -cam.x, (float) -cam.y, (float) -cam.z), projection);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, frustum, cam, partialTick, buffers);
            // Each event here gets a fresh, empty PoseStack rather than the pose the level was
            // drawn with.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), view, projection, delta, camera));
        }
    }

    private void renderEntities(Camera camera, Frustum frustum, Vec3 cam, float partialTick, MultiBufferSource.BufferSource buffers) {
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity.isRemoved() || entity == camera.getEntity() && !camera.isDetached()) continue;
            EntityRenderer<? super Entity> renderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer == null || !renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            Vec3 at = entity.getPosition(partialTick);
            PoseStack pose = new PoseStack();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            Set<RenderType> used = new LinkedHashSet<>();
            MultiBufferSource recorded = type -> {
                used.add(type);
                return buffers.getBuffer(type);
            };
            renderer.render(entity, entity.getViewYRot(partialTick), partialTick, pose, recorded, getLightColor(minecraft.level, entity.blockPosition()));
            renderedEntities.add(EntityType.getKey(entity.getType()) + " by " + renderer.getClass().getSimpleName()
                    + (used.isEmpty() ? ", nothing drawn" : " into " + used.stream().map(RenderType::toString).collect(Collectors.joining(", "))));
        }
    }

    /** What the last frame drew: each entity's type, its renderer and the render types it drew into. */
    public List<String> renderedEntities() {
        return renderedEntities;
    }

    /**
     * Break progress is dropped, so no cracks show; Minecraft stores it to draw the crumbling
     * overlay.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public boolean needsUpdate() {
        return dirty;
    }

    /**
     * Always null here; Minecraft returns a separate particles target when Fabulous graphics are
     * on.
     */
    public RenderTarget getParticlesTarget() {
        return null;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Only the two light layers are read here; Minecraft also lifts block light to the block's
        // own light emission and makes emissive blocks full bright.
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
