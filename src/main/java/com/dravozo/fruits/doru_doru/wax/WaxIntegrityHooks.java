package com.dravozo.fruits.doru_doru.wax;

import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.WaxIntegrity;
import com.dravozo.fruits.doru_doru.atelier.WaxViews;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Structural integrity for wax out in the world.
 *
 * It re-proves on the events that can change support: a wax block going away, or a non-wax
 * neighbour of a wax block changing. Wax found unsupported is not removed at once; its expiry is
 * set to now and the heat service then wears it down.
 */
public final class WaxIntegrityHooks {
    /** Positions awaiting a check, per dimension. */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> PENDING = new HashMap<>();

    /** The check is a flood-fill, so only a few run per tick. */
    private static final int CHECKS_PER_TICK = 6;

    /** A non-wax neighbour at {@code from} of the wax at {@code pos} changed. */
    static void supportChanged(ServerLevel level, BlockPos pos, BlockPos from) {
        // Wax-to-wax changes are left out here; a wax block going away reaches removed instead.
        if (level.getBlockState(from).getBlock() instanceof WaxBlock) return; // changes between wax pieces are ignored
        // A set, so repeated events for one position collapse into one check.
        PENDING.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet()).add(pos.asLong());
    }

    /** A wax block actually went — queue its face-neighbours for re-proof. */
    static void removed(ServerLevel level, BlockPos pos) {
        LongOpenHashSet set = PENDING.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet());
        // All six neighbours are queued, wax or not; tick drops the non-wax ones.
        for (Direction d : Direction.values()) set.add(pos.relative(d).asLong());
    }

    public static void tick(ServerLevel level) {
        LongOpenHashSet pending = PENDING.get(level.dimension());
        // While a build runs, pending entries are kept rather than dropped, and are checked once
        // it finishes.
        if (pending == null || pending.isEmpty() || BuildEngine.running() > 0) return; // wait while a build is running

        int checks = 0;
        // One flood-fill can cover many pending seeds. Seeds already reached this tick are skipped
        // without using a check.
        LongSet visited = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        long now = level.getGameTime();
        for (LongIterator it = pending.iterator(); it.hasNext() && checks < CHECKS_PER_TICK; ) {
            long seed = it.nextLong();
            // Removed before checking, so each queuing yields at most one check.
            it.remove();
            // Seeds no longer holding wax are dropped and cost no check.
            if (visited.contains(seed) || !(level.getBlockEntity(BlockPos.of(seed)) instanceof WaxBlockEntity)) continue;
            checks++;
            WaxIntegrity.Result result = WaxIntegrity.check(WaxViews.of(level, null, null),
                LongSet.of(seed), WaxAtelierAbility.rules());
            for (var e : result.stress().long2IntEntrySet()) {
                visited.add(e.getLongKey());
                // Unsupported wax that is not already past its expiry starts its collapse now.
                if (e.getIntValue() == WaxIntegrity.Stress.UNSUPPORTED.ordinal()
                    && level.getBlockEntity(BlockPos.of(e.getLongKey())) instanceof WaxBlockEntity wb
                    && (wb.expires() == 0L || wb.expires() > now)) {
                    // The heat service treats it as doomed and wears it down.
                    wb.setExpires(now);
                    // The poke makes the heat service step the block soon instead of waiting for
                    // its next scheduled check.
                    WaxHeatService.poke(level, BlockPos.of(e.getLongKey()));
                }
            }
        }
    }

    public static void clear(ServerLevel level) {
        PENDING.remove(level.dimension());
    }

    private WaxIntegrityHooks() {
    }
}
