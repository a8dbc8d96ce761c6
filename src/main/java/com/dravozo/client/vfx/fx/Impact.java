package com.dravozo.client.vfx.fx;

import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <strong>The impact kit</strong> — builds a one-shot impact at a point: a flare with a glow
 * bloom, a grounded shockwave, a burst of sparks/embers/smoke, floor debris, a scorch decal, and
 * camera shake, FOV punch, chromatic split, radial blur, screen flash and hit-stop near the viewer.
 *
 * <p>Build a recipe from the chainable setters and call {@link #play()}.
 *
 * <p>Screen-space extras scale with the viewer's {@link VfxWorld#exposure} to the impact.
 */
public final class Impact {

    private final ClientLevel level;
    private final Vec3 at;
    private final RandomSource random;
    private @Nullable Entity caster;

    private int palette; // 0 = default, 1 = thunder

    private float flash;
    private int glowRgb;

    private float waveRadius;
    private int waveTicks;
    private int waveRing;

    private int sparks;
    private float sparkSpeed;
    private int embers;
    private int smoke;
    private int smokeRgb;
    private float smokeSize;

    private int debris;
    private float debrisSpeed;

    private float decal;

    private float trauma;
    private float traumaDecay;
    private float traumaDegrees;
    private int hitStop;
    private float fov;
    private float lens;
    private float screenFlash;

    private int dust;

    /**
     * Defaults used when a setter is never called. Every count, size and amount left at zero skips
     * its effect in play(), and the wave ring stays off at -1.
     */
    private Impact(ClientLevel level, Vec3 at, long seed) {
        this.level = level;
        this.at = at;
        // Seeded, so one seed always gives the same rotations, spreads and sub-effect seeds.
        // play() draws from it in a fixed order, so adding, removing or reordering draws changes
        // every later value for that seed.
        this.random = RandomSource.create(seed);
        this.glowRgb = 0xFF7A1A;
        this.waveTicks = 12;
        this.waveRing = -1;
        this.sparkSpeed = 0.4f;
        this.smokeRgb = 0x2A2420;
        this.smokeSize = 1f;
        this.debrisSpeed = 0.22f;
        this.traumaDecay = 0.08f;
        this.traumaDegrees = 3.5f;
    }

    /** An impact recipe at {@code at} using the deterministic {@code seed}. */
    public static Impact at(ClientLevel level, Vec3 at, long seed) {
        return new Impact(level, at, seed);
    }

    /**
     * The entity behind the impact. When it is the local player in first person, debris is
     * skipped and lens and flash effects are softened; it also drives the exposure lookup.
     */
    public Impact caster(@Nullable Entity caster) {
        this.caster = caster;
        return this;
    }

    /** Thunder palette: violet glow and thunder flare, spark, mote and crack sprites. */
    public Impact thunder() {
        this.palette = 1;
        this.glowRgb = 0xB66CFF;
        return this;
    }

    /** Flare of {@code size} at the impact point, plus a glow bloom. */
    public Impact flash(float size) {
        this.flash = size;
        return this;
    }

    /** Tints the glow bloom and the screen flash (the flare sprite follows {@link #thunder}). */
    public Impact glow(int rgb) {
        this.glowRgb = rgb;
        return this;
    }

    /** Grounded shockwave to {@code radius} over {@code ticks}, with a tinted ring when
     *  {@code ringRgb} ≥ 0 (-1 for none). */
    public Impact wave(float radius, int ticks, int ringRgb) {
        this.waveRadius = radius;
        this.waveTicks = ticks;
        this.waveRing = ringRgb;
        return this;
    }

    /** Ground-coloured dust along the shockwave. */
    public Impact dust(int count) {
        this.dust = count;
        return this;
    }

    /** Sparks blasted from the epicenter at up to {@code speed}. */
    public Impact sparks(int count, float speed) {
        this.sparks = count;
        this.sparkSpeed = speed;
        return this;
    }

    /** Embers drifting up from the impact. */
    public Impact embers(int count) {
        this.embers = count;
        return this;
    }

    /** Smoke rising from the impact. */
    public Impact smoke(int count, int rgb, float size) {
        this.smoke = count;
        this.smokeRgb = rgb;
        this.smokeSize = size;
        return this;
    }

    /** Debris flung from the ground under the impact at {@code speed}. */
    public Impact debris(int count, float speed) {
        this.debris = count;
        this.debrisSpeed = speed;
        return this;
    }

    /** Scorch plus glowing crack decal on the floor (ground impacts only). */
    public Impact decal(float size) {
        this.decal = size;
        return this;
    }

    /** Camera shake of {@code amount} trauma, decaying by {@code decayPerTick}, up to {@code degrees}. */
    public Impact trauma(float amount, float decayPerTick, float degrees) {
        this.trauma = amount;
        this.traumaDecay = decayPerTick;
        this.traumaDegrees = degrees;
        return this;
    }

    /** A {@code ticks}-long hit-stop, applied only when the viewer's exposure exceeds 0.5. */
    public Impact hitStop(int ticks) {
        this.hitStop = ticks;
        return this;
    }

    /** One quick FOV punch. */
    public Impact fov(float punch) {
        this.fov = punch;
        return this;
    }

    /** Chromatic-aberration + radial-blur pulse amount. */
    public Impact lens(float amount) {
        this.lens = amount;
        return this;
    }

    /** Full-screen flash in the glow colour, scaled by exposure. */
    public Impact screenFlash(float amount) {
        this.screenFlash = amount;
        return this;
    }

    /** Emit everything configured. */
    public void play() {
        boolean thunder = palette == 1;
        // Without a caster nothing counts as first person, so debris and full-strength lens and
        // flash always apply.
        boolean firstPerson = caster != null && VfxWorld.firstPersonCaster(caster.getId());

        // The instant flare and its glow bloom
        if (flash > 0) {
            ParticleStyle star = thunder ? VfxPresets.THUNDER_FLARE : VfxPresets.FLARE;
            VfxParticles.emit(star, at.x, at.y, at.z, 0, 0, 0).size(flash).rotation(
                    random.nextFloat() * (float)Math.PI * 2);
            // The bloom is four times the flare's size, e.g. a 0.5 flare gets a 2.0 glow.
            VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0)
                    .size(flash * 4f).tint(glowRgb).alpha(0.75f).life(1.6f);
        }

        // Grounding: where the floor is and how lit — hits far above the floor skip ground effects
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 6);
        // Ground effects need a collision surface within 6 blocks below and an impact less than
        // 4.5 blocks above it. For example, a hit at y 70.2 over a floor at 66.0 is 4.2 above it
        // and counts. NaN means no floor was found.
        boolean floor = !Double.isNaN(gy) && at.y - gy < 4.5;
        float light = VfxWorld.light(level, at.x, at.y + 0.5, at.z);

        // The grounded shockwave
        if (waveRadius > 0 && floor) {
            GroundWave w = GroundWave.at(at.x, gy, at.z, waveRadius, waveTicks);
            if (waveRing >= 0) w.ring(waveRing, 0.85f);
            if (dust > 0) {
                // The colour is sampled half a block under the surface, which is the block that
                // forms the floor (a full block top at 64.0 samples block 63).
                w.dust(dust, VfxWorld.shade(VfxWorld.groundColour(level, at.x, gy - 0.5, at.z), light),
                        0.9f, 0.34f, 0.6f, random.nextLong());
            }
            w.spawn();
        }

        // The struck-point burst
        ParticleStyle spark = thunder ? VfxPresets.THUNDER_SPARK : VfxPresets.SPARK;
        for (int i = 0; i < VfxSettings.count(sparks); i++) {
            // Horizontal speed is within ±sparkSpeed and upward speed is 0.08 to 0.08 +
            // sparkSpeed, so sparks never start moving downward.
            VfxParticles.emit(spark, at.x, at.y, at.z,
                    spread(sparkSpeed), 0.08 + random.nextDouble() * sparkSpeed, spread(sparkSpeed));
        }
        ParticleStyle ember = thunder ? VfxPresets.THUNDER_MOTE : VfxPresets.EMBER;
        for (int i = 0; i < VfxSettings.count(embers); i++) {
            VfxParticles.emit(ember, at.x, at.y, at.z, spread(0.35), random.nextDouble() * 0.3, spread(0.35))
                    .life(1.2f);
        }
        for (int i = 0; i < VfxSettings.count(smoke); i++) {
            // One value h drives height, rise and size together, so higher puffs rise faster and
            // are larger. Offsets run -0.3 to +0.5, rise 0.03 to 0.10, and size 0.8 to 1.3 times
            // smokeSize.
            double h = random.nextDouble();
            VfxParticles.emit(VfxPresets.SMOKE,
                    at.x + spread(0.6), at.y + h * 0.8 - 0.3, at.z + spread(0.6),
                    spread(0.08), 0.03 + h * 0.07, spread(0.08))
                    .tint(VfxWorld.shade(smokeRgb, light))
                    .size(smokeSize * (0.8f + 0.5f * (float)h))
                    .alpha(0.85f);
        }

        // Floor debris, skipped for the first-person caster
        if (debris > 0 && floor && !firstPerson) {
            // Debris starts at floor height gy, not at the impact height.
            VfxManager.add(new FloorDebrisEffect(level, new Vec3(at.x, gy, at.z),
                    debris, debrisSpeed, debrisSpeed * 2.4f, 70, random.nextLong()));
        }

        // The decal on the floor
        if (decal > 0 && floor) {
            // Both decal layers share one rotation so the glow lines up with the scorch. The glow
            // sits 0.005 higher so it draws over the scorch.
            float rot = random.nextFloat() * (float)Math.PI * 2;
            VfxParticles.emit(VfxPresets.SCORCH, at.x, gy + 0.03, at.z, 0, 0, 0)
                    .size(decal).rotation(rot).life(1.6f);
            VfxParticles.emit(thunder ? VfxPresets.CRACKS_VIOLET : VfxPresets.SCORCH_GLOW,
                    at.x, gy + 0.035, at.z, 0, 0, 0).size(decal).rotation(rot).life(1.4f);
        }

        // Screen-space extras scale with the viewer's exposure to the hit
        float ex = VfxWorld.exposure(caster, at, 8, 40);
        if (ex > 0) {
            // Softening applies only to lens and screen flash. Shake and FOV punch keep full
            // exposure.
            float soften = firstPerson ? 0.35f : 1f;
            if (trauma > 0) {
                CameraDirector.shake(trauma * ex, traumaDecay, traumaDegrees, 3.2f);
            }
            if (fov != 0) {
                CameraDirector.fovPunch(fov * ex);
            }
            if (lens > 0) {
                VfxPost.chromatic(lens * ex * soften);
                VfxPost.radialBlur(at, lens * 0.12f * ex * soften);
            }
            if (screenFlash > 0) {
                VfxPost.flash(glowRgb, screenFlash * ex * soften);
            }
            // Needs exposure strictly above 0.5. Without a caster that means the camera is closer
            // than 24 blocks.
            if (hitStop > 0 && ex > 0.5f) {
                VfxClock.hitStop(hitStop);
            }
        }
    }

    /**
     * Uniform in [-amount, amount).
     */
    private double spread(double amount) {
        return (random.nextDouble() * 2 - 1) * amount;
    }
}
