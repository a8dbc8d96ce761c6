package com.dravozo.client.seastone;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The seastone armour layers, one per piece, each baked into a HumanoidModel. Every layer has all
 * seven humanoid parts at the humanoid pivots, but only the parts its piece covers carry boxes,
 * laid out on a 64×32 texture like vanilla armour. Outer pieces stand 1 pixel off the body, the
 * leggings 0.5 so the chestplate covers their waist.
 */
public final class SeastoneArmorGeometry {

    private static final CubeDeformation OUTER = new CubeDeformation(1.0F);
    private static final CubeDeformation INNER = new CubeDeformation(0.5F);

    public static LayerDefinition helmet() {
        return layer(true, false, false, false, OUTER);
    }

    public static LayerDefinition chest() {
        return layer(false, true, true, false, OUTER);
    }

    public static LayerDefinition legs() {
        return layer(false, true, false, true, INNER);
    }

    public static LayerDefinition boots() {
        return layer(false, false, false, true, OUTER);
    }

    private static LayerDefinition layer(boolean head, boolean body, boolean arms, boolean legs, CubeDeformation d) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", head
                ? CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8, d)
                : CubeListBuilder.create(), PartPose.ZERO);
        // The hat layer stays empty: the helmet's one box is enough.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", body
                ? CubeListBuilder.create().texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8, 12, 4, d)
                : CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", arms
                ? CubeListBuilder.create().texOffs(40, 16).addBox(-3.0F, -2.0F, -2.0F, 4, 12, 4, d)
                : CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", arms
                ? CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1.0F, -2.0F, -2.0F, 4, 12, 4, d)
                : CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("right_leg", legs
                ? CubeListBuilder.create().texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, d)
                : CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", legs
                ? CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2.0F, 0.0F, -2.0F, 4, 12, 4, d)
                : CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    private SeastoneArmorGeometry() {}
}
