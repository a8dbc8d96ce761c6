// Stand-in for Minecraft's PlayerRenderer: draws a player with its skin between RenderPlayerEvent.Pre and Post, and the first-person arms; the model's part visibility is set from the player each time.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim),
                0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        setModelProperties(player);
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poseStack, buffers, light)).isCanceled()) return;
        super.render(player, yaw, partialTick, poseStack, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, poseStack, buffers, light));
    }

    /** A spectator shows only its head; any other player every part. */
    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> playerModel = getModel();
        // Every part shows for a non-spectator; Minecraft hides the parts the player turned off in
        // skin customisation and also sets arm poses.
        playerModel.setAllVisible(!player.isSpectator());
        if (player.isSpectator()) playerModel.head.visible = playerModel.hat.visible = true;
        playerModel.crouching = player.isCrouching();
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(poseStack, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    private void renderHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> playerModel = getModel();
        setModelProperties(player);
        playerModel.attackTime = 0.0F;
        playerModel.crouching = false;
        playerModel.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ResourceLocation skin = getTextureLocation(player);
        arm.xRot = 0.0F;
        // The arm uses a translucent type here; Minecraft draws the arm solid and only the sleeve
        // translucent.
        arm.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
    }
}
