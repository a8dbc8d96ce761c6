// Stand-in for Minecraft's PartDefinition: a model part's boxes, pose and children before baking.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.Box> boxes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.Box> boxes, PartPose pose) {
        this.boxes = boxes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.boxes(), pose);
        // Replacing a child drops the old child's own children here; the game's version moves them
        // onto the new child.
        children.put(name, child);
        return child;
    }

    ModelPart bake(int texW, int texH) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texW, texH)));
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (CubeListBuilder.Box box : boxes) cubes.add(box.bake(texW, texH));
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
