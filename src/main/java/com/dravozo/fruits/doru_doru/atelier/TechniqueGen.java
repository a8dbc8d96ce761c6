package com.dravozo.fruits.doru_doru.atelier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Parametric generators for the spell techniques. These return plain {@link VoxelSet}s.
 *
 * <p>Inputs are in block units; the returned sets are in sub-voxel coordinates
 * ({@code block * 4}), the same frame as {@link ShapeGen}.
 */
public final class TechniqueGen {

	// ───────────────────────────── the wall ─────────────────────────────

	/**
	 * A bowed wall standing on {@code base}, facing {@code facing}. Its crown undulates, and
	 * raised ribs run up its outer face at regular spacing along the span.
	 *
	 * @param base    foot of the wall's centre
	 * @param facing  outward direction; only its horizontal part is used
	 * @param width   full span, across
	 * @param height  height above the base to the crown
	 * @param thick   the wall's thickness; the ribs stand proud of this
	 * @param bow     how far the middle of the span bows out along {@code facing}
	 */
	public static VoxelSet wall(Vec3 base, Vec3 facing, double width, double height, double thick,
	                            double bow) {
		// A facing with no horizontal part, such as straight up or zero, falls back to +z so the
		// normalisation below never divides by almost nothing.
		double fx = facing.x, fz = facing.z;
		double len = Math.sqrt(fx * fx + fz * fz);
		if (len < 1.0e-4) { fx = 0.0; fz = 1.0; len = 1.0; }
		double nx = fx / len, nz = fz / len;
		// The tangent is the unit normal turned a quarter turn in the horizontal plane, so lateral
		// and depth are independent axes in block units.
		double tx = -nz, tz = nx;

		final double half = width / 2.0;

		// Ribs are regular and aligned across the span.
		final double ribSpacing = 1.5;

		ShapeGen.Field wall = new ShapeGen.Field() {
			@Override public double sdf(double x, double y, double z) {
				double dx = x - base.x, dz = z - base.z, dy = y - base.y;
				double lateral = dx * tx + dz * tz;                // along the wall
				double depth = dx * nx + dz * nz;                  // along the facing
				// t is 0 at mid-span and 1 at either end, clamped so the camber never goes
				// negative beyond the ends.
				double t = Math.min(1.0, Math.abs(lateral) / half);

				// The bow: largest mid-span, falling to the ends.
				double camber = bow * (1.0 - t * t);

				// Rib spacings are counted from the left end, so a rib always sits at the end. A
				// rib covers 0.17 × 1.5 ≈ 0.26 blocks on each side of every multiple of 1.5.
				double mod = (lateral + half) / ribSpacing;
				double rib = Math.abs(mod - Math.rint(mod)) < 0.17 ? 0.3 : 0.0;

				// The crown waves by ±0.25 blocks at mid-span and by half that at the ends.
				double crown = height + 0.25 * Math.sin(lateral * 2.1) * (1.0 - t * 0.5);

				// Ribs only thicken the outer face.
				double off = depth - camber;
				// This is the signed distance through the thickness and is negative inside. Only
				// the outer side (off > 0) is pushed out by a rib.
				double across = off > 0.0 ? off - (thick / 2.0 + rib) : -off - thick / 2.0;

				double along = Math.abs(lateral) - half;
				double vert = Math.max(-dy, dy - crown);

				// The max of the three slab distances intersects them into one solid that is
				// negative inside.
				return Math.max(Math.max(across, along), vert);
			}

			@Override public double[] bounds() {
				// The box must cover the half span, bow, thickness and ribs. The extra block and
				// the +1.0 on height absorb the 0.3 ribs and the 0.25 crown wave, so widen it if
				// either grows.
				double r = half + bow + thick + 1.0;
				return new double[]{base.x - r, base.y - 0.5, base.z - r,
				                    base.x + r, base.y + height + 1.0, base.z + r};
			}
		};

		VoxelSet out = new VoxelSet();
		ShapeGen.rasterize(wall, 0.0f, out);
		return out;
	}

	// ───────────────────────────── a shield ─────────────────────────────

	/** A spherical shell of thickness {@code shell} around {@code at}. */
	public static VoxelSet dome(Vec3 at, double radius, double shell) {
		VoxelSet out = new VoxelSet();
		ShapeGen.rasterize(ShapeGen.sphere(at, radius, true), (float) shell, out);
		return out;
	}

	// ───────────────────────────── a grab ─────────────────────────────

	/**
	 * A tapered rod from just ahead of {@code at} back along {@code along} for {@code length},
	 * narrowing to three quarters of its radius at the far end.
	 */
	public static VoxelSet peg(Vec3 at, Vec3 along, double length, double girth) {
		// A zero direction falls back to +z, as in wall.
		Vec3 d = along.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : along.normalize();
		// The rod starts 0.4 blocks ahead of at, so it is length + 0.4 blocks long in all.
		Vec3 from = at.add(d.scale(0.4));
		Vec3 to = at.subtract(d.scale(length));
		VoxelSet out = new VoxelSet();
		ShapeGen.rasterize(ShapeGen.loft(from, to, girth, girth * 0.75), 0.0f, out);
		return out;
	}

	// ──────────────────────────── the service ────────────────────────────

	/** A round candle at ({@code x}, {@code z}), spanning sub-voxel layers {@code foot} to {@code top}. */
	public record Candle(double x, double z, double radius, int foot, int top) {

		/**
		 * Both ends are inclusive: foot 12 and top 20 give 9 layers.
		 */
		public int height() { return top - foot + 1; }

		/** Adds one horizontal disc of the candle at sub-voxel layer {@code y}. */
		public void layer(int y, VoxelSet out) {
			// The disc is padded by 0.2 blocks and tested at cell centres. For example, a
			// 0.4-block candle is filled out to 0.6 blocks, which is 2.4 sub-voxels.
			double r = radius + 0.2;
			int ax0 = Mth.floor((x - r) * 4), ax1 = Mth.floor((x + r) * 4);
			int az0 = Mth.floor((z - r) * 4), az1 = Mth.floor((z + r) * 4);
			for (int sx = ax0; sx <= ax1; sx++)
			for (int sz = az0; sz <= az1; sz++) {
				double ex = (sx + 0.5) / 4.0 - x, ez = (sz + 0.5) / 4.0 - z;
				if (ex * ex + ez * ez <= r * r) out.add(sx, y, sz);
			}
		}
	}

	/** A candle stand, the wax drips on its candles, and the candles themselves. */
	public record Service(VoxelSet stand, VoxelSet drips, List<Candle> candles) {

		/** The whole service, as one voxel set — stand, drips and candles. */
		public VoxelSet all() {
			VoxelSet out = new VoxelSet();
			out.addAll(stand);
			out.addAll(drips);
			// Candles are rasterised only here, layer by layer from foot to top, and are never
			// stored in a set of their own.
			for (Candle c : candles) for (int y = c.foot(); y <= c.top(); y++) c.layer(y, out);
			return out;
		}
	}

	private TechniqueGen() {}

	/** Height of the plate's top surface above the base, in blocks. */
	public static final double PLATE_TOP = 3.0;

	/** Ring candles: distance from the centre, radius and height, in blocks. */
	public static final double RING_RADIUS = 2.35, RING_CANDLE = 0.4, RING_HEIGHT = 2.25;

	/** The centre candle: radius and height, in blocks. */
	public static final double CENTRE_CANDLE = 0.6, CENTRE_HEIGHT = 3.0;

	/**
	 * A candle stand: a foot, a narrow stem flaring under a round plate with a raised rim, with
	 * drips hanging off the plate's edge. {@code ringCount} candles stand in a ring on the plate
	 * and one more in the centre, each with two drips running down its side.
	 */
	public static Service service(Vec3 base, int ringCount, long seed) {
		// The same seed gives the same service. The order of draws is angles and lengths, then
		// wobble, then the candle drips, and reordering them changes everything drawn after.
		RandomSource rnd = RandomSource.create(seed);
		double x0 = base.x, z0 = base.z, y0 = base.y;

		final int DRIPS = 14;
		// Drips hanging under the plate's edge, at jittered angles and random lengths.
		final double[] dripAngle = new double[DRIPS];
		final double[] dripLen = new double[DRIPS];
		for (int i = 0; i < DRIPS; i++) {
			// Each drip stays within the first 60% of its own 1/14 sector, so drips never swap
			// order or overlap. Lengths run from 0.25 to 1.15 blocks.
			dripAngle[i] = (i + rnd.nextDouble() * 0.6) * Mth.TWO_PI / DRIPS;
			dripLen[i] = 0.25 + rnd.nextDouble() * 0.9;
		}
		final double wobble = rnd.nextDouble() * Mth.TWO_PI;

		VoxelSet stand = new VoxelSet();
		final double R = 3.4;

		// The 0.3-block margin holds the plate edge's ±0.08 wobble.
		int px0 = Mth.floor((x0 - R - 0.3) * 4), px1 = Mth.floor((x0 + R + 0.3) * 4);
		int pz0 = Mth.floor((z0 - R - 0.3) * 4), pz1 = Mth.floor((z0 + R + 0.3) * 4);
		// py1 is exclusive. With an integer base the last layer centre is t = 3.125, so the rim is
		// a single sub-voxel layer.
		int py0 = Mth.floor(y0 * 4), py1 = Mth.floor((y0 + PLATE_TOP + 0.25) * 4);

		for (int sy = py0; sy < py1; sy++) {
			double t = ((sy + 0.5) / 4.0) - y0;          // height above the base
			for (int sx = px0; sx <= px1; sx++)
			for (int sz = pz0; sz <= pz1; sz++) {
				double dx = (sx + 0.5) / 4.0 - x0;
				double dz = (sz + 0.5) / 4.0 - z0;
				double r = Math.sqrt(dx * dx + dz * dz);
				double ang = Math.atan2(dz, dx);
				double shell = R + 0.08 * Math.sin(ang * 6 + wobble);

				// The foot narrows from 1.75 to 1.4 blocks. The stem is 0.6 blocks and flares from
				// t = 1.9 to 1.14 blocks at t = 2.5.
				boolean solid =
					t < 0.5 ? r < 1.75 - t * 0.7                                    // the foot
					: t < 2.5 ? r < 0.6 + Math.max(0, t - 1.9) * 0.9                // the stem
					: t < PLATE_TOP ? r < shell                                     // the plate
					:           r < shell && r > shell - 0.35;                      // the rim

				// Below the plate, near its edge, a cell is filled where it lies under a drip.
				boolean trickle = t < 2.5 && r < shell && r > shell - 0.3;
				if (!solid && trickle) {
					double widest = 0.2;
					for (int i = 0; i < DRIPS; i++) {
						// The angle difference is wrapped through degrees so drips near ±π still
						// match. ad × r is an arc length, so each drip is 0.4 blocks wide and
						// hangs dripLen below t = 2.5.
						double ad = Math.abs(Mth.wrapDegrees((ang - dripAngle[i]) * 57.2957795f)) * Mth.DEG_TO_RAD;
						if (ad * r < widest && t > 2.5 - dripLen[i]) { solid = true; break; }
					}
				}
				if (solid) stand.add(sx, sy, sz);
			}
		}

		// The ring of candles and one in the middle.
		List<Candle> candles = new ArrayList<>();
		// With an integer base this is the rim's layer, so candles stand from the top layer of the
		// stand.
		int cy = Mth.floor((y0 + PLATE_TOP) * 4);
		// A ringCount of zero or less leaves only the centre candle and never divides by it.
		for (int i = 0; i < ringCount; i++) {
			double ang = i * Mth.TWO_PI / ringCount;
			// round(2.25 × 4) = 9 layers, so top is cy + 8. The centre candle gets 12 layers.
			candles.add(new Candle(x0 + Math.cos(ang) * RING_RADIUS, z0 + Math.sin(ang) * RING_RADIUS,
				RING_CANDLE, cy, cy + (int) Math.round(RING_HEIGHT * 4) - 1));
		}
		candles.add(new Candle(x0, z0, CENTRE_CANDLE, cy, cy + (int) Math.round(CENTRE_HEIGHT * 4) - 1));

		// Two drips per candle, running down its side and ending two layers below its top.
		VoxelSet candleDrips = new VoxelSet();
		for (Candle c : candles) {
			for (int k = 0; k < 2; k++) {
				double a = rnd.nextDouble() * Mth.TWO_PI;
				double r1 = c.radius() + 0.1;
				int sx = Mth.floor((c.x() + Math.cos(a) * r1) * 4);
				int sz = Mth.floor((c.z() + Math.sin(a) * r1) * 4);
				int depth = 2 + rnd.nextInt(4);
				// depth is 2–5, so each drip is 3–6 layers long and ends two layers below the
				// candle top.
				for (int sy = c.top() - 2 - depth; sy <= c.top() - 2; sy++)
					candleDrips.add(sx, sy, sz);
			}
		}

		return new Service(stand, candleDrips, candles);
	}

}
