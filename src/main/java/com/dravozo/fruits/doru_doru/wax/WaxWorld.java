package com.dravozo.fruits.doru_doru.wax;

import com.dravozo.fruits.doru_doru.DoruBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Pours and edits the world's wax blocks. */
public final class WaxWorld {
    /**
     * Cure span in ticks; also the longest delay before a new block's first
     * scheduled tick.
     */
    public static final int CURE_TICKS = 600;

    /** Whether wax may take this block's place. */
    public static boolean replaceable(final BlockState state) {
        // && binds first, so air is always replaceable, and other blocks only when replaceable and
        // not wax.
        return state.isAir() || state.canBeReplaced() && !(state.getBlock() instanceof WaxBlock);
    }

    /**
     * Pours cells into a block, merging with existing wax.
     *
     * @return cells actually added, or -1 when no wax block could be placed
     */
    public static int pour(final ServerLevel level, final BlockPos pos, final long cells, final int color, final int owner, final int kind, final long expires) {
        // An empty pour returns 0, which is distinct from -1 for failure.
        if (cells == 0L) {
            return 0;
        }

        final BlockEntity existing = level.getBlockEntity(pos);

        if (existing instanceof WaxBlockEntity be) {
            // Merging keeps the block's owner and kind and does not touch the owner count; only
            // colour follows the latest pour.
            final long merged = be.mask() | cells;
            // Only new cells count: 10 existing cells plus 6 poured with 2 overlapping adds 4.
            final int added = WaxMask.count(merged) - WaxMask.count(be.mask());
            be.setColor(color);
            // a pour only ever SHORTENS the block's life
            if (expires != 0L && (be.expires() == 0L || expires < be.expires())) {
                // 0 means no expiry, so a timed pour onto an untimed block gives it this expiry.
                be.setExpires(expires);
            }
            setMask(level, pos, be, merged);
            return added;
        }

        final BlockState state = level.getBlockState(pos);

        if (!replaceable(state)) {
            return -1;
        }

        final BlockState wax = DoruBlocks.WAX.get().defaultBlockState()
                .setValue(WaxBlock.FULL, cells == -1L);
        if (!level.setBlock(pos, wax, Block.UPDATE_ALL)) {
            return -1;
        }

        // Without the block entity the pour cannot be stored, so it reports failure.
        if (!(level.getBlockEntity(pos) instanceof WaxBlockEntity be)) {
            return -1;
        }

        final long now = level.getGameTime();
        be.init(cells, color, owner, kind, now, expires);
        if (owner != WaxOwners.NONE) {
            // Owner counts track blocks, not cells: one per newly placed block.
            WaxOwners.get(level.getServer()).add(owner, 1);
        }
        // First tick at expiry, but no later than one cure span.
        final long first = expires == 0L ? CURE_TICKS : Math.min(CURE_TICKS, Math.max(1L, expires - now));
        level.scheduleTick(pos, wax.getBlock(), (int) first);

        if (WaxHeatService.tooHot(level) || WaxHeatService.nearHeat(level, pos)) {
            WaxHeatService.poke(level, pos);
        }

        // Synced after init so clients receive the filled-in block entity.
        sync(level, pos);
        return WaxMask.count(cells);
    }

    /** Replaces a block's mask, removing it entirely when nothing is left. */
    public static void setMask(final ServerLevel level, final BlockPos pos, final WaxBlockEntity be, final long mask) {
        // An empty mask removes the block rather than leaving an empty wax block.
        if (mask == 0L) {
            remove(level, pos);
            return;
        }

        be.setMask(mask);

        final BlockState state = level.getBlockState(pos);
        final boolean full = mask == -1L;
        // The state is rewritten only when FULL actually changes, avoiding redundant block
        // updates.
        if (state.getBlock() instanceof WaxBlock && state.getValue(WaxBlock.FULL) != full) {
            level.setBlock(pos, state.setValue(WaxBlock.FULL, full), Block.UPDATE_ALL);
        }

        sync(level, pos);
    }

    public static void remove(final ServerLevel level, final BlockPos pos) {
        // Only wax is cleared; any other block at pos is left alone.
        if (level.getBlockState(pos).getBlock() instanceof WaxBlock) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Pushes the block to clients. */
    public static void sync(final ServerLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        // Old and new state are identical, so this only re-sends the block to clients.
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    private WaxWorld() {
    }
}
