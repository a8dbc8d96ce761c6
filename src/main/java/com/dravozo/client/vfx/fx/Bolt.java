package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.util.Mth;

/**
 * A jagged procedural bolt. The main stroke is a midpoint-displaced polyline whose endpoints stay
 * fixed while every interior vertex is nudged perpendicular to the bolt axis; forks peel off the
 * main path with their own shorter displacement pass.
 */
public final class Bolt {
	private static final int DEPTH = 5;
	/**
	 * 2^DEPTH + 1 points, so every halving step lands on an integer index.
	 */
	private static final int MAIN = (1 << DEPTH) + 1; // 33
	private static final int FORK_DEPTH = 4;
	private static final int FORK = (1 << FORK_DEPTH) + 1; // 17

	public static final int MAX_FORKS = 5;

	// Main polyline followed by packed forks, relative to the bolt's start.
	private final float[] x = new float[MAIN + MAX_FORKS * FORK];
	private final float[] y = new float[x.length];
	private final float[] z = new float[x.length];
	private double ox, oy, oz; // world anchor of the bolt's start
	private int forks;
	private float length;

	/**
	 * Shared scratch sized for the main stroke; forks use FORK ≤ MAIN, so they fit too.
	 */
	private static final float[] SX = new float[MAIN], SY = new float[MAIN], SZ = new float[MAIN];
	private static final float[] SW = new float[MAIN], SH = new float[MAIN], SA = new float[MAIN];

	public Bolt build(double ax, double ay, double az, double bx, double by, double bz, float rough, int forkCount,
			long seed) {
		ox = ax;
		oy = ay;
		oz = az;
		float dx = (float) (bx - ax), dy = (float) (by - ay), dz = (float) (bz - az);
		length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		// Mixes the seed into xorshift state; seed 0 becomes 1, since xorshift never leaves a zero
		// state.
		long s = seed * 0x9E3779B97F4A7C15L + 1;

		// Main spine: endpoints fixed.
		x[0] = 0;
		y[0] = 0;
		z[0] = 0;
		x[MAIN - 1] = dx;
		y[MAIN - 1] = dy;
		z[MAIN - 1] = dz;
		// Displacement scales with the bolt's length, so rough is a fraction of length.
		s = displace(0, MAIN, rough * length, s);

		// Forks: branch from a main vertex with its own short displaced spark.
		forks = Math.min(MAX_FORKS, forkCount);
		for (int f = 0; f < forks; f++) {
			s = next(s);
			// The branch vertex lands in 3..26, away from both fixed ends.
			int from = Math.min(MAIN - 4, 3 + (int) (unit(s) * (MAIN) * 0.7f));
			int base = MAIN + f * FORK;
			x[base] = x[from];
			y[base] = y[from];
			z[base] = z[from];

			int a = Math.max(0, from - 2), b = Math.min(MAIN - 1, from + 2);
			// Local tangent from vertices two either side; the 1e-5 avoids dividing by zero on a
			// collapsed span.
			float tx = x[b] - x[a], ty = y[b] - y[a], tz = z[b] - z[a];
			float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz) + 1e-5f;
			s = next(s);
			float rx = signed(s), ry = signed(s >>> 21), rz = signed(s >>> 40);
			// Fork length is 16% to 38% of the bolt's length.
			float len = length * (0.16f + 0.22f * unit(s >>> 11));
			// Tangent plus up to 0.9 random per axis, so forks lean along the bolt's direction.
			float fx = tx / tl + rx * 0.9f, fy = ty / tl + ry * 0.9f, fz = tz / tl + rz * 0.9f;
			float fl = Mth.sqrt(fx * fx + fy * fy + fz * fz) + 1e-5f;
			x[base + FORK - 1] = x[from] + fx / fl * len;
			y[base + FORK - 1] = y[from] + fy / fl * len;
			z[base + FORK - 1] = z[from] + fz / fl * len;
			s = displace(base, FORK, rough * len * 1.2f, s);
		}
		return this;
	}

	/** Midpoint-displace the {@code [base, base+count)} range between its fixed ends. */
	private long displace(int base, int count, float disp, long s) {
		float dx = x[base + count - 1] - x[base], dy = y[base + count - 1] - y[base],
				dz = z[base + count - 1] - z[base];
		float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz) + 1e-5f;
		dx /= dl;
		dy /= dl;
		dz /= dl;
		// For 33 points, steps run 16, 8, 4, 2, 1; both ends of each midpoint are already set. The
		// removed along-axis component keeps offsets perpendicular to the whole range's chord.
		for (int step = (count - 1) / 2; step >= 1; step /= 2) {
			for (int i = step; i < count - 1; i += step * 2) {
				int p = base + i, a = p - step, b = p + step;
				s = next(s);
				float rx = signed(s), ry = signed(s >>> 21), rz = signed(s >>> 40);
				float along = rx * dx + ry * dy + rz * dz;
				rx -= along * dx;
				ry -= along * dy;
				rz -= along * dz;
				x[p] = (x[a] + x[b]) * 0.5f + rx * disp;
				y[p] = (y[a] + y[b]) * 0.5f + ry * disp;
				z[p] = (z[a] + z[b]) * 0.5f + rz * disp;
			}
			// Each finer level gets 56% of the previous displacement.
			disp *= 0.56f;
		}
		return s;
	}

	public float length() {
		return length;
	}

	/**
	 * World point at {@code along} in [0,1] (0 = the bolt's start, 1 = its end) on the main stroke.
	 */
	public void point(float along, double[] out) {
		// Snaps to the nearest vertex; there is no interpolation between vertices.
		int i = Mth.clamp(Math.round(along * (MAIN - 1)), 0, MAIN - 1);
		out[0] = ox + x[i];
		out[1] = oy + y[i];
		out[2] = oz + z[i];
	}

	/** Render the stroke at world-origin {@code (ox,oy,oz)}, in the frame's floating render space. */
	public void render(VfxFrame f, float width, float alpha, float heat) {
		if (alpha <= 0.01f)
			return;
		float rx = f.rx(ox), ry = f.ry(oy), rz = f.rz(oz);
		// Main stroke, then the thinner, fainter forks.
		strip(f, 0, MAIN, rx, ry, rz, width, alpha, heat, 0.25f);
		for (int k = 0; k < forks; k++) {
			strip(f, MAIN + k * FORK, FORK, rx, ry, rz, width * 0.55f, alpha * 0.85f, heat * 0.95f, 0.9f);
		}
	}

	private void strip(VfxFrame f, int base, int count, float rx, float ry, float rz, float width, float alpha,
			float heat, float taper) {
		if (!f.allowMesh())
			return;
		float time = f.time;
		for (int i = 0; i < count; i++) {
			float t = (float) i / (count - 1);
			SX[i] = rx + x[base + i];
			SY[i] = ry + y[base + i];
			SZ[i] = rz + z[base + i];
			// Width tapers but never below 8% of the base.
			SW[i] = width * Math.max(0.08f, 1 - taper * t);
			SH[i] = heat * 0.82f;
			SA[i] = alpha * VfxWorld.nearFade(SX[i], SY[i], SZ[i]);
		}
		float uRate = 0.14f;
		// Outer strand.
		BufferBuilder b = f.mesh(MeshTex.LANCE);
		MeshWriter.strip(b, count, SX, SY, SZ, SW, SH, SA, -time * 0.9f, uRate, 0xFFFFFF, 1, 2.4f);
		// Narrow, hotter core.
		for (int i = 0; i < count; i++) {
			SW[i] *= 0.26f;
			SH[i] = heat * 1.25f;
		}
		// The core reuses the outer strand's positions and alpha at 26% width, written to the same
		// buffer.
		MeshWriter.strip(b, count, SX, SY, SZ, SW, SH, SA, -time * 1.4f, uRate, 0xFFFFFF, 1, 3.6f);
	}

	// xorshift64 step — a deterministic stream from the seed.
	private static long next(long s) {
		s ^= s << 13;
		s ^= s >>> 7;
		s ^= s << 17;
		return s;
	}

	private static float unit(long s) {
		// The low 24 bits over 2^24 give a value in [0, 1).
		return (int) (s & 0xFFFFFF) / 16777216.0f;
	}

	private static float signed(long s) {
		return unit(s) * 2 - 1;
	}
}
