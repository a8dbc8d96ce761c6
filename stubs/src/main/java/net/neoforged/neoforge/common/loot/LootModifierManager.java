// Stand-in for NeoForge's LootModifierManager: the global loot modifiers listed in data/neoforge/loot_modifiers/global_loot_modifiers.json.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;

public final class LootModifierManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    /** Read from the classpath on first use, once the modifier codecs are registered. */
    public static synchronized List<IGlobalLootModifier> getAllLootMods() {
        // Unlike NeoForge, which rebuilds the modifier list from the data packs on each reload
        // through a reload listener, this stub reads the classpath on first call and keeps that
        // list for good.
        if (modifiers == null) modifiers = load();
        return modifiers;
    }

    private static List<IGlobalLootModifier> load() {
        ClassLoader loader = LootModifierManager.class.getClassLoader();
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json"))) {
                JsonObject list = read(url).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) ids.clear();
                for (JsonElement e : list.getAsJsonArray("entries")) ids.add(ResourceLocation.parse(e.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't read the global loot modifier list", e);
        }
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : ids) {
            URL url = loader.getResource("data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
            try {
                if (url == null) throw new IOException("no such file");
                out.add(IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, read(url)).getOrThrow());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't load loot modifier {}: {}", id, e.getMessage());
            }
        }
        return List.copyOf(out);
    }

    private static JsonElement read(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }
}
