package com.dravozo.fruits.suna_suna.client;

import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.client.vfx.SandCinematic;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Suna's particle sprite sets. The render behaviour lives in {@link Sand}, driven by a per-type
 * {@link Style}: grains, spinning clumps, dry airborne dust that swells and fades, wet clumps and
 * drifting flakes.
 */
public final class SunaParticleProviders {
	private SunaParticleProviders() {}

	/**
	 * How one sand particle behaves; everything but the lifetime and size roll is fixed per type.
	 *
	 * @param gravity   downward pull
	 * @param friction  velocity damping (how fast drift dies)
	 * @param grow      per-tick size multiplier: {@code >1} puffs up (dust swelling), {@code <1} settles
	 * @param animate   plays the flipbook over the lifespan; otherwise the sprite is picked once
	 * @param spin      range of the per-tick roll while airborne
	 * @param translucent blends and fades out instead of rendering opaque
	 * @param physics   collides with blocks
	 */
	private record Style(int minLife, int maxLife, float gravity, float friction, float minSize,
			float maxSize, float grow, boolean animate, float spin, boolean translucent, boolean physics) {}

	/** Loose dry grains: small opaque chips, no spin. */
	private static final Style GRAIN = new Style(18, 40, 0.55f, 0.96f, 0.025f, 0.045f, 1.0f, false, 0f, false, true);
	/** Knots: heavier and larger, spin while in flight. */
	private static final Style CLUMP = new Style(22, 44, 0.90f, 0.96f, 0.055f, 0.085f, 1.0f, false, 0.3f, false, true);
	/** Airborne dust: near-zero gravity hang time, swells as it aerosolises, fades; no spin — alpha sells the motion. */
	private static final Style DUST = new Style(22, 44, -0.004f, 0.90f, 0.060f, 0.120f, 1.012f, true, 0f, true, false);
	/** Wet balls: heavy and short-lived, no spin. */
	private static final Style WET_CLUMP = new Style(16, 26, 1.10f, 0.98f, 0.040f, 0.070f, 1.0f, false, 0f, false, true);
	/** Light flakes drifting with a little spin. */
	private static final Style DRY_FLAKE = new Style(24, 44, 0.12f, 0.92f, 0.035f, 0.060f, 1.0f, false, 0.6f, false, true);

	/**
	 * A provider that returns null creates no vanilla particle; the cinematic spawn has already
	 * happened inside cinematic().
	 */
	public static void register(RegisterParticleProvidersEvent event) {
		// Outside legacy VFX, grains, clumps, dust and wet clumps are handed to SandCinematic and no
		// vanilla particle is created; legacy VFX keeps the vanilla particle.
		event.registerSpriteSet(SunaParticles.GRAIN.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> cinematic(0, level, x, y, z, vx, vy, vz) ? null
						: new Sand(level, x, y, z, vx, vy, vz, s, GRAIN));
		event.registerSpriteSet(SunaParticles.CLUMP.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> cinematic(1, level, x, y, z, vx, vy, vz) ? null
						: new Sand(level, x, y, z, vx, vy, vz, s, CLUMP));
		event.registerSpriteSet(SunaParticles.DUST.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> cinematic(2, level, x, y, z, vx, vy, vz) ? null
						: new Sand(level, x, y, z, vx, vy, vz, s, DUST));
		event.registerSpriteSet(SunaParticles.WET_CLUMP.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> cinematic(3, level, x, y, z, vx, vy, vz) ? null
						: new Sand(level, x, y, z, vx, vy, vz, s, WET_CLUMP));
		// Dry flakes always use the vanilla particle, whatever the tier.
		event.registerSpriteSet(SunaParticles.DRY_FLAKE.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> new Sand(level, x, y, z, vx, vy, vz, s, DRY_FLAKE));
		// Dehydration: a slow powder sift with its own small drift; the given velocity is ignored.
		event.registerSpriteSet(SunaParticles.DEHYDRATED.get(),
				s -> (type, level, x, y, z, vx, vy, vz) -> new Sand(level, x, y, z,
						(level.random.nextDouble() - 0.5) * 0.02, 0.02,
						(level.random.nextDouble() - 0.5) * 0.02, s, DRY_FLAKE));
	}

	/**
	 * Outside legacy VFX, spawns the {@link SandCinematic} equivalent of the particle kind instead.
	 * Returns {@code true} when the particle has been handed off (and thus must not be constructed).
	 */
	private static boolean cinematic(int kind, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
		// Returning false means the caller builds the vanilla Sand particle instead.
		if (VfxSettings.legacy()) {
			return false;
		}
		RandomSource r = level.random;
		int lit = SandCinematic.lit(level, x, y, z);
		// The kind numbers 0–3 come from the providers above, and any other value falls through to
		// the wet-clump case.
		switch (kind) {
			case 0 -> { // GRAIN — only one in three is kept
				if (r.nextInt(3) == 0) {
					SandCinematic.grains(r, x, y, z, vx, vy, vz, lit).size(0.55f).life(0.7f);
				}
			}
			case 1 -> // CLUMP
				SandCinematic.grains(r, x, y, z, vx, vy, vz, lit).size(0.8f).life(0.8f);
			case 2 -> // DUST
				SandCinematic.puff(r, x, y, z, vx, vy, vz, lit).size(0.55f).alpha(0.75f);
			// Wet clumps get 0.05 extra downward velocity and the lit tint scaled by 0.55.
			default -> // WET_CLUMP — falls faster, darker tint of the same sand
				SandCinematic.grains(r, x, y, z, vx, vy - 0.05, vz, SandCinematic.scale(lit, 0.55f))
						.size(0.6f).life(0.6f);
		}
		return true;
	}

	static final class Sand extends TextureSheetParticle {
		private final SpriteSet sprites;
		private final Style style;
		private final float spinSpeed;

		Sand(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites, Style style) {
			super(level, x, y, z);
			this.sprites = sprites;
			this.style = style;
			this.xd = vx;
			this.yd = vy;
			this.zd = vz;
			// The lifetime runs from minLife to maxLife − 1, e.g. 18–39 ticks for GRAIN. Math.max
			// keeps nextInt above 0 if a style ever sets the two equal.
			this.lifetime = style.minLife + random.nextInt(Math.max(1, style.maxLife - style.minLife));
			this.gravity = style.gravity;
			this.friction = style.friction;
			// Uniform in [minSize, maxSize), e.g. 0.025–0.045 for GRAIN.
			this.quadSize = style.minSize + random.nextFloat() * (style.maxSize - style.minSize);
			// Collide with blocks unless the style says otherwise.
			this.hasPhysics = style.physics;
			// Styles with spin tumble as they fly; the others keep their random starting roll.
			this.spinSpeed = (random.nextFloat() - 0.5f) * style.spin;
			this.roll = random.nextFloat() * Mth.TWO_PI;
			// Matching oRoll keeps the first frame from interpolating out of roll 0.
			this.oRoll = this.roll;
			// Animated styles start on the frame for age 0; the others keep one random sprite for
			// life.
			if (style.animate) {
				this.setSpriteFromAge(sprites);
			} else {
				this.pickSprite(sprites);
			}
		}

		@Override
		public void tick() {
			super.tick();
			if (style.animate) {
				this.setSpriteFromAge(sprites);
			}
			// This compounds every tick: DUST's 1.012 over 44 ticks is about 1.69× its starting
			// size.
			this.quadSize *= style.grow;
			// Saved before the roll changes so rendering can interpolate between the two values.
			this.oRoll = this.roll;
			// Spin while airborne only: a grain that has come to rest should not keep rolling.
			if (!this.onGround) {
				this.roll += this.spinSpeed;
			}
			if (style.translucent) {
				// Hold, then fade out over the last part of the life.
				float life = (float) this.age / (float) this.lifetime;
				// Alpha holds at 0.8 until 60% of the lifetime, then falls linearly to 0 at the
				// end, e.g. 0.4 at 80%.
				this.alpha = life < 0.6f ? 0.8f : 0.8f * (1f - (life - 0.6f) / 0.4f);
			}
		}

		@Override
		public float getQuadSize(float partialTick) {
			if (style.translucent) {
				return this.quadSize;
			}
			// Opaque grains shrink out at end of life instead of fading (they have no alpha to give).
			float left = (this.lifetime - this.age - partialTick) / 6f;
			return this.quadSize * Mth.clamp(left, 0f, 1f);
		}

		@Override
		public ParticleRenderType getRenderType() {
			// Solid chips render opaque; airborne dust blends softly.
			return style.translucent ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT : ParticleRenderType.PARTICLE_SHEET_OPAQUE;
		}
	}
}
