/*
 * Loads player animation clips on every resource reload. Each JSON file under player_animations is
 * parsed into a PlayerAnimation keyed by its resource id. The finished map then replaces the old
 * one in a single assignment, so get sees either the whole old set or the whole new set.
 */
package com.dravozo.client.animation;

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
 * Loads {@link PlayerAnimation} JSON files from the {@code player_animations} directory
 * (clip id = {@code <namespace>:<path>}). Files that fail to parse are logged and skipped.
 */
public final class AnimationLoader extends SimpleJsonResourceReloadListener {

    public static final AnimationLoader INSTANCE = new AnimationLoader();

    /**
     * Empty until the first reload, so get returns null for every id before then.
     */
    private Map<ResourceLocation, PlayerAnimation> animations = Map.of();

    private AnimationLoader() {
        super(new Gson(), "player_animations");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, PlayerAnimation> loaded = new HashMap<>();
        jsons.forEach((id, json) -> {
            try {
                loaded.put(id, PlayerAnimation.parse(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                DravoZo.LOGGER.error("Invalid player animation {}: {}", id, e.getMessage());
            }
        });
        // Replacing the map rather than editing it means clips dropped from the packs disappear.
        animations = loaded;
        DravoZo.LOGGER.debug("Loaded {} player animations", loaded.size());
    }

    @Nullable
    public PlayerAnimation get(ResourceLocation id) {
        return animations.get(id);
    }
}
