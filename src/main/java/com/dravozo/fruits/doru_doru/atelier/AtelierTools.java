/*
 * Runs the server side of sculpt requests. handle checks each request, has WaxGen turn it into a
 * per-block set of sub-voxel masks, and then either hands that set to BuildEngine or applies
 * smoothing or dyeing right here. Smooth and dye record before and after masks and colours, keyed
 * by packed block position, as one UndoHistory change per player UUID. undo and redo pop those
 * changes and replay them through apply, which writes only where the world still shows the
 * expected state. capture reads a box of the world into one of three cast slots, and sendStroke
 * broadcasts the stroke's trail.
 */
package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.DoruTriggers;
import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;
import com.dravozo.registry.DFAttachments;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Atelier's tools: brush strokes, dissolve, cast capture and
 * placement, smoothing, dyeing, undo and redo.
 */
public final class AtelierTools {

    // ========================================================================
    //  Brush dispatch
    // ========================================================================

    static void handle(ServerPlayer player, SculptRequest r) {
        ServerLevel level = player.serverLevel();

        // A cast request with its fourth parameter set captures instead of placing.
        if (r.tool() == SculptRequest.Tool.CAST && r.param(3) >= 0.5f) {
            capture(player, r);
            return;
        }

        // Capture is handled above this check, so a cast can be saved while a build is still
        // running.
        if (BuildEngine.busy(player)) {
            BuildEngine.refuse(player, "busy");
            return;
        }
        // Every point of the stroke must lie within the ability's reach plus a margin.
        double reach = WaxAtelierAbility.reach(
                DFAttachments.data(player).mastery()) + 1.5;
        // Distance is measured from the eye, not the feet; for example, a mastery reach of 8
        // allows points up to 9.5 blocks away.
        for (Vec3 p : r.points()) {
            if (p.distanceTo(player.getEyePosition()) > reach) {
                BuildEngine.refuse(player, "too_far");
                return;
            }
        }

        // The generator context gets the player's cast slots. A null result is refused as no_cast
        // for a cast and as too_big for every other tool.
        var result = WaxGen.generate(r, WaxGen.context(level, CastSlots.of(player)));
        if (result == null) {
            BuildEngine.refuse(player, r.tool() == SculptRequest.Tool.CAST
                    ? "no_cast" : "too_big");
            return;
        }
        // Cast, fill, carve and dissolve are queued through BuildEngine.submit, while smooth and
        // dye write to the world at once. A cast passes along its generated colours, and the carve
        // brush and dissolve share the same carve spec.
        switch (r.tool()) {
            case CAST -> BuildEngine.submit(player, r, result.set(),
                    BuildEngine.Spec.atelier().colors(result.colors()));
            // Brush kinds: 0 fills, 1 carves, 2 smooths, anything else dyes.
            case BRUSH -> {
                switch (r.kind()) {
                    case 0 -> BuildEngine.submit(player, r, result.set(),
                            BuildEngine.Spec.atelier());
                    case 1 -> BuildEngine.submit(player, r, result.set(),
                            BuildEngine.Spec.atelier().carve());
                    case 2 -> smooth(player, r, result.set());
                    default -> dye(player, r, result.set());
                }
            }
            case DISSOLVE -> BuildEngine.submit(player, r, result.set(),
                    BuildEngine.Spec.atelier().carve());
            // Any other tool is accepted but produces nothing.
            default -> {}
        }
    }

    /// Saves the blocks in the box spanned by the first two points into the cast
    /// slot chosen by the request's kind. Nothing is built and nothing is undoable.
    static void capture(ServerPlayer player, SculptRequest r) {
        if (r.points().size() < 2) return;
        ServerLevel level = player.serverLevel();
        BlockPos a = BlockPos.containing(r.points().get(0));
        BlockPos b = BlockPos.containing(r.points().get(1));
        // The box takes the smaller corner as its origin, and its size counts both ends; for
        // example, a=(5,10,2) and b=(3,12,2) give origin (3,10,2) and size 3x3x1.
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()),
                z0 = Math.min(a.getZ(), b.getZ());
        int sx = Math.abs(a.getX() - b.getX()) + 1, sy = Math.abs(a.getY() - b.getY()) + 1,
                sz = Math.abs(a.getZ() - b.getZ()) + 1;
        // Each axis is capped at 32, so a cast holds at most 32768 cells.
        if (sx > 32 || sy > 32 || sz > 32) {
            BuildEngine.refuse(player, "cast_too_big", 32);
            return;
        }
        // Reach is tested only on the two corner points, and only after the size check.
        double reach = WaxAtelierAbility.reach(
                DFAttachments.data(player).mastery()) + 1.5;
        if (r.points().get(0).distanceTo(player.getEyePosition()) > reach
                || r.points().get(1).distanceTo(player.getEyePosition()) > reach) {
            BuildEngine.refuse(player, "too_far");
            return;
        }
        // One byte per cell, where 0 means empty.
        byte[] cells = new byte[sx * sy * sz];
        // Masks are appended in the same y, then z, then x scan order as the cells, so the list
        // follows the order in which partial cells appear.
        LongArrayList hits = new LongArrayList();
        int solid = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            m.set(x0 + x, y0 + y, z0 + z);
            // Unloaded blocks stay empty in the cast.
            if (!level.isLoaded(m)) continue;
            // x varies fastest, then z, then y; for example, with sx=3 and sz=1, cell (x=2, y=1,
            // z=0) lands at 2+3*(0+1*1)=5.
            int i = x + sx * (z + sz * y);
            // Full wax is stored by colour alone (1..16); partial wax is stored
            // as 17 + colour and its mask is appended to the mask list.
            if (level.getBlockEntity(m) instanceof WaxBlockEntity be) {
                // A mask of -1L has all 64 sub-voxel bits set, so it is a full block. Colours
                // 0..15 therefore map to 1..16 when full and to 17..32 when partial.
                if (be.mask() == -1L) cells[i] = (byte) (1 + be.color());
                else { cells[i] = (byte) (17 + be.color()); hits.add(be.mask()); }
                solid++;
                continue;
            }
            // Any other solid block is stored as the nearest palette colour.
            BlockState state = level.getBlockState(m);
            // Air and blocks without a collision shape are left as 0.
            if (!state.isAir() && !state.getCollisionShape(level, m).isEmpty()) {
                cells[i] = (byte) (1 + WaxPalette.nearest(
                        state.getMapColor(level, m).col));
                solid++;
            }
        }
        // An empty box is refused so the slot keeps its old cast.
        if (solid == 0) { BuildEngine.refuse(player, "cast_empty"); return; }
        // floorMod keeps any kind within 0..2; for example, kind -1 picks slot 2, which the
        // message shows as slot 3.
        int slot = Math.floorMod(r.kind(), 3);
        CastSlots.of(player).set(slot,
                CastData.pack(sx, sy, sz, cells, hits.toLongArray()));
        // The attachment is synced so the client sees the new slot contents.
        player.syncData(CastSlots.TYPE);
        player.displayClientMessage(Component.translatable(
                "message.dravozo.doru_doru.sculpt.cast_saved",
                slot + 1, sx, sy, sz, solid).withStyle(ChatFormatting.YELLOW), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.SET.get(), SoundSource.PLAYERS, 0.7f, 1.4f);
        DoruTriggers.CAST_MOLD.get().trigger(player);
    }

    // ========================================================================
    //  Smooth
    // ========================================================================

    /**
     * Smooths the player's own wax under the brush, applied immediately and
     * recorded for undo. Only the changed blocks are stored.
     *
     * <p>Each sub-voxel under the brush becomes solid when at least 14 of the 27
     * sub-voxels in its 3x3x3 neighbourhood are solid, and empty otherwise.</p>
     */
    static void smooth(ServerPlayer player, SculptRequest r, VoxelSet region) {
        ServerLevel level = player.serverLevel();
        // Wax ownership is stored as a per-server owner index, so the player's UUID is turned into
        // that index for the comparison below.
        int owner = WaxOwners.get(level.getServer()).index(player.getUUID());
        AtelierGen.Context ctx = WaxGen.context(level, null);
        var before = new Long2LongOpenHashMap();
        var beforeColor = new Long2IntOpenHashMap();
        var after = new Long2LongOpenHashMap();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Each region entry pairs a packed block position with a 64-bit mask of the sub-voxels the
        // brush covers.
        for (Long2LongMap.Entry e : region.blocks().long2LongEntrySet()) {
            long key = e.getLongKey();
            m.set(key);
            if (!(level.getBlockEntity(m) instanceof WaxBlockEntity be)) continue;
            if (be.owner() != owner || !level.mayInteract(player, m)) continue;
            long mask = be.mask();
            long out = mask;
            // The neighbourhood test works in sub-voxel coordinates, four per block on each axis.
            int bx = m.getX() * 4, by = m.getY() * 4, bz = m.getZ() * 4;
            // Only the cells under the brush are re-decided.
            long area = e.getLongValue();
            while (area != 0) {
                int c = Long.numberOfTrailingZeros(area);
                // This clears the lowest set bit, so the loop visits each brushed cell exactly
                // once.
                area &= area - 1;
                // Bits are laid out as x + 4*z + 16*y; for example, c=37 gives x=1, z=(37>>2)&3=1
                // and y=37>>4=2.
                int cx = bx + (c & 3), cy = by + (c >> 4), cz = bz + ((c >> 2) & 3);
                // The count includes the centre cell itself, so 14 of 27 is a strict majority.
                int n = 0;
                for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    if (ctx.solid(cx + dx, cy + dy, cz + dz)) n++;
                // Neighbours are read from the world through ctx, and nothing is written until the
                // second loop, so every cell is decided from the unsmoothed shape.
                out = n >= 14 ? out | (1L << c) : out & ~(1L << c);
            }
            // Blocks whose mask came out unchanged are left out of the undo record.
            if (out != mask) {
                before.put(key, mask);
                beforeColor.put(key, be.color());
                after.put(key, out);
            }
        }
        // When nothing changed, the player is refused and no undo entry is pushed.
        if (after.isEmpty()) {
            BuildEngine.refuse(player, "nothing_to_smooth");
            return;
        }

        // The second pass looks each block up again and skips any that is no longer wax. Its
        // colour is recorded as unchanged, so undo and redo restore the same colour.
        var afterColor = new Long2IntOpenHashMap();
        for (Long2LongMap.Entry e : after.long2LongEntrySet()) {
            m.set(e.getLongKey());
            if (!(level.getBlockEntity(m) instanceof WaxBlockEntity be)) continue;
            afterColor.put(e.getLongKey(), be.color());
            WaxWorld.setMask(level, m.immutable(), be, e.getLongValue());
        }
        // The recorded energy is 0, so undoing a smooth refunds nothing and redoing it charges
        // nothing. The stack depth comes from the ability's undoDepth setting.
        UndoHistory.push(player.getUUID(),
                new UndoHistory.Change(level.dimension(), before, beforeColor,
                        after, afterColor, 0f),
                (int) DoruAbilities.ATELIER.config().extra("undoDepth"));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.SET.get(), SoundSource.PLAYERS, 0.6f, 1.25f);
        sendStroke(player, r);
    }

    // ========================================================================
    //  Dye
    // ========================================================================

    static void dye(ServerPlayer player, SculptRequest r, VoxelSet region) {
        ServerLevel level = player.serverLevel();
        int owner = WaxOwners.get(level.getServer()).index(player.getUUID());
        // Any requested colour is wrapped into 0..15; for example, -1 becomes 15.
        int color = Math.floorMod(r.color(), 16);

        // Recolours the player's own wax in the region; masks are left untouched.
        var masks = new Long2LongOpenHashMap();
        var beforeColor = new Long2IntOpenHashMap();
        var afterColor = new Long2IntOpenHashMap();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (long key : region.blocks().keySet()) {
            m.set(key);
            if (!(level.getBlockEntity(m) instanceof WaxBlockEntity be)) continue;
            // Blocks already in the target colour are skipped, so they add no no-op entries to the
            // record.
            if (be.owner() != owner || be.color() == color
                    || !level.mayInteract(player, m)) continue;
            // The mask is recorded unchanged as both the before and after state. This lets apply's
            // mask check pass on undo and redo, which then alter only the colour.
            masks.put(key, be.mask());
            beforeColor.put(key, be.color());
            afterColor.put(key, color);
            be.setColor(color);
            // Each block is recoloured and synced inside the loop, so the empty check below is
            // reached only after every change has been made; a refusal therefore means nothing was
            // dyed.
            WaxWorld.sync(level, m.immutable());
        }
        if (masks.isEmpty()) {
            BuildEngine.refuse(player, "nothing_to_dye");
            return;
        }
        UndoHistory.push(player.getUUID(),
                new UndoHistory.Change(level.dimension(), masks, beforeColor,
                        new Long2LongOpenHashMap(masks), afterColor, 0f),
                (int) DoruAbilities.ATELIER.config().extra("undoDepth"));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.COAT.get(), SoundSource.PLAYERS, 0.6f, 1.3f);
        sendStroke(player, r);
    }

    // ========================================================================
    //  The trail
    // ========================================================================

    /**
     * Sends the stroke's path, as sub-voxel positions of at most 96 points, to the
     * player and everyone tracking them.
     */
    private static void sendStroke(ServerPlayer player, SculptRequest r) {
        // At most the first 96 points are sent.
        int n = Math.min(96, r.points().size());
        long[] path = new long[n];
        for (int i = 0; i < n; i++)
            path[i] = BlockPos.asLong(
                    (int) Math.floor(r.points().get(i).x * 4),
                    (int) Math.floor(r.points().get(i).y * 4),
                    (int) Math.floor(r.points().get(i).z * 4));
        // A request with no points sends no packet.
        if (path.length == 0) return;
        // The fourth argument is one eighth of the path length, but never below 1; for example, 40
        // points give 5, and fewer than 16 give 1.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new DoruNetwork.PourPayload(
                player.getId(), BuildEngine.hands(player),
                Math.max(1, path.length / 8), player.level().getGameTime(), path.length,
                r.color(), path, false, false), new CustomPacketPayload[0]);
    }

    // ========================================================================
    //  Undo and redo
    // ========================================================================

    static void undo(ServerPlayer player) {
        if (BuildEngine.busy(player)) {
            BuildEngine.refuse(player, "busy");
            return;
        }
        UndoHistory.Change change = UndoHistory.popUndo(player.getUUID());
        if (change == null || change.level() != player.level().dimension()) {
            // A change from another dimension is not applied here; it moves to the redo stack.
            if (change != null) UndoHistory.pushRedo(player.getUUID(), change);
            BuildEngine.refuse(player, "nothing_to_undo");
            return;
        }
        // The change is replayed backwards, expecting its after masks and restoring its before
        // masks and colours.
        int n = apply(player, change.after(), change.before(), change.beforeColor());
        PlayerFruitData data = DFAttachments.data(player);
        // The refund is capped at the mastery maximum; for example, with energy 95, a maximum of
        // 100 and a change worth 10, energy becomes 100. Players with free energy get no refund.
        if (!AbilityManager.freeEnergy(player))
            data.setEnergy(Math.min(Mastery.maxEnergy(data), data.energy() + change.energy()));
        // The change goes to the redo stack even if apply skipped some blocks or all of them.
        UndoHistory.pushRedo(player.getUUID(), change);
        feedback(player, "undone", n);
    }

    static void redo(ServerPlayer player) {
        if (BuildEngine.busy(player)) {
            BuildEngine.refuse(player, "busy");
            return;
        }
        UndoHistory.Change change = UndoHistory.popRedo(player.getUUID());
        if (change == null || change.level() != player.level().dimension()) {
            // A change from another dimension is not applied here; it stays on the redo stack.
            if (change != null) UndoHistory.pushRedo(player.getUUID(), change);
            BuildEngine.refuse(player, "nothing_to_redo");
            return;
        }
        // Undo refunded the energy, so redoing the change charges it again.
        PlayerFruitData data = DFAttachments.data(player);
        boolean free = AbilityManager.freeEnergy(player);
        // When energy is too low, the change is put back on the redo stack and nothing is applied.
        if (!free && data.energy() < change.energy()) {
            UndoHistory.pushRedo(player.getUUID(), change);
            BuildEngine.refuse(player, "no_energy", String.format("%.1f", change.energy()));
            return;
        }
        if (!free) data.setEnergy(data.energy() - change.energy());
        // The replay runs forwards, expecting the before masks and writing the after masks and
        // colours.
        int n = apply(player, change.before(), change.after(), change.afterColor());
        // The change goes back onto the undo stack with the same depth limit that new changes use.
        UndoHistory.pushUndoKeepRedo(player.getUUID(), change,
                (int) DoruAbilities.ATELIER.config().extra("undoDepth"));
        feedback(player, "redone", n);
    }

    /// Replays a recorded transition, but only where the recorded state is still
    /// there and the wax, if any, belongs to the player. Returns the number of
    /// blocks written.
    private static int apply(ServerPlayer player, Long2LongMap expect, Long2LongMap target,
                             Long2IntMap colors) {
        ServerLevel level = player.serverLevel();
        int owner = WaxOwners.get(level.getServer()).index(player.getUUID());
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Only the target's keys are visited, and every map the tools record holds the same key
        // set.
        for (Long2LongMap.Entry e : target.long2LongEntrySet()) {
            long key = e.getLongKey();
            m.set(key);
            // Unloaded blocks are skipped and left uncounted.
            if (!level.isLoaded(m)) continue;
            WaxBlockEntity be = level.getBlockEntity(m) instanceof WaxBlockEntity w ? w : null;
            // A block without wax counts as mask 0, so a block recorded as empty matches only
            // where no wax stands now.
            long now = be == null ? 0 : be.mask();
            // If the block was changed since the recording, it is left alone rather than
            // overwritten.
            if (now != expect.get(key)) continue;
            // Wax belonging to another owner is never touched, even when its mask matches.
            if (be != null && be.owner() != owner) continue;
            long want = e.getLongValue();
            // -1 marks a key with no recorded colour. New wax then falls back to colour 0, and
            // existing wax keeps its current colour.
            int color = colors.getOrDefault(key, -1);
            if (want == 0L) {
                if (be != null) WaxWorld.remove(level, m.immutable());
            } else if (be == null) {
                // Recreated wax is owned by the player replaying the change.
                WaxWorld.pour(level, m.immutable(), want, Math.max(0, color), owner, 0, 0L);
            } else {
                if (color >= 0) be.setColor(color);
                WaxWorld.setMask(level, m.immutable(), be, want);
            }
            // Removals, new pours and mask rewrites each count once toward the returned number.
            n++;
        }
        return n;
    }

    // ========================================================================
    //  Feedback
    // ========================================================================

    private static void feedback(ServerPlayer player, String key, int blocks) {
        // The key is appended to the shared sculpt message prefix, and the block count is passed
        // as the message argument.
        player.displayClientMessage(Component.translatable(
                "message.dravozo.doru_doru.sculpt." + key, blocks)
                .withStyle(ChatFormatting.YELLOW), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.DISSOLVE.get(), SoundSource.PLAYERS, 0.6f, 1.1f);
    }

    /**
     * The class is a holder of static methods and is never instantiated.
     */
    private AtelierTools() {}
}
