// Stand-in for NeoForge's ModelFile: a reference to a model by location, checked against existing files or not.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ModelFile {
    protected final ResourceLocation location;

    protected ModelFile(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Throws when the model is expected to exist but does not. */
    public void assertExistence() {
        if (!exists()) throw new IllegalStateException("Model " + location + " does not exist");
    }

    protected abstract boolean exists();

    public static class UncheckedModelFile extends ModelFile {
        public UncheckedModelFile(ResourceLocation location) {
            super(location);
        }

        @Override
        protected boolean exists() {
            return true;
        }
    }

    public static class ExistingModelFile extends ModelFile {
        private final ExistingFileHelper existingHelper;

        public ExistingModelFile(ResourceLocation location, ExistingFileHelper existingHelper) {
            super(location);
            this.existingHelper = existingHelper;
        }

        @Override
        protected boolean exists() {
            return location.getPath().contains(".") || existingHelper.exists(location, "assets", ".json", "models");
        }
    }
}
