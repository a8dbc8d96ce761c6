// Stand-in for NeoForge's ConfiguredModel: a model file with its rotation and uvlock, as one blockstate variant.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonObject;
import java.util.function.Function;

public final class ConfiguredModel {
    public final ModelFile model;
    public final int rotationX;
    public final int rotationY;
    public final boolean uvLock;

    public ConfiguredModel(ModelFile model, int rotationX, int rotationY, boolean uvLock) {
        this.model = model;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.uvLock = uvLock;
    }

    public static Builder<?> builder() {
        return new Builder<>(models -> models);
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("model", model.getLocation().toString());
        if (rotationX != 0) o.addProperty("x", rotationX);
        if (rotationY != 0) o.addProperty("y", rotationY);
        if (uvLock) o.addProperty("uvlock", true);
        return o;
    }

    /**
     * This builder has no setters for rotation or uvlock, so its models always keep 0, 0 and
     * false; NeoForge's builder also offers rotationX, rotationY, uvLock and weight.
     */
    public static final class Builder<T> {
        private final Function<ConfiguredModel[], T> callback;
        private ModelFile model;
        private int rotationX, rotationY;
        private boolean uvLock;

        Builder(Function<ConfiguredModel[], T> callback) {
            this.callback = callback;
        }

        public Builder<T> modelFile(ModelFile model) {
            this.model = model;
            return this;
        }

        public ConfiguredModel[] build() {
            return new ConfiguredModel[] {new ConfiguredModel(model, rotationX, rotationY, uvLock)};
        }

        public T addModel() {
            return callback.apply(build());
        }
    }
}
