/*
 * Records a short history of two points along the dragon's serpent body, the tail tip and the
 * waist. Each point is sampled every tick while the body's action is 1 and age is within duration.
 * After that the newest point is repeated, so within TRAIL ticks the history collapses onto it.
 * renderGlow draws each history as a ribbon relative to its newest point and fades it over TRAIL
 * ticks after duration. The effect's position tracks the tail-tip point.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Лента за взмахом хвоста дракона. Живёт до {@code duration + 10} тиков и гаснет сама;
 * завершается раньше, если дракон удалён или у него нет тела.
 */
public class TailTrailEffect extends VfxEffect {

    // история точек по двум участкам тела: кончик хвоста на 0.97 длины и талия на 0.82
    private static final int TRAIL = 10;
    private static final float[] AT = {0.97f, 0.82f};

    private final SeiryuDragonEntity shell;
    private final int duration;
    /**
     * Each row holds up to TRAIL xyz triples, with the newest point at index 0.
     */
    private final float[][] trail = new float[AT.length][TRAIL * 3];
    private final float[] scratch = new float[TRAIL * 3];
    private final double[] p = new double[3];
    private int count;
    private double x;
    private double y;
    private double z;

    public TailTrailEffect(SeiryuDragonEntity shell, int duration) {
        this.shell = shell;
        this.duration = duration;
        this.x = shell.getX();
        this.y = shell.getY();
        this.z = shell.getZ();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        SerpentBody b = shell.body();
        // Besides removal or a missing body, the effect ends TRAIL ticks after duration, when the
        // fade in renderGlow has reached zero.
        if (shell.isRemoved() || b == null || age > duration + TRAIL) {
            finish();
            return;
        }
        boolean swinging = b.action() == 1 && age <= duration; // действие 1 — взмах
        for (int k = 0; k < AT.length; k++) {
            float[] t = trail[k];
            // Shifting by one triple drops the oldest point and frees slot 0 for the new one.
            System.arraycopy(t, 0, t, 3, (TRAIL - 1) * 3);
            if (swinging) {
                // The body position sampled is neck plus the given fraction of the body length.
                b.point(b.neck + b.length * AT[k], 1f, p);
            } else {
                p[0] = t[0];
                p[1] = t[1];
                p[2] = t[2]; // хвост опускается — застывает там, где был
            }
            t[0] = (float) p[0];
            t[1] = (float) p[1];
            t[2] = (float) p[2];
            // Only the tail-tip row, k == 0, sets the effect's position.
            if (k == 0) {
                x = p[0];
                y = p[1];
                z = p[2];
            }
        }
        count = Math.min(TRAIL, count + 1);
        // Cloud particles spawn only during the first 12 ticks of a swing.
        if (swinging && age <= 12) for (int i = 0; i < Fx.count(3); i++) {
            Fx.spawnFar(SeiryuParticles.CLOUD.get(),
                x + Fx.spread(1.2), y + Fx.spread(0.8), z + Fx.spread(1.2), 0, 0.03, 0);
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        // A ribbon needs at least two points.
        if (count < 2) return;
        // With duration 20, age 25 and partial 0, fade is 1 − 5/10 = 0.5.
        float fade = age <= duration ? 1f : Math.max(0f, 1f - (age - duration + ctx.partialTick) / TRAIL);
        for (int k = 0; k < AT.length; k++) {
            float[] t = trail[k];
            float ox = t[0], oy = t[1], oz = t[2];
            for (int i = 0; i < count; i++) {
                // Offsets are taken from the newest point, whose render coordinates are passed
                // alongside.
                scratch[i * 3] = t[i * 3] - ox;
                scratch[i * 3 + 1] = t[i * 3 + 1] - oy;
                scratch[i * 3 + 2] = t[i * 3 + 2] - oz;
            }
            // Alpha ramps up with the point count and reaches full at 3 points.
            SeiryuDraw.ribbons(ctx, scratch, count, ctx.rx(ox), ctx.ry(oy), ctx.rz(oz),
                // наконечник шире, талия тоньше
                k == 0 ? 0.35f : 0.25f, 1f,
                0xFFFFFF, 0xC8E4FF, 0x7AB0E8, 0.35f * fade * Mth.clamp(count / 3f, 0f, 1f));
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

    @Override
    public double cullDistance() {
        return 160.0;
    }
}
