/*
 * Draws a fading line of fire between two fixed points. tick emits cloud and flame particles at
 * random spots along the segment and ends the effect once age passes linger. renderTextured draws
 * evenly spaced flickering flares along the same segment. Both methods fade using t, the fraction
 * of life left, and the effect reports the segment midpoint as its position.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Fading trail of flame along a segment. Flame and cloud particles are emitted along the segment
 * each tick, thinning out as the trail ages, and a row of flickering flares is drawn along it.
 */
public class FlameTrailEffect extends VfxEffect {

    private final double ax, ay, az, bx, by, bz;
    private final float width;
    private final int linger;

    public FlameTrailEffect(Vec3 from, Vec3 to, float width, int linger) {
        this.ax = from.x; this.ay = from.y; this.az = from.z;
        this.bx = to.x; this.by = to.y; this.bz = to.z;
        this.width = width;
        // The 10-tick floor keeps linger positive, so the divisions by linger never divide by
        // zero, and every trail lasts at least that long.
        this.linger = Math.max(10, linger);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > linger) { finish(); return; }
        float t = 1f - (float) age / linger;
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // The base count is 1.6 particles per block of length, scaled by remaining life and
        // floored at 1 before Fx.count sees it; a 5-block trail at t = 0.5 gives (int) 4.0 = 4.
        int n = Fx.count(Math.max(1, (int) (len * 1.6 * t)));
        for (int i = 0; i < n; i++) {
            double f = Fx.random().nextDouble();
            // Vertical jitter is half the horizontal jitter, which keeps the particles in a flat
            // band.
            double x = Mth.lerp(f, ax, bx) + Fx.spread(width * 0.6);
            double y = Mth.lerp(f, ay, by) + Fx.spread(width * 0.3);
            double z = Mth.lerp(f, az, bz) + Fx.spread(width * 0.6);
            // Indices 0, 3, 6… spawn clouds and the rest spawn flames, so a lone particle is
            // always a cloud.
            if (i % 3 == 0) Fx.spawn(SeiryuParticles.CLOUD.get(), x, y, z, Fx.spread(0.01), 0.01, Fx.spread(0.01));
            else Fx.spawn(SeiryuParticles.FLAME.get(), x, y, z, Fx.spread(0.02), 0.03, Fx.spread(0.02));
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // t can reach zero before tick calls finish, because finish only runs once age exceeds
        // linger; the early return skips those frames.
        float t = 1f - (age + ctx.partialTick) / linger;
        if (t <= 0f) return;
        int separators = 6;
        // i runs from 0 to 6 inclusive, which gives 7 flares that include both endpoints.
        for (int i = 0; i <= separators; i++) {
            double f = (double) i / separators;
            float x = ctx.rx(Mth.lerp(f, ax, bx));
            float y = ctx.ry(Mth.lerp(f, ay, by));
            float z = ctx.rz(Mth.lerp(f, az, bz));
            // Each flare's phase is offset by 1.3 so neighbours flicker out of step; the factor
            // swings between 0.5 and 1.0.
            float flicker = 0.75f + 0.25f * Mth.sin(ctx.time * 1.7f + i * 1.3f);
            SeiryuDraw.flare(ctx, x, y, z, width * 0.9f * flicker, 0xFFB72E, 0xD6431A, t * 0.35f);
        }
    }

    @Override public double x() { return (ax + bx) * 0.5; }
    @Override public double y() { return (ay + by) * 0.5; }
    @Override public double z() { return (az + bz) * 0.5; }
}
