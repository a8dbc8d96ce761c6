/*
 * Keeps a saved table that gives each player UUID a small integer index and a block count, stored
 * in the overworld's data. Position i in the owners and counts lists belongs to one player, and
 * the index map is the reverse lookup. save writes entries in index order and load appends them
 * back in that order, so indices stay the same after a restart.
 */
package com.dravozo.fruits.doru_doru.wax;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player wax block counts.
 *
 * <p>Each player gets an integer index, and each wax block stores that
 * integer, so the owner's count is looked up from an array.
 */
public final class WaxOwners extends SavedData {
    public static final String NAME = "dravozo_doru_doru_wax";

    /** No owner. */
    public static final int NONE = -1;

    private final List<UUID> owners = new ArrayList<>();
    private final IntArrayList counts = new IntArrayList();
    private final Object2IntOpenHashMap<UUID> index = new Object2IntOpenHashMap<>();

    private WaxOwners() {
        // Makes getInt return NONE for unknown UUIDs, which is how index, find and count detect a
        // player with no entry.
        index.defaultReturnValue(NONE);
    }

    public static WaxOwners get(final MinecraftServer server) {
        // Always uses the overworld's storage, so one table serves every dimension;
        // computeIfAbsent calls load when saved data exists and the constructor otherwise.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(WaxOwners::new, WaxOwners::load, null), NAME);
    }

    /** Returns the player's index, assigning a new one the first time the player is seen. */
    public int index(final UUID owner) {
        int i = this.index.getInt(owner);
        if (i == NONE) {
            // The new index is the current list size, so the fourth player seen gets 3, matching
            // their position in both lists.
            i = this.owners.size();
            this.owners.add(owner);
            this.counts.add(0);
            this.index.put(owner, i);
            this.setDirty();
        }
        return i;
    }

    /** Returns the existing index, or {@link #NONE} without assigning one. */
    public int find(final UUID owner) {
        return this.index.getInt(owner);
    }

    public @Nullable UUID owner(final int i) {
        // Any out-of-range index, NONE included, yields null rather than throwing.
        return i < 0 || i >= this.owners.size() ? null : this.owners.get(i);
    }

    public int count(final UUID owner) {
        final int i = this.index.getInt(owner);
        return i == NONE ? 0 : this.counts.getInt(i);
    }

    /** Adjusts the count, never going below zero. */
    public void add(final int owner, final int delta) {
        if (owner >= 0 && owner < this.counts.size() && delta != 0) {
            // A count of 2 with delta -5 becomes 0; unknown indices and a zero delta change
            // nothing and leave the data clean.
            this.counts.set(owner, Math.max(0, this.counts.getInt(owner) + delta));
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        for (int i = 0; i < this.owners.size(); i++) {
            final CompoundTag e = new CompoundTag();
            e.put("id", NbtUtils.createUUID(this.owners.get(i)));
            e.putInt("count", this.counts.getInt(i));
            list.add(e);
        }
        tag.put("owners", list);
        return tag;
    }

    private static WaxOwners load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final WaxOwners data = new WaxOwners();
        for (final Tag t : tag.getList("owners", Tag.TAG_COMPOUND)) {
            final CompoundTag e = (CompoundTag) t;
            final UUID id = NbtUtils.loadUUID(e.get("id"));
            // The index is taken before the append, so it equals the entry's position in the order
            // save wrote.
            data.index.put(id, data.owners.size());
            data.owners.add(id);
            data.counts.add(e.getInt("count"));
        }
        return data;
    }
}
