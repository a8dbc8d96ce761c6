package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A sweeping arc of flame: the front runs across the cone from one side to
 * the other, then the arc lingers as flames for a while.
 */
public class FlameArcEffect extends VfxEffect {

    /** Ticks the sweep takes to reach the full cone. */
    private static final int SWEEP = 5;
    /**
     * Ticks of afterburn after the sweep; the effect ends once age passes SWEEP + LINGER, i.e. 45.
     */
    private static final int LINGER = 40;

    private static final int POINTS = 25;

    private final double cx, cy, cz;
    private final float radius;
    private final float[] arc = new float[POINTS * 3];
    /* Scratch for building lit runs without allocating every frame. */
    private final float[] scratch = new float[POINTS * 3];

    public FlameArcEffect(Vec3 center, Vec3 facing, float radius, float degrees) {
        this.cx = center.x;
        this.cy = center.y;
        this.cz = center.z;
        this.radius = radius;

        // The arc is centred on the facing direction in the horizontal plane and spans base ±
        // half.
        float base = (float) Math.atan2(facing.z, facing.x);
        float half = degrees * 0.5f * (float) (Math.PI / 180.0);
        for (int i = 0; i < POINTS; i++) {
            // t runs 0..1 across the points; with 90 degrees, the 25 points sit 3.75 degrees
            // apart.
            float t = i / (float) (POINTS - 1);
            float a = base - half + half * 2f * t;
            arc[i * 3]     = Mth.cos(a) * radius * 0.85f;
            // Height drops from +0.4 to −0.4 along the arc, so the sweep slants downward.
            arc[i * 3 + 1] = 0.4f - t * 0.8f;
            arc[i * 3 + 2] = Mth.sin(a) * radius * 0.85f;
        }
    }

    /** Arc index the sweep front has reached at {@code age}. */
    private float front(float age) {
        // For example age 2 gives 0.4 of the way, index 9.6. Past SWEEP it stays at the last
        // index, 24.
        float grow = Mth.clamp(age / SWEEP, 0f, 1f);
        return grow * (POINTS - 1);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > SWEEP + LINGER) {
            finish();
            return;
        }

        if (age <= SWEEP) {
            /* Burst along the newly-lit band right behind the front. */
            int head = (int) front(age);
            for (int i = Math.max(0, head - 4); i <= head; i++) {
                double x = cx + arc[i * 3];
                double y = cy + arc[i * 3 + 1];
                double z = cz + arc[i * 3 + 2];
                for (int k = 0; k < Fx.count(3); k++)
                    Fx.spawn(SeiryuParticles.FLAME.get(), x + Fx.spread(0.5), y + Fx.spread(0.5), z + Fx.spread(0.5), Fx.spread(0.05), 0.04, Fx.spread(0.05));
                Fx.spawn(SeiryuParticles.EMBER.get(), x, y, z, Fx.spread(0.2), 0.1 + Fx.random().nextFloat() * 0.1, Fx.spread(0.2));
            }
        } else {
            /* Afterburn flames lingering below the arc, thinning out. */
            float strength = 1f - (age - SWEEP) / (float) LINGER;
            // At least 1 is requested even as strength nears 0 near the end of the linger.
            int n = Fx.count(Math.max(1, (int) (6 * strength)));
            for (int k = 0; k < n; k++) {
                int i = Fx.random().nextInt(POINTS);
                // Afterburn sits 5% outside the arc and 1.2 below its centre height.
                double x = cx + arc[i * 3] * 1.05 + Fx.spread(0.6);
                double z = cz + arc[i * 3 + 2] * 1.05 + Fx.spread(0.6);
                Fx.spawn(SeiryuParticles.FLAME.get(), x, cy - 1.2 + Fx.spread(0.2),
                        z, 0, 0.03, 0);
            }
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        float age = this.age + ctx.partialTick;
        float head = front(age);

        /* The lit run: the last stretch of the arc, tapering to the back, so
         * the sweep reads as motion rather than a drawn-in line. */
        float fade = age <= SWEEP ? 1f : 1f - Mth.clamp((age - SWEEP) / 8f, 0f, 1f);
        if (fade <= 0) return;

        // Rounded up, so a partly reached point is already lit; capped at the last index.
        int end = Math.min(POINTS - 1, (int) Math.ceil(head));
        // Up to 11 points, written head first so the ribbon tapers toward the back.
        int start = Math.max(0, end - 10);
        int n = 0;
        for (int i = end; i >= start; i--) {   /* head first */
            scratch[n * 3] = arc[i * 3]; scratch[n * 3 + 1] = arc[i * 3 + 1]; scratch[n * 3 + 2] = arc[i * 3 + 2];
            n++;
        }
        // Width scales with radius, for example radius 6 gives 0.34.
        SeiryuDraw.ribbons(ctx, scratch, n, ctx.rx(cx), ctx.ry(cy), ctx.rz(cz),
                0.22f * radius / 6f + 0.12f, 0.85f, 0xFFFBE0, 0xFFB72E, 0xD6431A, 0.9f * fade);
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float age = this.age + ctx.partialTick;
        float head = front(age);
        float fade = age <= SWEEP ? 1f : 1f - Mth.clamp((age - SWEEP) / 10f, 0f, 1f);
        if (fade <= 0) return;

        /* A chain of bright flares at the lit band. */
        int end = Math.min(POINTS - 1, (int) Math.ceil(head));
        // Every second point over the last nine indices, brightest at the front.
        for (int i = Math.max(0, end - 8); i <= end; i += 2) {
            float x = ctx.rx(cx + arc[i * 3]), y = ctx.ry(cy + arc[i * 3 + 1]), z = ctx.rz(cz + arc[i * 3 + 2]);
            // lead runs from 1 at the front down to 1/9 at eight points back.
            float lead = 1f - (end - i) / 9f;
            float near = ctx.proximity(cx + arc[i * 3], cy, cz + arc[i * 3 + 2], 1.5f, 4f, 0.25f);
            // Arcs under radius 6 keep the base flare size; larger ones scale it up.
            SeiryuDraw.flare(ctx, x, y, z, (0.7f + 0.8f * lead) * Math.max(1f, radius / 6f),
                    0xFFFBE0, 0xFFB72E, 0.55f * lead * fade * near);
        }
    }

    @Override public double x() { return cx; }
    @Override public double y() { return cy; }
    @Override public double z() { return cz; }
}
