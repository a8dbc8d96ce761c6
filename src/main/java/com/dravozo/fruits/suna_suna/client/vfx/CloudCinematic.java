/*
 * Keeps a sand cloud around a player while that player's client movement mode is the sand-cloud
 * mode, and draws a trail behind them. tick copies the caster's position, raised 0.9, into a
 * 12-entry history and spawns particles around it. It starts an 8-tick fade once the caster is
 * missing, not a player, removed or out of that mode, and then finishes. render fades in over 5
 * ticks, or out from leftAt, and draws one stream from the caster's interpolated position back
 * through the history. of() returns only a cloud that is not fading.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.logia.LogiaMovementClient;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.suna_suna.SandTravel;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 沙云位移：施法者处于沙云移动模式时，身边环绕一团沙云并拖出尾迹。
 *
 * 分两半:
 *  - tick 记录位置历史并生成粒子；施法者离开沙云模式后淡出。
 *  - render 把位置插在帧间，用同一串尾迹点画成一条沙流。
 */
public class CloudCinematic extends SandCinematic {

	private static final int TAIL = 12;

	/**
	 * Stays -1 while active; otherwise holds the age at which fading began.
	 */
	private int leftAt = -1;
	private double cx;
	private double cy;
	private double cz;
	private double pcx;
	private double pcy;
	private double pcz;
	/**
	 * Number of valid history entries, capped at TAIL.
	 */
	private int recorded;
	private final double[] hx = new double[TAIL];
	private final double[] hy = new double[TAIL];
	private final double[] hz = new double[TAIL];

	private final double[] px = new double[TAIL + 1];
	private final double[] py = new double[TAIL + 1];
	private final double[] pz = new double[TAIL + 1];
	private final float[] widths = new float[TAIL + 1];
	private final float[] alphas = new float[TAIL + 1];

	public CloudCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
		super(level, anchor, params);
		cx = pcx = x;
		cy = pcy = y + 0.9;
		cz = pcz = z;
	}

	@Nullable
	public static CloudCinematic of(Entity e) {
		return VfxDirector.find(CloudCinematic.class, c -> c.follows(e) && c.leftAt < 0);
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);
		// Saves the centre before updating so render can interpolate when there is no caster.
		pcx = cx;
		pcy = cy;
		pcz = cz;

		Entity e = caster(level);
		// Any of these starts the fade once; finish comes 8 ticks later, matching render's 8-tick
		// fade-out. A fading cloud fades on even if the caster is back in Cloud mode, as of() has
		// a new one follow them then.
		if (leftAt >= 0 || !(e instanceof Player player) || e.isRemoved()
				|| !SandTravel.CLOUD.id().equals(LogiaMovementClient.modeOf(player))) {
			if (leftAt < 0)
				leftAt = age;
			if (age - leftAt > 8)
				finish();
			return;
		}

		cx = e.getX();
		cy = e.getY() + 0.9;
		cz = e.getZ();
		// Shifts the history one slot toward the tail, dropping the oldest entry; the newest
		// always sits at index 0.
		System.arraycopy(hx, 0, hx, 1, TAIL - 1);
		System.arraycopy(hy, 0, hy, 1, TAIL - 1);
		System.arraycopy(hz, 0, hz, 1, TAIL - 1);
		hx[0] = cx;
		hy[0] = cy;
		hz[0] = cz;
		recorded = Math.min(TAIL, recorded + 1);

		int tint = lit(level, cx, cy, cz);
		boolean inside = firstPersonCaster();
		Vec3 v = e.getDeltaMovement();
		// A first-person caster gets fewer particles, placed 1.6 to 2.2 out, and faint ones at
		// alpha 0.35; others get up to 7 per tick, placed 0.15 to 0.9 out.
		int n = VfxSettings.count(inside ? 1 : 7);
		for (int i = 0; i < n; i++) {
			Vec3 d = jitter(random, Vec3.ZERO, 1.0F); // 随机方向偏移
			double r = inside ? 1.6 + random.nextDouble() * 0.6 : 0.15 + random.nextDouble() * 0.75;
			double sx = cx + d.x * r;
			double sy = cy + d.y * r * 0.7;
			double sz = cz + d.z * r;
			// 粒子跟着施法者速度走，再带一点切向漂移。
			double tang = 0.08;
			// (-d.z, d.x) is d turned a quarter in the horizontal plane, so particles swirl around
			// the caster.
			plume(random, sx, sy, sz,
					v.x * 0.6 - d.z * tang, v.y * 0.4 + 0.005, v.z * 0.6 + d.x * tang, tint)
					.size(inside ? 0.8F : 0.8F + random.nextFloat() * 0.5F)
					.life(0.4F)
					.alpha(inside ? 0.35F : 1.0F);
			if (!inside && i % 3 == 0) {
				puff(random, sx, sy, sz, v.x * 0.3 - d.z * 0.12, 0.01, v.z * 0.3 + d.x * 0.12, tint)
						.size(0.7F);
			}
		}
		for (int i = 0; i < VfxSettings.count(inside ? 1 : 3); i++) {
			grains(random, cx + spread(0.8), cy - 0.4 + spread(0.3), cz + spread(0.8),
					v.x * 0.5 + spread(0.03), -0.04, v.z * 0.5 + spread(0.03), tint);
		}
		shadow(level, cx, cy, cz, 2.2F, 0.8F);
	}

	@Override
	public void render(VfxFrame f) {
		float pt = f.partial;
		float t = age + pt;
		// Fades in linearly, so t=2.5 gives 0.5. When fading out, 4 ticks after leftAt gives 0.5.
		float fade = leftAt < 0
				? Math.min(1.0F, t / 5.0F)
				: Math.max(0.0F, 1.0F - ((age - leftAt) + pt) / 8.0F);
		if (fade <= 0.01F)
			return;

		// 有施法者时用 entityPartial 按实体插值，贴住此刻的实体位置；否则用记录的位置插值。
		Entity e = caster();
		double ex = e != null ? Mth.lerp(f.entityPartial, e.xo, e.getX()) : Mth.lerp(pt, pcx, cx);
		double ey = e != null ? Mth.lerp(f.entityPartial, e.yo, e.getY()) + 0.9 : Mth.lerp(pt, pcy, cy);
		double ez = e != null ? Mth.lerp(f.entityPartial, e.zo, e.getZ()) : Mth.lerp(pt, pcz, cz);

		ClientLevel level = Minecraft.getInstance().level;
		int tint = level != null ? lit(level, ex, ey, ez) : 0xFFFFFF;

		firstPersonCaster();
		// Needs at least 3 recorded positions before a trail is drawn.
		if (recorded >= 3) {
			int n = 0;
			px[n] = ex;
			py[n] = ey;
			pz[n] = ez;
			widths[n] = 0.6F;
			alphas[n] = 0.75F * fade;
			n++;
			// Starts at 1 because the live interpolated point replaces history slot 0. q=i/11, so
			// width grows from 0.6 to 1.1 and alpha reaches 0 at i=11.
			for (int i = 1; i < recorded; i++) {
				float q = i / (float) (TAIL - 1);
				px[n] = hx[i];
				py[n] = hy[i];
				pz[n] = hz[i];
				widths[n] = 0.6F + 0.5F * q;
				alphas[n] = (1.0F - q) * (1.0F - q) * 0.7F * fade; // 云尾很淡
				n++;
			}
			SandDraw.stream(f, n, px, py, pz, widths, alphas, -t * 0.25F, 0.30F, tint);
		}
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
