/*
 * Keeps one record per fruit id saying whether the fruit is free, held as an item with an instance
 * UUID, or eaten by an owner whose UUID and name are kept. get() loads or creates the single copy
 * through the overworld's data storage. create marks that copy fresh and load does not. Getters
 * only read, so an unknown fruit reads as FREE with empty values. Every change goes through set,
 * which marks the data dirty so that save writes the "fruits" compound that load reads back.
 */
package com.dravozo.core.rules;

import com.dravozo.core.fruit.DevilFruit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Where every fruit is, world-wide: free in the world, sitting as an item, or eaten by somebody.
 * Stored on the overworld's data storage.
 */
public final class WorldFruitData extends SavedData {
    /**
     * Storage key: get looks the record up by this name, so renaming it makes get build fresh,
     * empty data for worlds saved under the old name.
     */
    public static final String NAME = "dravozo_world_fruits";

    public enum State { FREE, ITEM, EATEN }

    /**
     * The defaults match what the getters report for a fruit never stored: FREE, no instance, no
     * owner and an empty name.
     */
    private static final class Entry {
        State state = State.FREE;
        @Nullable UUID instance;
        @Nullable UUID owner;
        String ownerName = "";
    }

    private final Map<ResourceLocation, Entry> fruits = new LinkedHashMap<>();
    /**
     * Set only by create and never saved, so it is true only for a copy built because no saved
     * record existed.
     */
    private boolean fresh;

    public static WorldFruitData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(WorldFruitData::create, WorldFruitData::load), NAME);
    }

    private static WorldFruitData create() {
        WorldFruitData data = new WorldFruitData();
        data.fresh = true;
        return data;
    }

    /** True if this data was newly created rather than loaded from the save. */
    public boolean isFresh() {
        return fresh;
    }

    /**
     * This lookup inserts and is used by set and load; the getters use fruits.get, so reading an
     * unknown fruit never adds an entry that save would then write.
     */
    private Entry entry(ResourceLocation fruit) {
        return fruits.computeIfAbsent(fruit, k -> new Entry());
    }

    public State state(DevilFruit fruit) {
        return state(fruit.id());
    }

    public State state(ResourceLocation fruit) {
        Entry e = fruits.get(fruit);
        return e == null ? State.FREE : e.state;
    }

    public Optional<UUID> instance(DevilFruit fruit) {
        Entry e = fruits.get(fruit.id());
        return Optional.ofNullable(e == null ? null : e.instance);
    }

    public Optional<UUID> owner(DevilFruit fruit) {
        Entry e = fruits.get(fruit.id());
        return Optional.ofNullable(e == null ? null : e.owner);
    }

    public String ownerName(DevilFruit fruit) {
        Entry e = fruits.get(fruit.id());
        return e == null ? "" : e.ownerName;
    }

    // ---- transitions ----

    public void setItem(DevilFruit fruit, UUID instance) {
        set(fruit.id(), State.ITEM, instance, null, "");
    }

    public void setEaten(DevilFruit fruit, UUID owner, String name) {
        set(fruit.id(), State.EATEN, null, owner, name);
    }

    public void setFree(DevilFruit fruit) {
        set(fruit.id(), State.FREE, null, null, "");
    }

    /**
     * Replaces all four fields at once, which is why setItem passes a null owner and setEaten a
     * null instance; setDirty is what makes the storage call save.
     */
    public void set(ResourceLocation fruit, State state, @Nullable UUID instance, @Nullable UUID owner, String ownerName) {
        Entry e = entry(fruit);
        e.state = state;
        e.instance = instance;
        e.owner = owner;
        e.ownerName = ownerName;
        setDirty();
    }

    // ---- persistence ----

    private static WorldFruitData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldFruitData data = new WorldFruitData();
        CompoundTag list = tag.getCompound("fruits");
        for (String key : list.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue;
            }
            CompoundTag t = list.getCompound(key);
            Entry e = data.entry(id);
            try {
                // A missing state key reads as an empty string; that or an unknown name makes
                // valueOf throw, so such an entry loads as FREE.
                e.state = State.valueOf(t.getString("state"));
            } catch (IllegalArgumentException ignored) {
                e.state = State.FREE;
            }
            // save leaves out null UUIDs, so an absent key restores null.
            e.instance = t.hasUUID("instance") ? t.getUUID("instance") : null;
            e.owner = t.hasUUID("owner") ? t.getUUID("owner") : null;
            e.ownerName = t.getString("owner_name");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        fruits.forEach((id, e) -> {
            CompoundTag t = new CompoundTag();
            t.putString("state", e.state.name());
            if (e.instance != null) t.putUUID("instance", e.instance);
            if (e.owner != null) t.putUUID("owner", e.owner);
            t.putString("owner_name", e.ownerName);
            list.put(id.toString(), t);
        });
        tag.put("fruits", list);
        return tag;
    }
}
