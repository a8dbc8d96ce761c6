package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;

import net.minecraft.util.Mth;

/**
 * One soft arc strip winding along a plane — the shared primitive behind {@link ArcBurst}. Plane-
 * relative args keep the burst decision (which arc, when) out of the draw.
 */
public final class ArcStrip {
	public static final int MAX_POINTS = 64;

	/**
	 * Scratch shared by every draw call; its contents only hold within one call.
	 */
	private static final float[] SX = new float[MAX_POINTS];
	private static final float[] SY = new float[MAX_POINTS];
	private static final float[] SZ = new float[MAX_POINTS];
	private static final float[] SW = new float[MAX_POINTS];
	private static final float[] SH = new float[MAX_POINTS];
	private static final float[] SA = new float[MAX_POINTS];

	private ArcStrip() {
	}

	/**
	 * Draw one arc. {@code cx,cy,cz} centre in the frame's render space; {@code ux,uy,uz} the arc's
	 * in-plane zero direction; {@code vx,vy,vz} a second in-plane direction; {@code radius} the arc's
	 * size; {@code head} the angle the head starts at; {@code arc} the signed sweep; {@code width}
	 * plane units; {@code heat} negative to draw untinted; {@code alpha} the visual strength.
	 */
	public static void draw(VfxFrame f, MeshTex tex, float cx, float cy, float cz, float ux, float uy, float uz,
			float vx, float vy, float vz, float radius, float head, float arc, float width, float heat, float alpha,
			int palette, float emissive, int rgb, float scroll, int points) {
		// At least 2 points so n - 1 is never zero, and at most MAX_POINTS so the scratch arrays
		// fit.
		int n = Mth.clamp(points, 2, MAX_POINTS);
		if (alpha <= 0.01f || radius <= 0.01f || !f.allowMesh()) {
			return;
		}
		for (int k = 0; k < n; k++) {
			float along = (float) k / (n - 1);
			float a = head - along * arc;
			// Toward the tail, radius shrinks 10%, width to 28% and heat to 55%; alpha falls as
			// keep^1.5 to 0.
			float r = radius * (1 - 0.10f * along);
			float c = Mth.cos(a), s = Mth.sin(a);
			SX[k] = cx + (ux * c + vx * s) * r;
			SY[k] = cy + (uy * c + vy * s) * r;
			SZ[k] = cz + (uz * c + vz * s) * r;
			SW[k] = width * (1 - 0.72f * along);
			SH[k] = heat < 0 ? -1 : heat * (1 - 0.45f * along);
			float keep = 1 - along;
			SA[k] = alpha * keep * (float) Math.sqrt(keep) * VfxWorld.nearFade(SX[k], SY[k], SZ[k]);
		}
		// Texture repeat per segment is arc length over 8 widths, floored at 0.05; a sweep of 4.08
		// at radius 1 with 36 points and width 0.3 gives 0.1166 / 2.4 ≈ 0.049.
		float du = Math.abs(arc) * radius / (n - 1) / Math.max(0.05f, width * 8f);
		MeshWriter.strip(f.mesh(tex), n, SX, SY, SZ, SW, SH, SA, scroll, du, rgb, Math.max(0, palette), emissive);
	}

	/**
	 * The plane of a great circle given its spherical tilt and azimuth: writes an in-plane unit axis u
	 * and the second in-plane axis v = n x u into {@code out} = {ux,uy,uz,vx,vy,vz}. Azimuth rotates
	 * about the world up.
	 */
	public static void plane(float tilt, float azimuth, float[] out) {
		float nx = Mth.sin(tilt) * Mth.cos(azimuth), ny = Mth.cos(tilt), nz = Mth.sin(tilt) * Mth.sin(azimuth);
		// u = (-nz, 0, nx) is horizontal and perpendicular to the normal. Its length is sin(tilt),
		// so near tilt 0 it falls back to the x axis.
		float ux = -nz, uy = 0, uz = nx;
		float ul = Mth.sqrt(ux * ux + uz * uz);
		if (ul < 1e-4f) {
			ux = 1;
			uz = 0;
			ul = 1;
		}
		ux /= ul;
		uz /= ul;
		out[0] = ux;
		out[1] = uy;
		out[2] = uz;
		// v = n × u is unit length because n and u are unit and perpendicular.
		out[3] = ny * uz - nz * uy;
		out[4] = nz * ux - nx * uz;
		out[5] = nx * uy - ny * ux;
	}
}
