// Stand-in for Minecraft's GameRenderer: owns the main camera and picks what is under the crosshair; each frame sets the camera up, draws the level and the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionColorShader() {
        // Always null, as nothing sets the field; Minecraft's returns the loaded shader.
        return positionColorShader;
    }

    /**
     * Does nothing; Minecraft's applies a post effect when spectating a creeper, spider or
     * enderman.
     */
    public void checkEntityPostEffect(Entity entity) {
    }

    /** Sets the block or entity under the crosshair within the player's reach: Minecraft.hitResult and crosshairPickEntity. */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) return;
        double blockRange = minecraft.player.blockInteractionRange();
        double entityRange = minecraft.player.entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        Vec3 eye = camera.getEyePosition(partialTick);
        HitResult block = camera.pick(range, partialTick, false);
        double nearest = block.getType() == HitResult.Type.MISS ? range * range : block.getLocation().distanceToSqr(eye);
        Vec3 view = camera.getViewVector(1.0F).scale(range);
        AABB box = camera.getBoundingBox().expandTowards(view).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(view), box, e -> !e.isSpectator() && e.isPickable(), nearest);
        HitResult hit = entity != null ? entity : block;
        double distance = hit.getLocation().distanceToSqr(eye);
        if (entity != null && distance > entityRange * entityRange || entity == null && distance > blockRange * blockRange) {
            Vec3 at = hit.getLocation();
            hit = BlockHitResult.miss(at, Direction.getNearest(eye.x - at.x, eye.y - at.y, eye.z - at.z), BlockPos.containing(at));
        }
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult e ? e.getEntity() : null;
    }

    /**
     * Draws only the level and first-person hands; Minecraft's also draws the HUD and any open
     * screen.
     */
    public void render(DeltaTracker delta, boolean renderLevel) {
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Entity focus = minecraft.getCameraEntity();
        if (!renderLevel || focus == null || minecraft.level == null) return;
        CameraType type = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, focus, !type.isFirstPerson(), type.isMirrored(), partialTick);
        minecraft.getEntityRenderDispatcher().prepare(mainCamera, minecraft.crosshairPickEntity);
        minecraft.levelRenderer.renderLevel(delta, mainCamera);
        if (minecraft.player != null && type.isFirstPerson() && !minecraft.options.hideGui) {
            // The hands are lit at full brightness, where Minecraft's uses the packed light at the
            // player.
            minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partialTick,
                    new PoseStack(), minecraft.renderBuffers().bufferSource(), minecraft.player, LightTexture.FULL_BRIGHT);
        }
    }
}
