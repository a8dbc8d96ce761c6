/*
 * Two reload listeners load model JSON from the geo directory and animation JSON from
 * geo_animations, and the static lookups read whichever map the last reload installed. Each apply
 * builds a new map and swaps it in only once it is complete, so lookups see either the whole old
 * set or the whole new set. An entry that fails to parse is logged and left out without stopping
 * the rest. Before the first reload both maps are empty, so lookups return null.
 */
package com.dravozo.client.model.geo;

import com.dravozo.DravoZo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reload listeners for Bedrock-format model JSON (assets/&lt;ns&gt;/geo) and animation files
 * (assets/&lt;ns&gt;/geo_animations). Files are discovered recursively; model IDs are the file path without
 * extension.
 */
public final class GeoResources {

    public static final Models MODELS = new Models();
    public static final Animations ANIMATIONS = new Animations();

    public static @Nullable GeoModel model(ResourceLocation id) {
        return MODELS.models.get(id);
    }

    public static @Nullable GeoAnimation animation(ResourceLocation id) {
        return ANIMATIONS.clips.get(id);
    }

    public static final class Models extends SimpleJsonResourceReloadListener {
        private Map<ResourceLocation, GeoModel> models = Map.of();
        /**
         * Goes up by one on every model reload, so a caller that stored the value can tell that
         * the model map has since been replaced.
         */
        private int generation;

        private Models() {
            super(new Gson(), "geo");
        }

        public int generation() {
            return this.generation;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
            final Map<ResourceLocation, GeoModel> loaded = new HashMap<>();
            jsons.forEach((file, json) -> {
                if (!file.getPath().endsWith(".geo")) return;
                // Drops the four-character .geo suffix and keeps the namespace, so the key
                // mymod:mobs/wolf.geo becomes the ID mymod:mobs/wolf.
                final ResourceLocation id = file.withPath(file.getPath().substring(0, file.getPath().length() - 4));
                try {
                    // A root that is not a JSON object makes getAsJsonObject throw, and the catch
                    // below handles it like a parse error.
                    loaded.put(id, GeoParser.parse(id, json.getAsJsonObject()));
                } catch (RuntimeException e) {
                    DravoZo.LOGGER.error("Invalid geo model {}: {}", id, e.toString());
                }
            });
            this.models = loaded;
            this.generation++;
            DravoZo.LOGGER.debug("Loaded {} geo models", loaded.size());
        }
    }

    public static final class Animations extends SimpleJsonResourceReloadListener {
        private Map<ResourceLocation, GeoAnimation> clips = Map.of();

        private Animations() {
            super(new Gson(), "geo_animations");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
            final Map<ResourceLocation, GeoAnimation> loaded = new HashMap<>();
            jsons.forEach((file, json) -> {
                if (!file.getPath().endsWith(".animation")) return;
                // One file can hold several clips. parseFile gets the file path without .animation
                // plus a slash, so a file at mobs/wolf.animation gets the prefix mobs/wolf/. When
                // two clips share an ID, the one put later wins.
                String prefix = file.getPath().substring(0, file.getPath().length() - ".animation".length()) + "/";
                try {
                    for (GeoAnimation clip : GeoAnimation.parseFile(file.getNamespace(), prefix, json.getAsJsonObject())) {
                        loaded.put(clip.id, clip);
                    }
                } catch (RuntimeException e) {
                    DravoZo.LOGGER.error("Invalid geo animation file {}: {}", file, e.toString());
                }
            });
            this.clips = loaded;
            DravoZo.LOGGER.debug("Loaded {} geo animation clips", loaded.size());
        }
    }

    private GeoResources() {}
}
