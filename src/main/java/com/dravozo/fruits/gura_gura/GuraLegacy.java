/*
 * Keeps saves from the old "gura_gura" namespace working. register aliases old item,
 * data-component and attachment ids to their dravozo names, marks this fruit as LegacyData's
 * single owner, and adds a server-start listener. On each server start, onServerStarted copies the
 * old overworld fruit state into WorldFruitData and moves old pending terrain restores from every
 * level into the current restore data.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.DravoZo;
import com.dravozo.core.data.LegacyData;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.world.BlockRestoreData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * 1.x compatibility: old resource names resolve, and a 1.x save imports its fruit state
 * plus pending terrain restores.
 */
final class GuraLegacy {

    /**
     * old("bisento") yields gura_gura:bisento, which is aliased to dravozo:bisento.
     */
    private static final String OLD = "gura_gura";

    static void register() {
        com.dravozo.registry.DFItems.ITEMS.addAlias(old("gura_gura_no_mi"), DravoZo.id("gura_gura_no_mi"));
        com.dravozo.registry.DFItems.ITEMS.addAlias(old("bisento"), DravoZo.id("bisento"));
        com.dravozo.registry.DFItems.ITEMS.addAlias(old("ability_icon"), DravoZo.id("ability_icon"));
        com.dravozo.registry.DFDataComponents.COMPONENTS.addAlias(old("fruit_instance"), DravoZo.id("fruit_instance"));
        com.dravozo.registry.DFDataComponents.COMPONENTS.addAlias(old("ability"), DravoZo.id("ability"));
        // The attachment changes more than its namespace: gura_gura:power resolves to
        // dravozo:player_data.
        com.dravozo.registry.DFAttachments.ATTACHMENTS.addAlias(old("power"), DravoZo.id("player_data"));
        LegacyData.setSingleFruitOwner(GuraGura.ID);
        NeoForge.EVENT_BUS.addListener(GuraLegacy::onServerStarted);
    }

    private static ResourceLocation old(String path) {
        return ResourceLocation.fromNamespaceAndPath(OLD, path);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        var server = event.getServer();

        WorldFruitData data = WorldFruitData.get(server);
        // The old state is copied only into a fresh record, so a world-fruit record that already
        // holds data is left as it is.
        if (data.isFresh()) {
            SavedData.Factory<OldFruitState> factory = new SavedData.Factory<>(OldFruitState::new, OldFruitState::load);
            // DimensionDataStorage.get returns null when no saved file with this name exists, and
            // then nothing is imported.
            OldFruitState old = server.overworld().getDataStorage().get(factory, "gura_gura_fruit");
            if (old != null) {
                data.set(GuraGura.ID, old.state, old.instance, old.owner, old.ownerName);
                DravoZo.LOGGER.info("Imported the Gura Gura no Mi world state ({}) from a 1.x save", old.state);
            }
        }

        // Restores are saved per dimension, so each level is checked. Empty old stores are
        // skipped, and the count is read before absorb so the log reports how many were taken in.
        for (ServerLevel level : server.getAllLevels()) {
            BlockRestoreData oldRestore = level.getDataStorage().get(BlockRestoreData.factory(), "gura_gura_restore");
            if (oldRestore != null && oldRestore.size() > 0) {
                int count = oldRestore.size();
                BlockRestoreData.get(level).absorb(oldRestore);
                DravoZo.LOGGER.info("Imported {} pending terrain restores in {} from a 1.x save",
                    count, level.dimension().location());
            }
        }
    }

    /** The 1.x fruit-global state, readable so old saves can be imported. */
    private static final class OldFruitState extends SavedData {
        /**
         * These defaults apply when the factory builds an instance without a saved tag.
         */
        WorldFruitData.State state = WorldFruitData.State.FREE;
        @Nullable UUID instance;
        @Nullable UUID owner;
        String ownerName = "";

        static OldFruitState load(CompoundTag tag, HolderLookup.Provider registries) {
            OldFruitState result = new OldFruitState();
            try {
                // A missing or unrecognised state name makes valueOf throw, and the state then
                // falls back to FREE.
                result.state = WorldFruitData.State.valueOf(tag.getString("state"));
            } catch (IllegalArgumentException invalid) {
                result.state = WorldFruitData.State.FREE;
            }
            result.instance = tag.hasUUID("instance") ? tag.getUUID("instance") : null;
            result.owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            result.ownerName = tag.getString("owner_name");
            return result;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            return tag;
        }
    }

    private GuraLegacy() {}
}
