// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs, swung by walking and posed by held items.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5F)), PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3, -2, -2, 4, 12, 4, grow), PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1, -2, -2, 4, 12, 4, grow), PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Only the head turn and the walking swing are set, and entity, ageInTicks and crouching go
     * unused, unlike Minecraft, which also poses for crouching, riding, held items, attacks and an
     * idle arm sway.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        rightArm.xRot = swing * 2.0F * limbSwingAmount * 0.5F;
        leftArm.xRot = -swing * 2.0F * limbSwingAmount * 0.5F;
        rightLeg.xRot = swing * 1.4F * limbSwingAmount;
        leftLeg.xRot = -swing * 1.4F * limbSwingAmount;
        hat.copyFrom(head);
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = visible;
        rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    /**
     * Holds one constant here, unlike Minecraft's ArmPose, which has many poses such as empty,
     * item, block and bow-and-arrow.
     */
    public enum ArmPose {
        CROSSBOW_HOLD
    }
}
