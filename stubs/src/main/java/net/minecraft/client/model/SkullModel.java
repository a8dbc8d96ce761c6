// Stand-in for Minecraft's SkullModel: a lone head, turned by setupAnim.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;

public class SkullModel extends Model {
    private final ModelPart root;
    protected final ModelPart head;

    public SkullModel(ModelPart root) {
        super(net.minecraft.client.renderer.RenderType::entityTranslucent);
        this.root = root;
        this.head = root.getChild("head");
    }

    public void setupAnim(float mouthAnimation, float yRot, float xRot) {
        head.yRot = yRot * ((float) Math.PI / 180F);
        head.xRot = xRot * ((float) Math.PI / 180F);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        root.render(poseStack, consumer, light, overlay, color);
    }
}
