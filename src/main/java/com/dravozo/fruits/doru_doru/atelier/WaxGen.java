package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

/**
 * Everything the engine reaches for, behind one name: {@link SculptRequest.Tool#SHAPE} requests
 * go to {@link ShapeGen}, every other tool to {@link AtelierGen}.
 */
public final class WaxGen {

	@Nullable
	public static AtelierGen.Result generate(SculptRequest r, AtelierGen.Context ctx) {
		if (r.tool() == SculptRequest.Tool.SHAPE) {
			VoxelSet set = ShapeGen.generate(r);
			// A null from ShapeGen passes through as null.
			return set == null ? null : new AtelierGen.Result(set, null);
		}
		return AtelierGen.generate(r, ctx);
	}

	/**
	 * The live {@link AtelierGen.Context}, off a level and a set of casts.
	 *
	 * <p>A sub-voxel inside a wax block is solid when its bit is set in the block's mask; in any
	 * other block, when the block has a collision shape.
	 */
	public static AtelierGen.Context context(BlockGetter level, @Nullable CastSlots casts) {
		// One position is reused across calls, so a context must not be shared between threads.
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		return new AtelierGen.Context() {
			@Override public boolean solid(int sx, int sy, int sz) {
				// An arithmetic shift floors negative sub-voxels to their block.
				m.set(sx >> 2, sy >> 2, sz >> 2);
				// Positions in unloaded chunks count as solid.
				if (level instanceof Level l && !l.isLoaded(m)) return true;
				if (level.getBlockEntity(m) instanceof WaxBlockEntity be)
					return (be.mask() >>> (sx & 3 | (sz & 3) << 2 | (sy & 3) << 4) & 1L) != 0L;
				return !level.getBlockState(m).getCollisionShape(level, m).isEmpty();
			}
			@Override public CastData cast(int slot) { return casts == null ? null : casts.get(slot); }
		};
	}

	private WaxGen() {}
}
