/*
 * Plays two crossing cuts that travel from just ahead of the centre out to range over FLY ticks,
 * then hold there while they cool and fade until finish after LIFE. at() places every point in the
 * perpendicular frame that the constructor builds. distance() gives the eased travel that tick's
 * particle bursts and render's strokes both use. render works from age plus the partial tick.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.config.CoreClientConfig;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Atomic Spar: two crossing diagonal cuts fly out ahead of the centre, leave
 * fading ghost copies behind them while in flight, then cool and fade out.
 */
public class AtomicSparCinematic extends Cinematic {

    /**
     * Four ticks of travel, then 12 of cooling.
     */
    private static final int FLY = 4;
    private static final int LIFE = FLY + 12;

    private final Vec3 centre, look, side, up;
    private final float range;
    private final float half;
    private final RandomSource random;

    public AtomicSparCinematic(@Nullable Entity user, Vec3 centre, Vec3 look, float range, float halfWidth, long seed) {
        super(new VfxAnchor(user != null ? user.getId() : -1, centre), VfxParams.NONE);
        this.centre = centre;
        this.look = look.normalize();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A look nearly straight up or down has no usable horizontal part, so the frame falls back
        // to +Z.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // side is horizontal and perpendicular to look, and up is perpendicular to both, so at()
        // offsets never change the forward distance.
        this.side = new Vec3(-flat.z, 0, flat.x);
        this.up = side.cross(this.look).normalize();
        this.range = range;
        this.half = halfWidth;
        this.random = RandomSource.create(seed);

        if (user != null && VfxWorld.local(user.getId())) {
            VfxClock.hitStop(2);
            CameraDirector.shake(0.3f, 0.1f, 1.4f, 11f);
            CameraDirector.fovPunch(0.035f);
        }
    }

    /**
     * Ease-out travel from 0.6 ahead to range, reached at t = FLY and held there by the clamp;
     * with range 8 at t = 2, eased = 0.75, giving 0.6 + 7.4 × 0.75 = 6.15.
     */
    private float distance(float t) {
        float p = Mth.clamp(t / FLY, 0f, 1f);
        float eased = 1f - (1f - p) * (1f - p);
        return 0.6f + (range - 0.6f) * eased;
    }

    /**
     * across in [-1, 1] runs along a cut and diag ±1 flips the up offset, so the two cuts form an
     * X that crosses at across = 0.
     */
    private Vec3 at(float dist, int diag, float across) {
        return centre.add(look.scale(dist)).add(side.scale(half * across)).add(up.scale(half * across * diag));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        boolean allow = VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW;

        // Bursts follow the cut heads through the flight and one tick past it; none spawn on the
        // LOW tier.
        if (allow && age <= FLY + 1) {
            float d = distance(age);
            for (int diag = -1; diag <= 1; diag += 2) {
                for (int i = 0; i < VfxSettings.count(4f); i++) {
                    float across = random.nextFloat() * 2f - 1f;
                    Vec3 p = at(d, diag, across);
                    VfxParticles.emit(SupaLook.AIR_SLIT, p.x, p.y, p.z,
                            look.x * 0.6, look.y * 0.6, look.z * 0.6).alpha(0.6f);
                }
                // On the arrival tick, filings burst from all four cut ends.
                if (age == FLY) {
                    for (int end = -1; end <= 1; end += 2) {
                        Vec3 p = at(d, diag, end);
                        for (int i = 0; i < VfxSettings.count(4f); i++) {
                            VfxParticles.emit(SupaLook.FILING, p.x, p.y, p.z,
                                    (random.nextFloat() - 0.5f) * 0.2, 0.05 + random.nextFloat() * 0.12,
                                    (random.nextFloat() - 0.5f) * 0.2);
                        }
                    }
                }
            }
            if (age == FLY) {
                Vec3 c = centre.add(look.scale(d));
                VfxParticles.emit(SupaLook.GLINT, c.x, c.y, c.z, 0, 0, 0).size(2.2f);
            }
        }

        if (age > LIFE) {
            finish();
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float d = distance(t);
        // fade holds at 1 until two ticks after arrival, then falls linearly to 0 at LIFE over 10
        // ticks; at t = 11 it is 0.5.
        float fade = t <= FLY + 2f ? 1f : Math.max(0f, 1f - (t - FLY - 2f) / (LIFE - FLY - 2f));
        // heat meets this at t = 6 without a jump and cools to 0.6 at LIFE.
        float heat = t <= FLY + 2f ? 1.1f : 0.6f + 0.5f * fade;

        for (int diag = -1; diag <= 1; diag += 2) {
            for (int g = 0; g < 3; g++) {
                float dd = d - g * 0.9f;
                // The cut is joined by ghosts 0.9 and 1.8 behind it at weights 0.45 and 0.2; the
                // last factor hides the ghosts once t passes FLY.
                float a = fade * (g == 0 ? 1f : g == 1 ? 0.45f : 0.2f) * (t <= FLY + 0f || g == 0 ? 1f : 0f);
                // Dropping strokes within 0.4 of centre hides the ghosts early in flight, when d
                // is near 0.6.
                if (a <= 0.01f || dd < 0.4f) continue;

                Vec3 p0 = at(dd, diag, -1.05f);
                Vec3 p1 = at(dd, diag, 1.05f);
                Cuts.line(f, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                        0.36f * (g == 0 ? 1f : 0.75f), heat, a, f.time * 0.5f + diag * 0.37f);
            }
        }

        BufferBuilder dist = f.distortion();
        if (dist != null && fade > 0.05f) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            for (int diag = -1; diag <= 1; diag += 2) {
                for (int i = 0; i <= 6; i++) {
                    // Seven quads per cut at across = -1, -2/3, …, 1, kept at least 0.5 ahead of
                    // centre.
                    Vec3 p = at(Math.max(0.5f, d - 0.3f), diag, -1f + (float) i / 3f);
                    MeshWriter.distortQuad(dist,
                            f.rx(p.x), f.ry(p.y), f.rz(p.z),
                            0.55f, 0.7f * fade, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                            glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.05f + i * 0.3f, 0.7f);
                }
            }
        }
    }

    @Override public double x() { return centre.x; }
    @Override public double y() { return centre.y; }
    @Override public double z() { return centre.z; }
}
