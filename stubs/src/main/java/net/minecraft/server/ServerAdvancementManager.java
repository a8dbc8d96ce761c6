// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from data/<ns>/advancement/**.json, and each player's progress on them.
package net.minecraft.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final Map<UUID, PlayerAdvancements> players = new HashMap<>();

    public void load() {
        advancements.clear();
        DataFiles.scan("advancement").forEach((id, json) -> {
            try {
                advancements.put(id, new AdvancementHolder(id, Advancement.fromJson(json.getAsJsonObject())));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't load advancement {}", id, e);
            }
        });
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Kept by UUID, so progress outlives respawns. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        // Minecraft keeps this per-UUID map in PlayerList. Here the manager holds it, and a
        // player's progress starts empty instead of being read from a save file.
        PlayerAdvancements advancements = players.computeIfAbsent(player.getUUID(), u -> new PlayerAdvancements(this));
        advancements.setPlayer(player);
        return advancements;
    }
}
