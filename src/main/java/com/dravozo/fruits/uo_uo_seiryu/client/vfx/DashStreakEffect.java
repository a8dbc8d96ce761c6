package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Fading streak that follows a dashing Seiryu, shedding gold sparks and scale shards. Positions are recorded
 * into a short history and rendered as a chain of connected ribbon segments along the recent path (older
 * segments narrower and more transparent).
 */
public class DashStreakEffect extends VfxEffect {
    /**
     * History length also sets the fade-out: the effect lives HISTORY ticks past duration,
     * dropping one sample per tick, and renderGlow divides by it for fade and wobble.
     */
    private static final int HISTORY = 16;
    /**
     * Scratch vectors shared by every instance; they only carry values within one segment
     * iteration of renderGlow.
     */
    private static final Vector3f pointA = new Vector3f();
    private static final Vector3f pointB = new Vector3f();
    private static final Vector3f normal = new Vector3f();

    private final int entityId;
    private final int duration;
    private final double[] hx = new double[HISTORY];
    private final double[] hy = new double[HISTORY];
    private final double[] hz = new double[HISTORY];
    private final float phase;
    private int count;
    private double x;
    private double y;
    private double z;

    public DashStreakEffect(Entity caster, int duration, long seed) {
        this.entityId = caster.getId();
        this.duration = duration;
        // Low 8 bits of the seed give a wave phase in [0, 6.375], so streaks from different seeds
        // do not wave in step.
        this.phase = (seed & 0xFF) / 40F;
        this.x = caster.getX();
        this.y = caster.getY() + caster.getBbHeight() * 0.55;
        this.z = caster.getZ();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = level.getEntity(entityId);
        // After duration, count drops by one per tick and reaches 0 at duration + HISTORY, so
        // nothing is left to draw when this finishes.
        if (caster == null || age > duration + HISTORY) {
            finish();
            return;
        }

        if (age <= duration) {
            // Shift the history; the newest sample is at index 0.
            for (int i = HISTORY - 1; i > 0; i--) {
                hx[i] = hx[i - 1];
                hy[i] = hy[i - 1];
                hz[i] = hz[i - 1];
            }
            x = caster.getX();
            y = caster.getY() + caster.getBbHeight() * 0.55;
            z = caster.getZ();
            hx[0] = x;
            hy[0] = y;
            hz[0] = z;
            // Capped at HISTORY; renderGlow reads only indices below count, so unfilled entries
            // are never drawn.
            count = Math.min(HISTORY, count + 1);

            int n = Fx.count(3);
            for (int i = 0; i < n; i++) {
                Fx.spawn(i == 0 ? SeiryuParticles.GOLD_SPARK.get() : SeiryuParticles.SCALE_SHARD.get(),
                        x + Fx.spread(0.5), y + Fx.spread(0.5), z + Fx.spread(0.5),
                        Fx.spread(0.05), 0.02, Fx.spread(0.05));
            }
        } else {
            // Dash finished — let the tail fade.
            count = Math.max(0, count - 1);
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        if (count < 2) return;
        float t = ctx.time;
        for (int i = 1; i < count; i++) {
            // Linear by index: i = 1 gives 15/16 and i = 15 gives 1/16.
            float fade = 1F - i / (float) HISTORY;
            // Lazy sine wave so the trail is serpentine: each vertex gets a small vertical offset that grows
            // toward the older end of the trail.
            float oa = Mth.sin(t * 0.6F + phase + (i - 1) * 0.8F) * 0.35F * ((i - 1) / (float) HISTORY);
            // Amplitude scales with i / HISTORY, so the newest vertex stays on the recorded path
            // and older ones swing up to ±0.35 × 15/16.
            float ob = Mth.sin(t * 0.6F + phase + i * 0.8F) * 0.35F * (i / (float) HISTORY);
            pointA.set(ctx.rx(hx[i - 1]), ctx.ry(hy[i - 1]) + oa, ctx.rz(hz[i - 1]));
            pointB.set(ctx.rx(hx[i]), ctx.ry(hy[i]) + ob, ctx.rz(hz[i]));
            // Width axis is perpendicular to both the segment and pointA + pointB (twice the
            // midpoint in ctx's coordinates).
            normal.set(pointB).sub(pointA).cross(
                    pointA.x + pointB.x, pointA.y + pointB.y, pointA.z + pointB.z);
            // Zero when the caster did not move or the segment is parallel to the midpoint vector;
            // normalizing would give NaN.
            if (normal.lengthSquared() < 1e-8F) continue;
            normal.normalize();

            // For i = 1: (0.32 + 0.12 × sin 0.9 ≈ 0.414) × 15/16 ≈ 0.388.
            float halfA = (0.32F + 0.12F * Mth.sin(i * 0.9F)) * fade;
            // Three passes: wide dim blue shell (glow), a mid shape, a thin hot gold core.
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, pointA, pointB, normal, halfA * 1.8F,
                    22, 80, 140, (int) (70 * fade));
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, pointA, pointB, normal, halfA,
                    58, 166, 227, (int) (180 * fade));
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, pointA, pointB, normal, halfA * 0.25F,
                    242, 210, 90, (int) (220 * fade));
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }
}
