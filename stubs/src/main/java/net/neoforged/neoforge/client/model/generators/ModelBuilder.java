// Stand-in for NeoForge's ModelBuilder: builds one model JSON (parent, textures, gui light, custom loader).
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class ModelBuilder<T extends ModelBuilder<T>> extends ModelFile {
    protected final ExistingFileHelper existingFileHelper;
    @Nullable
    protected ModelFile parent;
    protected final Map<String, String> textures = new LinkedHashMap<>();
    @Nullable
    protected BlockModel.GuiLight guiLight;
    @Nullable
    protected CustomLoaderBuilder<T> customLoader;

    protected ModelBuilder(ResourceLocation outputLocation, ExistingFileHelper existingFileHelper) {
        super(outputLocation);
        this.existingFileHelper = existingFileHelper;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    @Override
    protected boolean exists() {
        return true;
    }

    public T parent(ModelFile parent) {
        parent.assertExistence();
        this.parent = parent;
        return self();
    }

    /**
     * The string is stored as given; for a value that is not a #reference, NeoForge's builder also
     * checks that the texture exists and throws if not.
     */
    public T texture(String key, String texture) {
        textures.put(key, texture);
        return self();
    }

    public T texture(String key, ResourceLocation texture) {
        return texture(key, texture.toString());
    }

    public T guiLight(BlockModel.GuiLight light) {
        this.guiLight = light;
        return self();
    }

    public <L extends CustomLoaderBuilder<T>> L customLoader(BiFunction<T, ExistingFileHelper, L> factory) {
        L loader = factory.apply(self(), existingFileHelper);
        this.customLoader = loader;
        return loader;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        if (parent != null) root.addProperty("parent", parent.getLocation().toString());
        if (guiLight != null) root.addProperty("gui_light", guiLight == BlockModel.GuiLight.FRONT ? "front" : "side");
        if (!textures.isEmpty()) {
            JsonObject tex = new JsonObject();
            textures.forEach(tex::addProperty);
            root.add("textures", tex);
        }
        if (customLoader != null) customLoader.toJson(root);
        return root;
    }
}
