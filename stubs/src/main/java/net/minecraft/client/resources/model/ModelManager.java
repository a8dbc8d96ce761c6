// Stand-in for Minecraft's ModelManager: baked models by id; with no model files, each id gets an empty model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public void register(ModelResourceLocation id, BakedModel model) {
        models.put(id, model);
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return models.computeIfAbsent(id, i -> new SimpleBakedModel(List.of(), false, Minecraft.getInstance()
                .getTextureManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(missing())));
    }

    private static ResourceLocation missing() {
        return ResourceLocation.withDefaultNamespace("missingno");
    }
}
