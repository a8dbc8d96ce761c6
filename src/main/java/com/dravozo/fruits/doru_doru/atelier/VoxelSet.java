package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.fruits.doru_doru.wax.WaxMask;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;

/**
 * A sparse set of <em>sub-voxels</em>: the quarter-block cells a wax block is made of, one bit
 * each. Keyed by {@link BlockPos} and valued by a 64-bit mask in {@link WaxMask}'s layout.
 */
public final class VoxelSet {

	/**
	 * Invariant: no stored mask is 0. remove and setMask drop the block rather than store 0.
	 */
	private final Long2LongOpenHashMap blocks = new Long2LongOpenHashMap();
	/**
	 * Always the total number of set bits across every mask. Every mutator keeps it in step.
	 */
	private int count;

	/**
	 * Sub-voxel {@code s} as a block coordinate: {@code floor(s / 4)}, done as an arithmetic
	 * shift so negative coordinates round the same way as positive ones.
	 */
	public static int block(int s) { return s >> 2; }

	/** The cell inside its block, 0–3. */
	public static int cell(int s) { return s & 3; }

	public void add(int sx, int sy, int sz) {
		long key = BlockPos.asLong(block(sx), block(sy), block(sz));
		// An absent block reads as 0.
		long m = blocks.get(key);
		long n = WaxMask.with(m, cell(sx), cell(sy), cell(sz));
		// Only a newly set bit is counted, so adding a cell twice counts once.
		if (n != m) { blocks.put(key, n); count++; }
	}

	public boolean has(int sx, int sy, int sz) {
		long m = blocks.get(BlockPos.asLong(block(sx), block(sy), block(sz)));
		return m != 0L && WaxMask.has(m, cell(sx), cell(sy), cell(sz));
	}

	/** Clears a single sub-voxel; a block left empty is dropped from the map. */
	public void remove(int sx, int sy, int sz) {
		long key = BlockPos.asLong(block(sx), block(sy), block(sz));
		long m = blocks.get(key);
		long n = WaxMask.without(m, cell(sx), cell(sy), cell(sz));
		if (n != m) {
			count--;
			if (n == 0L) blocks.remove(key); else blocks.put(key, n);
		}
	}

	/** OR a whole block's cells in at once — one map write rather than one per cell. */
	public void addMask(long blockKey, long mask) {
		long m = blocks.get(blockKey);
		long n = m | mask;
		if (n != m) {
			count += WaxMask.count(n) - WaxMask.count(m);
			blocks.put(blockKey, n);
		}
	}

	/** The dual of {@link #addMask}: overwrite one block's cells. A zero mask removes the block. */
	public void setMask(long blockKey, long mask) {
		long m = blocks.get(blockKey);
		// The count is adjusted from the old mask, which also works for an absent block, where it
		// is 0.
		count += WaxMask.count(mask) - WaxMask.count(m);
		if (mask == 0L) blocks.remove(blockKey); else blocks.put(blockKey, mask);
	}

	/** One block's cells — 0 when it holds none. */
	public long mask(long blockKey) {
		return blocks.get(blockKey);
	}

	/** Fold every cell of another set into this one, block by block, by {@link #addMask}. */
	public void addAll(VoxelSet other) {
		for (Long2LongMap.Entry e : other.blocks.long2LongEntrySet()) addMask(e.getLongKey(), e.getLongValue());
	}

	/** The underlying map, for passes that walk every occupied block at once. */
	public Long2LongOpenHashMap blocks() { return blocks; }

	public int size() { return count; }
	public boolean isEmpty() { return count == 0; }

	/** How much wax this is, in full blocks. */
	public float blockEquivalents() { return count / 64.0f; }

	public void clear() { blocks.clear(); count = 0; }

}
