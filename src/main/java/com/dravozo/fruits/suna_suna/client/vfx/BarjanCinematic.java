/*
 * Drives a sand wave whose centre moves by a fixed velocity each tick and stops when a
 * block-collider clip from the centre hits something or when stop is called with this wave's seed.
 * On stopping it throws a burst of dust along its front, and it finishes on the next tick. tick
 * stores the previous centre before moving, and render interpolates between the two with the
 * frame's partial tick. render then rebuilds the curved front each frame from lead, depth and
 * across. One set of per-point scratch arrays is refilled for each stream and band drawn in a
 * render call.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.core.physics.PhysicsWorld;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * 巴尔欣沙丘：沿直线推进的弧形沙浪，碰到方块即停下并溅起沙尘。
 *
 * 主体由 26 段组成，前缘两端向后弯，中间向后塌陷形成背脊弧线。
 */
public class BarjanCinematic extends SandCinematic {

	private static final int SEGMENTS = 26;
	private static final int TRAIL = 8;
	private static final float ARC = 1.08F;

	private final Vec3 velocity;
	private final Vec3 dir;
	private final Vec3 side;
	private final Vec3 normal;
	private final float half;
	private final int lifetime;

	private double cx;
	private double cy;
	private double cz;
	private double pcx;
	private double pcy;
	private double pcz;
	/**
	 * Stays -1 while moving; otherwise holds the age at which the wave stopped.
	 */
	private int stoppedAt = -1;

	/**
	 * Scratch point buffers sized for SEGMENTS + 1 front points; the horn trails reuse only their
	 * first TRAIL entries.
	 */
	private final double[] px = new double[SEGMENTS + 1];
	private final double[] py = new double[SEGMENTS + 1];
	private final double[] pz = new double[SEGMENTS + 1];
	private final float[] ax = new float[SEGMENTS + 1];
	private final float[] ay = new float[SEGMENTS + 1];
	private final float[] az = new float[SEGMENTS + 1];
	private final float[] widths = new float[SEGMENTS + 1];
	private final float[] alphas = new float[SEGMENTS + 1];

	public BarjanCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
		super(level, anchor, params);
		this.velocity = params.dir();
		// Falls back to +Z when the velocity is near zero (squared length under 1e-6), so
		// normalize never runs on a near-zero vector.
		this.dir = velocity.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : velocity.normalize();
		Vec3 s0 = new Vec3(dir.x, 0, dir.z);
		// Rotates dir's horizontal part by a quarter turn, so dir (0,0,1) gives side (-1,0,0). A
		// near-vertical dir falls back to +X.
		this.side = s0.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
				: new Vec3(-s0.z, 0, s0.x).normalize();
		// For dir (0,0,1) and side (-1,0,0) this gives (0,1,0), so normal points up for level
		// motion.
		this.normal = side.cross(dir).normalize();
		// Half-width of the front is never below 1; a power of 6 gives 3.
		this.half = Math.max(1.0F, params.power() * 0.5F);
		this.lifetime = params.extra();
		Vec3 s = params.pos();
		cx = pcx = s.x;
		cy = pcy = s.y;
		cz = pcz = s.z;
	}

	@Override
	protected boolean followsCaster() {
		return false;
	}

	/**
	 * Finds the live wave with a matching seed and stops it at the given point; does nothing when
	 * no wave matches.
	 */
	public static void stop(long seed, Vec3 at) {
		BarjanCinematic c = VfxDirector.find(BarjanCinematic.class, b -> b.seed == seed);
		if (c != null) {
			c.stopAt(at);
		}
	}

	private void stopAt(Vec3 at) {
		// Only the first stop counts, so a repeat call neither moves the wave nor spawns a second
		// burst.
		if (stoppedAt >= 0) {
			return;
		}
		stoppedAt = age;
		cx = pcx = at.x;
		cy = pcy = at.y;
		cz = pcz = at.z;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		int tint = lit(level, cx, cy, cz);
		float spread = spread(age);
		int n = VfxSettings.count(16);
		for (int i = 0; i < n; i++) {
			// Spreads the burst over the whole front, s from -1 to 1. Calls such as spread(0.06)
			// take a double literal, which cannot narrow to float, so they resolve to another
			// spread overload rather than the float one below.
			Vec3 p = lead(random.nextDouble() * 2.0 - 1.0, cx, cy, cz, spread);
			puff(random, p.x, p.y, p.z,
					dir.x * 0.08 + spread(0.06), 0.03, dir.z * 0.08 + spread(0.06), tint)
					.size(1.3F);
			grains(random, p.x, p.y, p.z,
					dir.x * 0.15 + spread(0.2), 0.08 + random.nextDouble() * 0.15,
					dir.z * 0.15 + spread(0.2), tint);
		}
	}

	/** 砂带展开：刚开始收束如箭，3 tick 铺满。 */
	private static float spread(float t) {
		// Worked values: t=0 gives 0.35, t=1.5 gives 0.675, and t≥3 gives 1.0.
		return 0.35F + 0.65F * Math.min(1.0F, t / 3.0F);
	}

	/** s∈[-1,1] 前缘上的点，两端向后弯。 */
	private Vec3 lead(double s, double x0, double y0, double z0, float spread) {
		// Offset along side is s·h and the pull back along dir is 0.45·h·s². With half=2 and
		// spread=1, s=±1 lands 2 out and 0.9 back, while s=0 is the centre.
		double h = half * spread;
		double trail = 0.45 * h * s * s;
		return new Vec3(x0 + side.x * s * h - dir.x * trail, y0 + side.y * s * h - dir.y * trail,
				z0 + side.z * s * h - dir.z * trail);
	}

	/** 前缘往后塌进的量——形成背脊弧线。 */
	private double depth(double s, float spread) {
		// Greatest at s=0 and zero at both ends; with half=2 and spread=1 the centre depth is 0.9.
		return 0.45 * half * spread * Math.pow(Math.max(0.0, 1.0 - s * s), 0.75);
	}

	/** 前缘弧线在 s 处垂直于弧线、朝前的方向。 */
	private Vec3 across(double s, float spread) {
		double h = half * spread;
		// This is the derivative of lead with respect to s: side·h minus dir·0.9·h·s.
		Vec3 tangent = side.scale(h).subtract(dir.scale(0.9 * h * s));
		Vec3 c = normal.cross(tangent);
		c = c.lengthSqr() < 1.0E-8 ? dir : c.normalize();
		// Crossing with normal gives the in-plane perpendicular; it is flipped so it always points
		// forward along dir.
		return c.dot(dir) < 0 ? c.reverse() : c;
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);
		// Saves the centre before moving so render can interpolate from the previous tick.
		pcx = cx;
		pcy = cy;
		pcz = cz;

		// A wave stopped during the last tick, or older than lifetime + 10, finishes here without
		// moving.
		if (stoppedAt >= 0 || age > lifetime + 10) {
			finish();
			return;
		}

		Vec3 from = new Vec3(cx, cy, cz);
		Vec3 to = from.add(velocity);
		// Any hit stops the wave at its current centre, not at the hit point.
		HitResult hit = PhysicsWorld.clip(level, new ClipContext(from, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		if (hit.getType() != HitResult.Type.MISS) {
			stopAt(from);
			return;
		}
		cx = to.x;
		cy = to.y;
		cz = to.z;
		int tint = lit(level, cx, cy, cz);
		float sp = spread(age);
		Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

		// 前缘后方散落的沙尘与沙粒，太靠近镜头的跳过。
		int n = VfxSettings.count(8);
		for (int i = 0; i < n; i++) {
			double s = random.nextDouble() * 2.0 - 1.0;
			// Pushes particles behind the front by 0.6 to 1.1 times the local depth.
			Vec3 p = lead(s, cx, cy, cz, sp).subtract(dir.scale(depth(s, sp) * (0.6 + random.nextDouble() * 0.5)));
			// Skips points within 2 blocks of the camera (squared distance 4).
			if (p.distanceToSqr(camera) < 4.0)
				continue;
			// Indices 0, 3 and 6 spawn puffs; the rest spawn grains.
			if (i % 3 == 0) {
				puff(random, p.x, p.y, p.z,
						velocity.x * 0.15, -0.01, velocity.z * 0.15, tint).size(0.9F);
			} else {
				grains(random, p.x, p.y, p.z,
						velocity.x * 0.3 + spread(0.05), -0.03, velocity.z * 0.3 + spread(0.05), tint);
			}
		}
		// Adds one streak on every even age, from the inner 80% of the front.
		if (age % 2 == 0) {
			Vec3 p = lead(random.nextDouble() * 1.6 - 0.8, cx, cy, cz, sp);
			streak(p.x, p.y, p.z, velocity.x * 0.7, 0.0, velocity.z * 0.7, tint);
		}

		// 前缘卷沙。
		int m = VfxSettings.count(5);
		for (int i = 0; i < m; i++) {
			// Stratifies s so each of the m puffs gets its own slice; with m=5, i=0 falls in
			// [-1,-0.6).
			double s = (i + random.nextDouble()) / Math.max(1, m) * 2.0 - 1.0;
			Vec3 p = lead(s * 0.95, cx, cy, cz, sp).subtract(dir.scale(depth(s, sp) * 0.3));
			// Puffs are only spawned more than √6 (about 2.45) blocks from the camera.
			if (p.distanceToSqr(camera) > 6.0) {
				puff(random, p.x, p.y + spread(0.15), p.z,
						velocity.x * 0.2, 0.01, velocity.z * 0.2, tint).size(1.1F + 0.5F * (float) (1.0 - s * s));
			}
		}

		// Five shadows at s = -0.84, -0.42, 0, 0.42 and 0.84.
		for (int i = -2; i <= 2; i++) {
			Vec3 p = lead(i * 0.42, cx, cy, cz, sp).subtract(dir.scale(depth(i * 0.42, sp) * 0.4));
			shadow(level, p.x, p.y, p.z, 2.2F, 0.8F);
		}

		double g = VfxWorld.ground(level, cx, cy, cz, 4);
		// A NaN ground height skips the lift; otherwise dust rises only when the centre is less
		// than 3.2 above ground.
		if (!Double.isNaN(g) && cy - g < 3.2) {
			// 1 at ground level, 0 at 3.2 above; a height of 1.6 gives 0.5, so count(1.5).
			float near = (float) (1.0 - (cy - g) / 3.2);
			int lift = VfxSettings.count(3 * near);
			for (int i = 0; i < lift; i++) {
				double s = random.nextDouble() * 2.0 - 1.0;
				Vec3 p = lead(s, cx, g, cz, sp).subtract(dir.scale(depth(s, sp) * random.nextDouble()));
				plume(random, p.x, g + 0.2, p.z,
						velocity.x * 0.08 + side.x * s * 0.08, 0.05 + 0.05 * near,
						velocity.z * 0.08 + side.z * s * 0.08, tint).size(0.8F + 0.6F * near).alpha(0.85F);
			}
		}
	}

	@Override
	public void render(VfxFrame f) {
		// A stopped wave draws nothing.
		if (stoppedAt >= 0)
			return;
		float pt = f.partial;
		double x0 = Mth.lerp(pt, pcx, cx);
		double y0 = Mth.lerp(pt, pcy, cy);
		double z0 = Mth.lerp(pt, pcz, cz);
		float rx = f.rx(x0);
		float ry = f.ry(y0);
		float rz = f.rz(z0);
		float d2 = rx * rx + ry * ry + rz * rz;
		// Draws nothing while (rx, ry, rz) is shorter than 2. near ramps from 0 at length 2 to 1
		// at 3.5, so a length of 2.75 gives 0.5.
		if (d2 < 4.0F)
			return;
		float near = Mth.clamp((Mth.sqrt(d2) - 2.0F) / 1.5F, 0.0F, 1.0F);

		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float t = age + pt;
		float sp = spread(t);
		int tint = lit(level, x0, y0, z0);
		float arc = half * sp * ARC;

		// 主体：上下两片透镜状沙面。
		if (f.allowMesh()) {
			BufferBuilder b = f.mesh(MeshTex.SAND_SHEET);
			final int rows = 4;
			// sign -1 and +1 build the two sheets on opposite sides of normal.
			for (int sign = -1; sign <= 1; sign += 2) {
				for (int i = 0; i < SEGMENTS; i++) {
					double s0 = (i / (double) SEGMENTS * 2 - 1) * 0.97;
					double s1 = ((i + 1) / (double) SEGMENTS * 2 - 1) * 0.97;
					// u grows with |s|, so the texture mirrors about the centre and scrolls back
					// at 0.25 per tick.
					float u0 = (float) Math.abs(s0) * arc * 0.5F - t * 0.25F;
					float u1 = (float) Math.abs(s1) * arc * 0.5F - t * 0.25F;
					// Rows run across the section from ridge (c=0) to base (c=1).
					for (int r = 0; r < rows; r++) {
						float c0 = r / (float) rows;
						float c1 = (r + 1) / (float) rows;
						lens(q00, s0, c0, sign, x0, y0, z0, sp);
						lens(q01, s1, c0, sign, x0, y0, z0, sp);
						lens(q11, s1, c1, sign, x0, y0, z0, sp);
						lens(q10, s0, c1, sign, x0, y0, z0, sp);
						// Alpha drops toward the base. For the last row, c0=0.75 gives smooth
						// 0.417, so fa = 0.583·near.
						float fa = near * (1.0F - smooth(c0));
						float fb = near * (1.0F - smooth(c1));
						SandDraw.quad(b, f, q00, q01, q11, q10,
								u0, c0 * 0.6F, u1, c1 * 0.6F, tint, fa, fb);
					}
				}
			}
		}

		// 犁尖：前缘一条窄沙线。
		for (int i = 0; i <= SEGMENTS; i++) {
			double s = (i / (double) SEGMENTS * 2 - 1) * 0.95;
			Vec3 p = lead(s, x0, y0, z0, sp).add(across(s, sp).scale(0.04));
			px[i] = p.x;
			py[i] = p.y;
			pz[i] = p.z;
			// Width is 0.12 at the centre and about 0.054 at s=±0.95.
			widths[i] = (float) (0.05 + 0.07 * (1.0 - Math.abs(s)));
			alphas[i] = 0.95F * near;
		}
		SandDraw.stream(f, SEGMENTS + 1, px, py, pz, widths, alphas,
				-t * 0.4F, 0.25F, scale(tint, 1.15F));

		// 同一条前缘上再画一条更宽的沙流：中间最宽，略微抬高。
		for (int i = 0; i <= SEGMENTS; i++) {
			double s = (i / (double) SEGMENTS * 2 - 1) * 0.95;
			// Keeps px and pz from the previous loop and only lifts py, so the wide stream follows
			// the narrow line exactly; that loop must run first. Width goes from 0.38 at the
			// centre to about 0.18 at the ends.
			widths[i] = (float) (0.16 + 0.22 * (1.0 - s * s));
			alphas[i] = (float) (0.75 * Math.pow(1.0 - s * s, 0.30)) * near;
			py[i] += 0.04;
		}
		SandDraw.stream(f, SEGMENTS + 1, px, py, pz, widths, alphas,
				-t * 0.55F + 0.3F, 0.30F, tint);

		// 两层沙带沿前缘弧线滚动。
		for (int layer = 0; layer < 2; layer++) {
			for (int i = 0; i <= SEGMENTS; i++) {
				// Layer 0 sits 0.55 of the depth back and 0.06 below along normal; layer 1 sits
				// 0.70 back and 0.06 above.
				double s = (i / (double) SEGMENTS * 2 - 1) * 0.97;
				double dep = depth(s, sp);
				Vec3 p = lead(s, x0, y0, z0, sp)
						.subtract(dir.scale(dep * (0.55 + 0.15 * layer)))
						.add(normal.scale((layer - 0.5) * 0.12));
				Vec3 c = across(s, sp);
				px[i] = p.x;
				py[i] = p.y;
				pz[i] = p.z;
				ax[i] = (float) c.x;
				ay[i] = (float) c.y;
				az[i] = (float) c.z;
				widths[i] = (float) (dep * 0.45 + 0.05);
				alphas[i] = (float) ((0.85 - 0.25 * layer) * Math.pow(1.0 - s * s, 0.4)) * near;
			}
			SandDraw.band(f, MeshTex.SAND_STREAM, SEGMENTS + 1, px, py, pz, ax, ay, az,
					widths, alphas, -t * (0.45F + 0.1F * layer) + layer,
					arc / SEGMENTS * 2, tint, true);
		}

		// 两侧外翻的沙角：从两端向后拖出并轻微摆动。
		for (int horn = -1; horn <= 1; horn += 2) {
			// Each horn starts at s=±0.96 and trails 3 blocks back and 0.45 outward over TRAIL
			// points, swaying up to 0.12 along normal.
			Vec3 tip = lead(horn * 0.96, x0, y0, z0, sp);
			for (int i = 0; i < TRAIL; i++) {
				float q = i / (float) (TRAIL - 1);
				Vec3 p = tip.subtract(dir.scale(q * 3.0))
						.add(side.scale(horn * q * 0.45))
						.add(normal.scale(Mth.sin(t * 0.7F + q * 4 + horn) * 0.12F));
				px[i] = p.x;
				py[i] = p.y;
				pz[i] = p.z;
				widths[i] = 0.10F + 0.20F * q;
				alphas[i] = (1.0F - q) * 0.75F * near;
			}
			SandDraw.stream(f, TRAIL, px, py, pz, widths, alphas,
					-t * 0.5F + horn, 0.35F, tint);
		}
	}

	/**
	 * Corner buffers that lens rewrites for every quad in render.
	 */
	private final double[] q00 = new double[3];
	private final double[] q01 = new double[3];
	private final double[] q11 = new double[3];
	private final double[] q10 = new double[3];

	/**
	 * Smoothstep: 0 up to c=0.55, rising to 1 at c=1.
	 */
	private static float smooth(float c) {
		float k = Mth.clamp((c - 0.55F) / 0.45F, 0.0F, 1.0F);
		return k * k * (3.0F - 2.0F * k);
	}

	/** 横截面"透镜"：两片扁平沙从脊线(c=0)慢慢卷到底边(c=1)。 */
	private void lens(double[] out, double s, float c, int side, double x0, double y0, double z0, float sp) {
		// The int parameter side shadows the side field here and only picks which sheet to draw.
		// Thickness is zero at the ridge, and it closes again from c≈0.87, where min(1, 1.15c)
		// reaches 1, so the two sheets meet at both edges.
		Vec3 p = lead(s, x0, y0, z0, sp).subtract(dir.scale(depth(s, sp) * c * 0.85));
		double thick = 0.24 * Math.pow(Math.max(0.0, 1.0 - s * s), 0.6)
				* Math.pow(Math.sin(Math.PI * Math.min(1.0, c * 1.15)), 0.7) * sp;
		out[0] = p.x + normal.x * thick * side;
		out[1] = p.y + normal.y * thick * side;
		out[2] = p.z + normal.z * thick * side;
	}

	private static double[] arr(Vec3 v) {
		return new double[]{ v.x, v.y, v.z };
	}

	@Override
	public double x() {
		return cx;
	}

	@Override
	public double y() {
		return cy;
	}

	@Override
	public double z() {
		return cz;
	}
}
