package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The sand rising around the caster while the attack charges: lumps of it
 * coming out of the ground in an arc in front of them, tracking the caster
 * as they move and sinking back once stopped.
 */
public class SandRiseEffect extends VfxEffect
{
	private final Entity caster;
	private final int duration;

	private double x, y, z;

	/**
	 * Number of sand lumps in the arc.
	 */
	private static final int LUMPS = 9;

	/**
	 * This is -1 until stop(), then the age at which it was stopped.
	 */
	private int stoppedAt = -1;

	public SandRiseEffect(Entity caster, int duration)
	{
		this.caster = caster;
		// At least 1, so charge() never divides by zero.
		this.duration = Math.max(1, duration);
		this.x = caster.getX();
		this.y = caster.getY();
		this.z = caster.getZ();
	}

	/**
	 * Whether this rise belongs to the given entity.
	 */
	public boolean follows(Entity caster)
	{
		return this.caster == caster;
	}

	public void stop()
	{
		// Repeated stops keep the first tick, so the sink is not restarted.
		if (stoppedAt < 0)
		{
			stoppedAt = age;
		}
	}

	/**
	 * How risen the sand is: grows over the duration, and sinks back
	 * over 6 ticks once stopped.
	 */
	private float charge(float t)
	{
		float c = Mth.clamp(t / duration, 0, 1);

		// Three ticks after stopping, the sand is at half its charge.
		return stoppedAt < 0 ? c :
				c * Math.max(0, 1 - (age - stoppedAt) / 6F);
	}

	@Override
	public void tick(ClientLevel level)
	{
		super.tick(level);

		// Finishes when the caster is gone, 60 ticks after the duration as a cap, or once the
		// 6-tick sink is over.
		if (caster.isRemoved() || age > duration + 60
				|| (stoppedAt >= 0 && age - stoppedAt > 6))
		{
			finish();
			return;
		}

		// Follow the caster.
		x = caster.getX();
		y = caster.getY();
		z = caster.getZ();

		if (stoppedAt >= 0)
		{
			// Already sinking back: no more dust.
			return;
		}

		/*
		 * Dust and grains climbing the lumps, more as the charge
		 * builds.
		 */
		RandomSource r = Fx.random();
		float charge = charge(age);
		int count = Fx.count(1 + charge * 4);

		for (int i = 0; i < count; i++)
		{
			// Partial tick 1 places the lump at the caster's current tick position.
			Vec3 lump = lump(level, r.nextInt(LUMPS), 1F);

			Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DUST.get()
							: SunaParticles.GRAIN.get(),
					lump.x + Fx.spread(0.3), lump.y + r.nextDouble() * charge
							* 1.5, lump.z + Fx.spread(0.3),
					Fx.spread(0.04), 0.04 + r.nextDouble() * 0.06,
					Fx.spread(0.04));
		}
	}

	/**
	 * One of the lumps: its world position right now, on the ground
	 * surface under it, or at the caster's height where none is found.
	 */
	private Vec3 lump(ClientLevel level, int i, float partialTick)
	{
		float yaw = Mth.lerp(partialTick, caster.yRotO, caster
				.getYRot()) * Mth.DEG_TO_RAD;
		// Forward for a yaw in radians is (-sin, cos).
		double fwdX = -Mth.sin(yaw);
		double fwdZ = Mth.cos(yaw);
		// Lumps spread evenly over -0.95..0.95 radians: lump 0 at -0.95, lump 4 at 0, lump 8 at
		// 0.95.
		double a = (i / (double) (LUMPS - 1) - 0.5) * 1.9;
		// The middle lump sits 2.6 blocks out and the end lumps about 1.91.
		double reach = 2.2 + 0.4 * Math.cos(a * 2.5);
		// Spread in an arc around the caster's facing.
		double rx = fwdX * Math.cos(a) - fwdZ * Math.sin(a);
		double rz = fwdZ * Math.cos(a) + fwdX * Math.sin(a);
		double tx = Mth.lerp(partialTick, caster.xo, caster.getX())
				+ rx * reach;
		double tz = Mth.lerp(partialTick, caster.zo, caster.getZ())
				+ rz * reach;
		double capF = SunaGround.surface(level, tx, caster
				.getY(), tz, 2, 3);

		return new Vec3(tx, Double.isNaN(capF) ? caster.getY()
				: capF, tz);
	}

	/**
	 * The lumps, drawn as solid packed-sand chunks lit by the world at
	 * their position.
	 */
	@Override
	public void renderTextured(VfxContext context)
	{
		float t = age + context.partialTick;
		float c = charge(t);

		// The ground lookup needs a client level, so no lumps are drawn without one.
		if (c <= 0.02F || !(caster.level()
				instanceof ClientLevel level))
		{
			return;
		}

		VertexConsumer vc = SandArt.solid(context, SandArt.PACKED);

		for (int i = 0; i < LUMPS; i++)
		{
			Vec3 l = lump(level, i, context.partialTick);
			// (i*7)%3 cycles 0, 1, 2, giving lumps 0.6, 0.85 or 1.1 times the charge, plus a bob
			// of up to 0.08.
			float rise = c * (0.6F + 0.5F * ((i * 7) % 3) / 2F) + 0.08F
					* Mth.sin(t * 0.5F + i);
			int light = SandArt.light(l.x, l.y + 0.5, l.z);

			/*
			 * Two boxes rather than one: a pillar partly buried in the
			 * ground, and once past half charge a smaller chunk above
			 * it.
			 */
			Quaternionf tilt = new Quaternionf()
					.rotateY(i * 1.3F)
					.rotateX(0.2F * Mth.sin(t * 0.3F + i));

			SandArt.chunk(context, vc, l.x, l.y + rise * 0.5 - 0.2, l.z,
					0.3F, rise * 0.5F + 0.2F, 0.3F, tilt, i * 5,
					light);

			if (c > 0.5F)
			{
				SandArt.chunk(context, vc, l.x, l.y + rise + 0.15 * c,
						l.z, 0.18F, 0.18F, 0.18F,
						new Quaternionf(tilt).rotateY(t * 0.2F),
						i * 5 + 2, light);
			}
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
