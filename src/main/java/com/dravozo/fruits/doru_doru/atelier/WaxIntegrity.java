package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.fruits.doru_doru.wax.WaxMask;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Grades how well a connected mass of wax is supported.
 *
 * <p>Wax blocks are connected where their masks touch across a shared face. A block is anchored
 * where it touches a non-wax neighbour that the {@link View} accepts as an anchor. Each block is
 * graded by its distance from the anchors, against a reach allowance that grows with local
 * thickness and doubles when a second anchored cluster also reaches it.
 */
public final class WaxIntegrity {

	private static final Direction[] DIRS = Direction.values();

	public enum Stress { OK, STRESSED, UNSUPPORTED }

	/** What is standing beside something — the one thing only the world can answer. */
	public interface View {
		long mask(long pos);
		boolean anchor(long pos, Direction side);
	}

	public record Rules(double baseCantilever, double maxReach, int maxBlocks) {}

	public record Result(Long2IntOpenHashMap stress, boolean truncated) {

		/**
		 * Any block not graded, including every block of a truncated result, reads as OK.
		 */
		public Stress of(long pos) { return Stress.values()[stress.getOrDefault(pos, Stress.OK.ordinal())]; }

		public boolean anyUnsupported() { return stress.containsValue(Stress.UNSUPPORTED.ordinal()); }

		public int count(Stress s) {
			int n = 0;
			for (int v : stress.values()) if (v == s.ordinal()) n++;
			return n;
		}
	}

	/**
	 * Flood the connected mass from {@code seeds}, cap it, then grade every block.
	 *
	 * <p>If the mass grows past {@link Rules#maxBlocks()}, the result is marked truncated and
	 * nothing is graded.
	 */
	public static Result check(View view, LongCollection seeds, Rules rules) {
		Long2LongOpenHashMap blocks = new Long2LongOpenHashMap();
		LongArrayFIFOQueue q = new LongArrayFIFOQueue();
		for (long s : seeds) {
			long m = view.mask(s);
			// Seeds that are air or duplicates are skipped.
			if (m != 0 && !blocks.containsKey(s)) { blocks.put(s, m); q.enqueue(s); }
		}

		// Flood through touching faces, stopping at the block cap.
		boolean truncated = false;
		while (!q.isEmpty()) {
			long p = q.dequeueLong();
			long m = blocks.get(p);
			for (var d : DIRS) {
				long r = BlockPos.offset(p, d);
				// Both masks must touch the shared face for the blocks to connect.
				if (blocks.containsKey(r) || !WaxMask.touches(m, d)) continue;
				long n = view.mask(r);
				if (n == 0 || !WaxMask.touches(n, d.getOpposite())) continue;
				// Once the cap is hit, the queue still drains but no more blocks join.
				if (blocks.size() >= rules.maxBlocks()) { truncated = true; continue; }
				blocks.put(r, n);
				q.enqueue(r);
			}
		}
		var stress = new Long2IntOpenHashMap();
		// The stress map stays empty, so check truncated before trusting of().
		if (truncated) return new Result(stress, true);

		var cluster = new Long2IntOpenHashMap();
		cluster.defaultReturnValue(-1);

		// Anchor contact is wax-to-world-block.
		var anchored = new LongArrayList();
		var anchorSet = new LongOpenHashSet();
		for (var e : blocks.long2LongEntrySet()) {
			long p = e.getLongKey(), m = e.getLongValue();
			for (var d : DIRS) {
				long r = BlockPos.offset(p, d);
				// Only a non-wax neighbour can anchor. Wax outside the flooded mass is skipped
				// too.
				if (blocks.containsKey(r) || view.mask(r) != 0) continue;
				if (!WaxMask.touches(m, d)) continue;
				// One anchoring face is enough.
				if (view.anchor(r, d.getOpposite())) { anchored.add(p); anchorSet.add(p); break; }
			}
		}

		// Group face-adjacent anchored blocks into clusters.
		int clusters = 0;
		for (long a : anchored) {
			// -1 (the default) means not yet in a cluster.
			if (cluster.get(a) >= 0) continue;
			int id = clusters++;
			cluster.put(a, id);
			// q is empty after the flood and is reused here.
			q.enqueue(a);
			while (!q.isEmpty()) {
				long p = q.dequeueLong();
				for (var d : DIRS) {
					long r = BlockPos.offset(p, d);
					if (cluster.get(r) >= 0 || !anchorSet.contains(r)) continue;
					cluster.put(r, id);
					q.enqueue(r);
				}
			}
		}

		// 0-1 BFS from the anchors (a step up costs nothing, any other step one). Each block keeps
		// its best distance with that cluster (dg, cg), and the best distance from a different
		// cluster (dh, ch).
		var dg = new Long2IntOpenHashMap(); dg.defaultReturnValue(Integer.MAX_VALUE);
		var cg = new Long2IntOpenHashMap(); cg.defaultReturnValue(-1);
		var dh = new Long2IntOpenHashMap(); dh.defaultReturnValue(Integer.MAX_VALUE);
		var ch = new Long2IntOpenHashMap(); ch.defaultReturnValue(-1);
		var heap = new ArrayDeque<long[]>();
		for (long a : anchored) { dg.put(a, 0); cg.put(a, cluster.get(a)); heap.add(new long[]{a, 0, cluster.get(a)}); }

		while (!heap.isEmpty()) {
			long[] cur = heap.pollFirst();
			long p = cur[0]; int d = (int) cur[1], c = (int) cur[2];
			// Stale entries are skipped. An entry is expanded only while it still matches the
			// block's best or second-best label.
			boolean B = d == dh.get(p) && c == ch.get(p), A = d == dg.get(p) && c == cg.get(p);
			if (!(B || A)) continue;
			for (var dir : DIRS) {
				long r = BlockPos.offset(p, dir);
				if (!blocks.containsKey(r) || !WaxMask.touches(blocks.get(p), dir)
					|| !WaxMask.touches(blocks.get(r), dir.getOpposite())) continue;
				// Climbing costs nothing. For example, a column rising from an anchor is all
				// distance 0, while a block hanging three below it is distance 3.
				int w = dir == Direction.UP ? 0 : 1, nd = d + w;
				// The second best must come from a cluster other than the best's. A better path
				// from the best's own cluster just replaces the best.
				if (cg.get(r) != -1 && (nd >= dg.get(r) || cg.get(r) != c)) {
					if (nd < dg.get(r)) { dh.put(r, dg.get(r)); ch.put(r, cg.get(r)); dg.put(r, nd); cg.put(r, c); }
					else if (c != cg.get(r) && nd < dh.get(r)) { dh.put(r, nd); ch.put(r, c); }
					else continue;
				} else { dg.put(r, nd); cg.put(r, c); }
				long[] nxt = new long[]{r, nd, c};
				if (w == 0) heap.addFirst(nxt); else heap.addLast(nxt);
			}
		}

		// Grade each block. Allowed reach grows with local thickness, capped at maxReach, and
		// doubles when a second cluster also reaches the block.
		for (var e : blocks.long2LongEntrySet()) {
			long p = e.getLongKey();
			Stress s;
			// A block no anchor reaches is unsupported whatever its thickness.
			if (dg.get(p) == Integer.MAX_VALUE) { s = Stress.UNSUPPORTED; stress.put(p, s.ordinal()); continue; }
			// For example, with baseCantilever 2 and 18 occupied blocks around, thickness is 2 and
			// allow is 6. Distance 5 gives ratio 0.83, which is STRESSED. A second cluster makes
			// allow 12 and the block OK.
			double allow = Math.min(rules.maxReach(), rules.baseCantilever() + 2.0 * thickness(blocks, p));
			if (dh.get(p) != Integer.MAX_VALUE) allow *= 2.0;
			// The 0.5 floor keeps this from dividing by zero. Distance 0 is always OK.
			double ratio = dg.get(p) / Math.max(0.5, allow);
			s = ratio > 1.0 ? Stress.UNSUPPORTED : ratio > 0.75 ? Stress.STRESSED : Stress.OK;
			stress.put(p, s.ordinal());
		}
		return new Result(stress, false);
	}

	/** A presence-density proxy: occupied blocks in the surrounding 3x3x3, divided by nine and
	 *  capped at 3. */
	static double thickness(Long2LongOpenHashMap blocks, long pos) {
		int n = 0, x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
		for (int dx = -1; dx <= 1; dx++)
		for (int dy = -1; dy <= 1; dy++)
		for (int dz = -1; dz <= 1; dz++)
			if (blocks.containsKey(BlockPos.asLong(x + dx, y + dy, z + dz))) n++;
		// n includes pos itself. 27 / 9 = 3, so the cap is reached only by a full neighbourhood.
		return Math.min(3.0, n / 9.0);
	}

	private WaxIntegrity() {}
}
