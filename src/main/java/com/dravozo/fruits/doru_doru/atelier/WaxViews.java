package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.fruits.doru_doru.wax.WaxBlock;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Adapters that turn level data into a {@link WaxIntegrity.View}. */
public final class WaxViews {

    /**
     * Adapt a level (plus any proposed-but-uncommitted placements and removals) into an integrity
     * view. Queries only touch loaded chunks: an unloaded position reads as unanchored and
     * contributes only its proposed mask.
     */
    public static WaxIntegrity.View of(BlockGetter level,
            @Nullable Long2LongMap added, @Nullable LongSet removed) {
        // One mutable position is shared by both methods, so a view must not be queried from two
        // threads at once.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        return new WaxIntegrity.View() {
            @Override public long mask(long pos) {
                // A proposed removal wins over both a proposed addition and the committed mask.
                if (removed != null && removed.contains(pos)) return 0;
                long extra = added == null ? 0 : added.get(pos);
                m.set(pos);
                // Only a Level can report loaded state; any other getter is read directly.
                if (level instanceof Level l && !l.isLoaded(m)) return extra;
                long now = level.getBlockEntity(m) instanceof WaxBlockEntity be ? be.mask() : 0;
                return now | extra;
            }

            @Override public boolean anchor(long pos, Direction face) {
                m.set(pos);
                if (level instanceof Level l && !l.isLoaded(m)) return false;
                BlockState s = level.getBlockState(m);
                // Proposed placements and removals never affect anchoring. Wax never anchors wax,
                // and an anchor needs a non-air block with a sturdy face.
                return !(s.getBlock() instanceof WaxBlock)
                        && !s.isAir() && s.isFaceSturdy(level, m, face);
            }
        };
    }

    private WaxViews() {}
}
