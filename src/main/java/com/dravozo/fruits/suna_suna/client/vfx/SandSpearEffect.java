package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The sand spear in flight: a blade of two flat planes crossed about the
 * travel line and rolling around it, with a ribbon of grains streaming
 * behind along each plane and grain particles shed along its path.
 * <p>
 * It flies at a fixed velocity and finishes when it hits a block or its
 * lifetime runs out.
 */
public class SandSpearEffect extends VfxEffect
{
	/**
	 * Sets the blade's starting roll.
	 */
	public final long seed;

	private double x, y, z;

	private final Vec3 velocity;

	private final int lifetime;

	private static final float LENGTH = 1.5F;

	private static final float WIDTH = 0.75F;

	private static final int TRAIL = 5;

	/**
	 * The shot's direction and the two axes across it, fixed once; the
	 * trail buffers are refilled every frame.
	 */
	private final Vec3 fwd, side, up;
	private final Vec3[] path = new Vec3[TRAIL];
	private final Vec3[] across = new Vec3[TRAIL];
	private final float[] widths = new float[TRAIL];
	private final float[] alphas = new float[TRAIL];

	/**
	 * The position at the previous tick, for interpolation.
	 */
	private double px, py, pz;

	public SandSpearEffect(Vec3 position, Vec3 velocity, int lifetime,
			long seed)
	{
		this.seed = seed;
		this.velocity = velocity;
		this.lifetime = lifetime;

		// A near-zero velocity falls back to +Z, so normalize never gets a zero vector.
		this.fwd = velocity.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1)
				: velocity.normalize();
		Vec3 sideRaw = new Vec3(-fwd.z, 0, fwd.x);
		// Straight up or down flight leaves no horizontal side, so X is used instead.
		this.side = sideRaw.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0)
				: sideRaw.normalize();
		// Perpendicular to both the travel line and the side.
		this.up = side.cross(fwd).normalize();

		this.x = this.px = position.x;
		this.y = this.py = position.y;
		this.z = this.pz = position.z;
	}

	@Override
	public void tick(ClientLevel level)
	{
		super.tick(level);

		// Saved before moving, so rendering interpolates from the last tick's position.
		px = x;
		py = y;
		pz = z;

		// Lasts two ticks past the lifetime.
		if (age > lifetime + 2)
		{
			finish();
			return;
		}

		/*
		 * Stop at the first block collider along this tick's step.
		 */
		Vec3 from = new Vec3(x, y, z);
		Vec3 to = from.add(velocity);

		// On a hit within this tick's step, the spear finishes without moving there.
		if (PhysicsWorld.clip(level, new ClipContext(from, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				CollisionContext.empty())).getType()
				!= HitResult.Type.MISS)
		{
			finish();
			return;
		}

		x = to.x;
		y = to.y;
		z = to.z;

		/*
		 * Grains shed along the step, except within two blocks of the
		 * camera.
		 */
		if (Minecraft.getInstance().gameRenderer.getMainCamera()
				.getPosition().distanceToSqr(x, y, z) <= 4)
		{
			return;
		}

		int n = Fx.count(2);

		for (int i = 0; i < n; i++)
		{
			double t = Fx.random().nextDouble();

			Fx.spawn(SunaParticles.GRAIN.get(),
					Mth.lerp(t, px, x), Mth.lerp(t, py, y),
					Mth.lerp(t, pz, z),
					velocity.x * 0.1, 0.01, velocity.z * 0.1);
		}
	}

	/**
	 * The blade and the ribbons of grains streaming behind it, built
	 * in world space each frame.
	 */
	@Override
	public void renderTextured(VfxContext context)
	{
		float pt = context.partialTick;
		double sx = Mth.lerp(pt, px, x);
		double sy = Mth.lerp(pt, py, y);
		double sz = Mth.lerp(pt, pz, z);

		// Nothing to draw when the context reports no proximity.
		if (context.proximity(sx, sy, sz, 0.9F, 1.2F, 0) <= 0)
		{
			return;
		}

		float t = age + pt;
		// Grows from a point to its full length over the first ticks.
		float form = Math.min(1, t / 2);
		int light = SandArt.light(sx, sy, sz);

		Vec3 centre = new Vec3(sx, sy, sz);

		// seed & 7 adds a starting roll of 0 to 7 radians.
		float roll = t * 0.25F + (seed & 7);
		// v1 and v2 are up and side turned by the roll. They stay perpendicular to each other and
		// to the travel line.
		Vec3 v1 = up.scale(Mth.cos(roll)).add(side.scale(Mth.sin(roll)));
		Vec3 v2 = up.scale(-Mth.sin(roll)).add(side.scale(Mth.cos(roll)));

		// The blade's ends along the travel line.
		Vec3 tip = centre.add(fwd.scale(0.5 * LENGTH * form));
		Vec3 tail = centre.subtract(fwd.scale(0.5 * LENGTH * form));

		/*
		 * The blade: one quad in each of the two crossed planes.
		 */
		VertexConsumer bt = SandArt.solid(context, SandArt.BLADE);

		for (Vec3 v : new Vec3[] {v1, v2})
		{
			Vec3 w = v.scale(0.5 * WIDTH * form);

			SandArt.quad(context, bt, tail.add(w), tip.add(w),
					tip.subtract(w), tail.subtract(w),
					0, 0, 1, 1, 0xFFFFFFFF, light);
		}

		/*
		 * A ribbon of grains trailing behind the tail in each plane,
		 * narrowing and fading along its length.
		 */
		VertexConsumer wt = SandArt.wispy(context, SandArt.STREAM);

		for (Vec3 v : new Vec3[] {v1, v2})
		{
			for (int i = 0; i < TRAIL; i++)
			{
				// Runs from 0 at the tail to 1 at the trail's end. The divisor needs TRAIL of at
				// least 2.
				float f = i / (float) (TRAIL - 1);

				// At full form the trail reaches 1.6 blocks behind the tail.
				path[i] = tail.subtract(fwd.scale(f * 1.6 * form));
				across[i] = v;
				// Width narrows from 0.14 to 0.07, and alpha fades from 0.75 to 0.
				widths[i] = 0.14F * (1 - f * 0.5F);
				alphas[i] = (1 - f) * 0.75F;
			}

			// The shared buffers are overwritten for the second plane, so ribbon must be finished
			// with them by the time it returns.
			SandArt.ribbon(context, wt, path, across, widths, alphas, TRAIL,
					0.6F, -t * 0.5F, 0xFFFFFF, light);
		}
	}

	@Override
	public double x()
	{
		return x;
	}

	@Override
	public double y()
	{
		return y;
	}

	@Override
	public double z()
	{
		return z;
	}
}
