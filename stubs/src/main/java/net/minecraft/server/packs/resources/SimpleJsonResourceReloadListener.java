// Stand-in for Minecraft's SimpleJsonResourceReloadListener: loads the JSON files of a directory.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Reads <ns>/<directory>/<path>.json into a map keyed <ns>:<path>, then hands it to apply. */
    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> jsons = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            String path = id.getPath().substring(directory.length() + 1, id.getPath().length() - ".json".length());
            try (Reader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                jsons.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path), gson.fromJson(r, JsonElement.class));
            } catch (IOException | RuntimeException e) {
                // A file that can't be read or parsed aborts the whole reload here, where
                // Minecraft's listener logs it and skips that file.
                throw new IllegalStateException("Couldn't parse data file " + id, e);
            }
        });
        apply(jsons, manager, profiler);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler);
}
