// Stand-in for NeoForge's SeparateTransformsModelBuilder: a model that uses a different child model per display context.
package net.neoforged.neoforge.client.model.generators.loaders;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.model.generators.CustomLoaderBuilder;
import net.neoforged.neoforge.client.model.generators.ModelBuilder;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class SeparateTransformsModelBuilder<T extends ModelBuilder<T>> extends CustomLoaderBuilder<T> {
    private T base;
    private final Map<String, T> childModels = new LinkedHashMap<>();

    protected SeparateTransformsModelBuilder(T parent, ExistingFileHelper existingFileHelper) {
        super(ResourceLocation.fromNamespaceAndPath("neoforge", "separate_transforms"), parent, existingFileHelper);
    }

    public static <T extends ModelBuilder<T>> SeparateTransformsModelBuilder<T> begin(T parent, ExistingFileHelper existingFileHelper) {
        return new SeparateTransformsModelBuilder<>(parent, existingFileHelper);
    }

    public SeparateTransformsModelBuilder<T> base(T modelBuilder) {
        this.base = modelBuilder;
        return this;
    }

    public SeparateTransformsModelBuilder<T> perspective(ItemDisplayContext context, T modelBuilder) {
        childModels.put(context.name().toLowerCase(Locale.ROOT), modelBuilder);
        return this;
    }

    @Override
    public JsonObject toJson(JsonObject json) {
        super.toJson(json);
        if (base != null) json.add("base", base.toJson());
        JsonObject perspectives = new JsonObject();
        childModels.forEach((name, model) -> perspectives.add(name, model.toJson()));
        json.add("perspectives", perspectives);
        return json;
    }
}
