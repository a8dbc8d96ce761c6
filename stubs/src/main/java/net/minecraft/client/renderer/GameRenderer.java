// Stand-in for Minecraft's GameRenderer: owns the main camera; each frame sets it up and draws the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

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
        return positionColorShader;
    }

    public void checkEntityPostEffect(Entity entity) {
    }

    public void render(DeltaTracker delta, boolean renderLevel) {
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Entity focus = minecraft.getCameraEntity();
        if (!renderLevel || focus == null || minecraft.level == null) return;
        CameraType type = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, focus, !type.isFirstPerson(), type.isMirrored(), partialTick);
        minecraft.getEntityRenderDispatcher().prepare(mainCamera, minecraft.crosshairPickEntity);
        minecraft.levelRenderer.renderLevel(delta, mainCamera);
        if (minecraft.player != null && type.isFirstPerson() && !minecraft.options.hideGui) {
            minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partialTick,
                    new PoseStack(), minecraft.renderBuffers().bufferSource(), minecraft.player, LightTexture.FULL_BRIGHT);
        }
    }
}
