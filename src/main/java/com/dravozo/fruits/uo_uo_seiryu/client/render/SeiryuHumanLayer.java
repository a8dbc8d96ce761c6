/*
 * Draws horns, glowing eyes, a belt and two studded arm bands over the player model from a
 * separate mesh built in createLayer. The constructor looks up the child parts by the names
 * createLayer gives them, so the two must stay in step. At render time each part is drawn inside
 * its own push/pop after applying the transform of the matching player model part (head, body,
 * right or left arm), so it follows that part's animation without leaking the transform to the
 * next part.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.render;

import com.dravozo.DravoZo;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuClientConfig;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Human-form overlay: horns, glowing eyes, belt and arm bands drawn over the
 * player model.
 *
 * <ul>
 *   <li>Horns and eyes are skipped while a helmet is worn, the belt while leg
 *       armor is worn.</li>
 *   <li>Only drawn for visible players in the human form, and only when the
 *       overlay is enabled in the client config.</li>
 * </ul>
 */
public class SeiryuHumanLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(UoUoSeiryu.id("human_overlay"), "main");

    /**
     * One texture feeds both the cutout pass and the eyes pass; its layout must match the 64x32
     * size and texture offsets declared in createLayer.
     */
    private static final ResourceLocation TEXTURE =
            DravoZo.id("textures/entity/uo_uo_seiryu/human_overlay.png");

    private final ModelPart horns;
    private final ModelPart eyes;
    private final ModelPart belt;
    private final ModelPart rightBand;
    private final ModelPart leftBand;
    /**
     * True for slim-arm skins; only renderBand reads it, to narrow and shift the bands.
     */
    private final boolean slim;

    public SeiryuHumanLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                            ModelPart root, boolean slim) {
        super(parent);
        // getChild needs a root baked from createLayer's mesh, since it looks up the five names
        // defined there.
        this.horns = root.getChild("horns");
        this.eyes = root.getChild("eyes");
        this.belt = root.getChild("belt");
        this.rightBand = root.getChild("right_band");
        this.leftBand = root.getChild("left_band");
        this.slim = slim;
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Two small horns above the head.
        root.addOrReplaceChild("horns", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.5F, -10.5F, -2.5F, 1, 3, 1, new CubeDeformation(0.1F))
                        .texOffs(0, 0).mirror().addBox( 2.5F, -10.5F, -2.5F, 1, 3, 1, new CubeDeformation(0.1F)),
                PartPose.ZERO);

        // The eye strip is 8 wide, 1 high and flat, placed at z -4.08, just in front of the head's
        // front face at z -4, so it does not sit in the same plane as the face.
        root.addOrReplaceChild("eyes", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4.0F, -4.0F, -4.08F, 8, 1, 0),
                PartPose.ZERO);

        // Belt around the body plus two flaps hanging at the front.
        root.addOrReplaceChild("belt", CubeListBuilder.create()
                        .texOffs(0, 8).addBox(-4.0F, 10.0F, -2.0F, 8, 2, 4, new CubeDeformation(0.45F))
                        .texOffs(24, 8).addBox(-3.0F, 11.5F, -2.6F, 2, 4, 0)
                        .texOffs(24, 8).mirror().addBox( 1.0F, 11.5F, -2.6F, 2, 4, 0),
                PartPose.ZERO);

        // Arm bands, one per arm.
        root.addOrReplaceChild("right_band", band(-3.0F), PartPose.ZERO);
        // Band x offsets differ because each arm's box starts at a different local x: a 4-wide
        // band at -3 spans -3 to 1, at -1 it spans -1 to 3.
        root.addOrReplaceChild("left_band",  band(-1.0F), PartPose.ZERO);

        // These texture dimensions must match the actual PNG or the UVs will sample the wrong
        // region.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** One arm band at local {@code x}, with four small studs around it. */
    private static CubeListBuilder band(float x) {
        // The 0.4 inflation pushes the band ring outside the arm surface; the studs are left
        // uninflated.
        CubeDeformation d = new CubeDeformation(0.4F);
        return CubeListBuilder.create()
                .texOffs(0, 16).addBox(x, 7.0F, -2.0F, 4, 2, 4, d)
                .texOffs(4, 0).addBox(x + 1.5F, 7.5F, -3.2F, 1, 1, 1)
                .texOffs(4, 0).addBox(x + 1.5F, 7.5F, 2.2F, 1, 1, 1)
                .texOffs(4, 0).addBox(x - 1.2F, 7.5F, -0.5F, 1, 1, 1)
                .texOffs(4, 0).addBox(x + 4.2F, 7.5F, -0.5F, 1, 1, 1);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players, other forms and a disabled overlay setting all skip every part, eyes
        // included.
        if (player.isInvisible() || !UoUoSeiryu.isIn(player, "human")
                || !SeiryuClientConfig.HUMAN_OVERLAY.get()) return;

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        VertexConsumer cutout = buffers.getBuffer(
                RenderType.entityCutoutNoCull(TEXTURE));
        int overlay = OverlayTexture.NO_OVERLAY;

        // Head-borne parts are hidden under a helmet.
        boolean headFree = player.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        // headFree is reused later so horns and eyes are hidden together under any helmet.
        if (headFree) {
            poseStack.pushPose();
            model.head.translateAndRotate(poseStack);
            horns.render(poseStack, cutout, packedLight, overlay);
            poseStack.popPose();
        }

        // Belt rides the body; skipped when leg armor is worn.
        if (player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) {
            poseStack.pushPose();
            model.body.translateAndRotate(poseStack);
            belt.render(poseStack, cutout, packedLight, overlay);
            poseStack.popPose();
        }

        // Shifts are opposite in sign so each narrowed band moves the same way relative to its own
        // arm; 0.03125 is half a model pixel (1/32 block).
        renderBand(poseStack, cutout, packedLight, model.rightArm, rightBand, 0.03125F);
        renderBand(poseStack, cutout, packedLight, model.leftArm, leftBand, -0.03125F);

        // Eyes render fullbright so they glow in the dark.
        if (SeiryuClientConfig.HUMAN_EYE_GLOW.get() && headFree) {
            poseStack.pushPose();
            model.head.translateAndRotate(poseStack);
            eyes.render(poseStack, buffers.getBuffer(RenderType.eyes(TEXTURE)),
                    LightTexture.FULL_BRIGHT, overlay);
            poseStack.popPose();
        }
    }

    /** Renders a band on its arm, shifted and narrowed for slim skins. */
    private void renderBand(PoseStack poseStack, VertexConsumer cutout, int packedLight,
                            ModelPart arm, ModelPart band, float slimShift) {
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // The translate comes before the scale, so the half-pixel shift is in unscaled arm units;
        // the 0.8 scale turns the 4-pixel band into 3.2 pixels to fit a slim arm.
        if (slim) {
            poseStack.translate(slimShift, 0.0F, 0.0F);
            poseStack.scale(0.8F, 1.0F, 1.0F);
        }
        band.render(poseStack, cutout, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
