// Stand-in for Minecraft's CubeListBuilder: collects the boxes of one model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    record Box(int u, int v, float x, float y, float z, float dx, float dy, float dz, CubeDeformation grow,
               boolean mirror) {
        ModelPart.Cube bake(int texW, int texH) {
            return new ModelPart.Cube(u, v, x, y, z, dx, dy, dz, grow.growX, grow.growY, grow.growZ, mirror, texW, texH);
        }
    }

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float dx, float dy, float dz) {
        return addBox(x, y, z, dx, dy, dz, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float dx, float dy, float dz, CubeDeformation grow) {
        boxes.add(new Box(u, v, x, y, z, dx, dy, dz, grow, mirror));
        return this;
    }

    /**
     * Returns the live list, so later addBox calls appear in it; Minecraft's getCubes returns an
     * immutable copy.
     */
    List<Box> boxes() {
        return boxes;
    }
}
