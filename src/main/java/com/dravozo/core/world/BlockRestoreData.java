package com.dravozo.core.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Per-dimension ledger of terrain that abilities destroyed/transformed and must come back.
 *
 * Repeated hits on the same position keep the LATER restore time, and a position re-hit
 * keeps the ORIGINAL block as the thing to return. A block never pops back over living
 * entities (collision check) and never overwrites terrain that changed meanwhile
 * (only replaceable positions, or positions still holding the expected block, are restored).
 */
@EventBusSubscriber(modid = "dravozo")
public final class BlockRestoreData extends SavedData {
    public static final String NAME = "dravozo_block_restore";

    /**
     * One entry per position. pos is stored immutable, state is the block to put back, and
     * restoreAt is in game ticks.
     */
    private record Entry(BlockPos pos, BlockState state, long restoreAt,
                         /** For transforms: what must still be at pos to restore (null = generic breakage). */
                         @Nullable BlockState expected) {}

    /**
     * Keyed by the packed position, so a position holds at most one entry. The linked map makes
     * restore and save walk entries in insertion order.
     */
    private final Long2ObjectLinkedOpenHashMap<Entry> entries = new Long2ObjectLinkedOpenHashMap<>();

    public static SavedData.Factory<BlockRestoreData> factory() {
        return new SavedData.Factory<>(BlockRestoreData::new, BlockRestoreData::load);
    }

    public static BlockRestoreData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(factory(), NAME);
    }

    /** Move another ledger's entries here; existing entries at the same position win. */
    public void absorb(BlockRestoreData other) {
        // Absorbing itself would clear its own entries after the loop, so this guard is required,
        // not just a shortcut.
        if (other == this || other.entries.isEmpty()) return;
        for (Entry e : other.entries.values()) {
            entries.putIfAbsent(e.pos.asLong(), e);
        }
        // The source is emptied and marked dirty so its saved copy no longer holds these entries.
        // Otherwise they would come back on reload and be restored twice.
        other.entries.clear();
        other.setDirty();
        setDirty();
    }

    /** Record a destroyed block to come back at {@code restoreAt} (game time). */
    public void add(BlockPos pos, BlockState state, long restoreAt) {
        put(pos, state, restoreAt, null);
    }

    /**
     * Record a transform: {@code to} is now at {@code pos}, and only if the position still
     * shows {@code to}'s block at restore time does {@code back} (the original) return.
     * Re-transform keeps the first recorded block and the later expiry.
     */
    public void addTransform(BlockPos pos, BlockState back, BlockState to, long restoreAt) {
        put(pos, back, restoreAt, to);
    }

    private void put(BlockPos pos, BlockState state, long restoreAt, @Nullable BlockState expected) {
        long key = pos.asLong();
        Entry prior = entries.get(key);
        if (prior != null) {
            // A re-hit keeps the first pos and original state and takes the later time: a prior
            // 200 plus a new 150 gives 200. The expected block always comes from the newest call.
            entries.put(key, new Entry(prior.pos, prior.state,
                    Math.max(prior.restoreAt, restoreAt), expected));
        } else {
            // Copied because callers may pass a mutable position they keep moving.
            entries.put(key, new Entry(pos.immutable(), state, restoreAt, expected));
        }
        setDirty();
    }

    /**
     * Change the world AND fix the ledger in one step: only acts while the live block still
     * matches {@code current}. An entry for the position is dropped when {@code back} is its
     * original block, otherwise it is retargeted to expect {@code back}.
     */
    public boolean settle(ServerLevel level, BlockPos pos, Block current,
                          BlockState back, int flags) {
        // Compares the Block, not the full state, so property changes such as fire age still
        // match.
        if (!level.getBlockState(pos).is(current)) return false;
        level.setBlock(pos, back, flags);
        long key = pos.asLong();
        Entry prior = entries.get(key);
        if (prior != null) {
            // Going back to the original leaves nothing to restore.
            if (prior.state.equals(back)) {
                entries.remove(key);
            } else {
                // The entry now waits for back to still be there, keeping the original block and
                // time.
                entries.put(key, new Entry(prior.pos, prior.state, prior.restoreAt, back));
            }
            setDirty();
        }
        return true;
    }

    public int size() {
        return entries.size();
    }

    /** The block that will return at {@code pos} (null when nothing does). */
    @Nullable
    public BlockState pending(BlockPos pos) {
        Entry e = entries.get(pos.asLong());
        return e == null ? null : e.state;
    }

    /** Restore everything queued inside the box, regardless of its restore time. */
    public int restoreInside(ServerLevel level, AABB box) {
        // Long.MAX_VALUE makes every entry count as due.
        return restore(level, Long.MAX_VALUE, box);
    }

    private int restore(ServerLevel level, long now, @Nullable AABB in) {
        if (entries.isEmpty()) return 0;
        int restored = 0;
        int sounded = 0;
        boolean dirty = false;
        var it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.restoreAt > now) continue;
            // The entry is kept and retried on a later pass.
            if (!level.isLoaded(e.pos)) continue; // chunk unloaded — retry later
            if (in != null && !in.contains(Vec3.atCenterOf(e.pos))) continue;
            BlockState current = level.getBlockState(e.pos);
            // A transform needs the expected block still in place. Breakage needs a replaceable
            // position, such as air.
            boolean free = e.expected != null
                    ? current.is(e.expected.getBlock())
                    : current.canBeReplaced();
            if (!free) {
                it.remove(); // reality moved on — drop the entry rather than retry forever
                dirty = true;
                continue;
            }
            // Only blocks with a collision shape wait for living entities. Shapeless blocks return
            // even where someone stands.
            if (!e.state.getCollisionShape(level, e.pos).isEmpty()
                    && !level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(e.pos)).isEmpty()) {
                continue; // someone is standing there — the block waits
            }
            level.setBlock(e.pos, e.state, Block.UPDATE_ALL);
            // sounded counts every restored block, including air, so at most the first three
            // restores in a pass can play a sound.
            if (sounded++ < 3 && !e.state.isAir()) { // place sound for the first few only
                level.playSound(null, e.pos, e.state.getSoundType(level, e.pos, null).getPlaceSound(),
                        SoundSource.BLOCKS, 0.4F, 0.8F);
            }
            // Removed through the iterator so the map is not changed under the loop.
            it.remove();
            restored++;
            dirty = true;
        }
        if (dirty) setDirty();
        return restored;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs every 5 ticks in each server level, so restores can land up to 4 ticks after
        // restoreAt.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 5 == 0) {
            get(level).restore(level, level.getGameTime(), null);
        }
    }

    private static BlockRestoreData load(CompoundTag tag, HolderLookup.Provider registries) {
        BlockRestoreData data = new BlockRestoreData();
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        HolderLookup.RegistryLookup<Block> blocks =
                registries.lookupOrThrow(Registries.BLOCK);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag et = list.getCompound(i);
            BlockPos pos = BlockPos.of(et.getLong("pos"));
            // A missing "expect" key loads as null, which means generic breakage, matching how
            // save omits it.
            BlockState expected = et.contains("expect", Tag.TAG_COMPOUND)
                    ? NbtUtils.readBlockState(blocks, et.getCompound("expect")) : null;
            data.entries.put(pos.asLong(), new Entry(pos,
                    NbtUtils.readBlockState(blocks, et.getCompound("state")),
                    et.getLong("at"), expected));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag et = new CompoundTag();
            et.putLong("pos", e.pos.asLong());
            et.put("state", NbtUtils.writeBlockState(e.state));
            et.putLong("at", e.restoreAt);
            if (e.expected != null) et.put("expect", NbtUtils.writeBlockState(e.expected));
            list.add(et);
        }
        tag.put("entries", list);
        return tag;
    }
}
