// Stand-in for Minecraft's ModelPart: a posed tree of boxes that writes its quads into a vertex consumer.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = yScale = zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }

    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final float u;
        private final float v;
        private final float dx;
        private final float dy;
        private final float dz;
        private final float texW;
        private final float texH;
        private final boolean mirror;

        public Cube(float u, float v, float x, float y, float z, float dx, float dy, float dz, float growX,
                    float growY, float growZ, boolean mirror, float texW, float texH) {
            this.minX = x - growX;
            this.minY = y - growY;
            this.minZ = z - growZ;
            this.maxX = x + dx + growX;
            this.maxY = y + dy + growY;
            this.maxZ = z + dz + growZ;
            this.u = u;
            this.v = v;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.texW = texW;
            this.texH = texH;
            this.mirror = mirror;
        }

        /**
         * Recomputes every face's corners and texture coordinates on each call; the game's cube
         * builds its quads once when constructed and only transforms them here.
         */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float x0 = minX / 16, y0 = minY / 16, z0 = minZ / 16, x1 = maxX / 16, y1 = maxY / 16, z1 = maxZ / 16;
            float l = mirror ? x1 : x0;
            float r = mirror ? x0 : x1;
            face(pose, consumer, light, overlay, color, 0, 1, 0, u + dz, v, dx, dz,
                    r, y1, z0, l, y1, z0, l, y1, z1, r, y1, z1);
            face(pose, consumer, light, overlay, color, 0, -1, 0, u + dz + dx, v, dx, dz,
                    r, y0, z1, l, y0, z1, l, y0, z0, r, y0, z0);
            face(pose, consumer, light, overlay, color, 0, 0, -1, u + dz, v + dz, dx, dy,
                    l, y0, z0, r, y0, z0, r, y1, z0, l, y1, z0);
            face(pose, consumer, light, overlay, color, 0, 0, 1, u + dz + dx + dz, v + dz, dx, dy,
                    r, y0, z1, l, y0, z1, l, y1, z1, r, y1, z1);
            face(pose, consumer, light, overlay, color, -1, 0, 0, u, v + dz, dz, dy,
                    l, y0, z1, l, y0, z0, l, y1, z0, l, y1, z1);
            face(pose, consumer, light, overlay, color, 1, 0, 0, u + dz + dx, v + dz, dz, dy,
                    r, y0, z0, r, y0, z1, r, y1, z1, r, y1, z0);
        }

        private void face(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color,
                          float nx, float ny, float nz, float fu, float fv, float fw, float fh, float... p) {
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            Vector3f n = nm.transform(new Vector3f(mirror ? -nx : nx, ny, nz));
            float[][] uv = {{fu + fw, fv + fh}, {fu, fv + fh}, {fu, fv}, {fu + fw, fv}};
            for (int i = 0; i < 4; i++) {
                Vector3f pos = m.transformPosition(new Vector3f(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]));
                consumer.addVertex(pos.x, pos.y, pos.z, color, uv[i][0] / texW, uv[i][1] / texH, overlay, light,
                        n.x, n.y, n.z);
            }
        }
    }
}
