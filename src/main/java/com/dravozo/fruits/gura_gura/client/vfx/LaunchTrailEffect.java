/*
 * Draws a jittered ribbon that trails one entity, looked up by id each tick. During the first
 * `duration` ticks, `tick` pushes the entity's mid-body position into a 12-slot history (newest at
 * index 0) and sprays shard and spark particles around it. After that, `count` drops by one per
 * tick, so the ribbon shortens from its tail. `renderGlow` draws one segment between each pair of
 * neighbouring recorded points, offset by per-slot jitter and fading toward the oldest point.
 * `x`/`y`/`z` report the latest recorded point.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.fruits.gura_gura.GuraParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * A jittered ribbon trail that follows an entity's recent positions. While
 * active it records history and emits shard/spark particles; afterwards the
 * trail shrinks until it is gone.
 */
public class LaunchTrailEffect extends VfxEffect {

    /**
     * Caps the number of stored points, and also sets how many ticks past `duration` the effect
     * lingers while the trail drains.
     */
    private static final int HISTORY = 12;

    private final int entityId;
    private final int duration;

    /**
     * Position history in three parallel arrays: index 0 is the newest point, and each tick shifts
     * older points toward the end.
     */
    private final double[] hx = new double[HISTORY];
    private final double[] hy = new double[HISTORY];
    private final double[] hz = new double[HISTORY];
    /**
     * One x,y,z offset triple per history slot, drawn once in the constructor, so the zigzag shape
     * stays fixed from frame to frame.
     */
    private final float[] jitter = new float[HISTORY * 3];

    /**
     * Number of valid history slots, from 0 to HISTORY.
     */
    private int count;
    /**
     * Start at the entity's feet, then become the mid-body point once the first tick records a
     * position.
     */
    private double x, y, z;

    public LaunchTrailEffect(Entity entity, int duration, long seed) {
        this.entityId = entity.getId();
        this.duration = duration;

        DeterministicRandom r = new DeterministicRandom(seed);
        for (int i = 0; i < jitter.length; i++) jitter[i] = r.signed(0.35F);

        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        Entity entity = level.getEntity(entityId);
        // By age duration + HISTORY + 1 the post-duration shrinking has already brought `count` to
        // 0, since `count` is at most 12 and loses one per tick.
        if (entity == null || age > duration + HISTORY) {
            finish();
            return;
        }

        if (age <= duration) {
            // Shift the position history by one slot.
            for (int i = HISTORY - 1; i > 0; i--) {
                hx[i] = hx[i - 1];
                hy[i] = hy[i - 1];
                hz[i] = hz[i - 1];
            }
            x = entity.getX();
            // Half the bounding-box height, so the ribbon runs through the body's centre rather
            // than along the ground.
            y = entity.getY() + entity.getBbHeight() * 0.5;
            z = entity.getZ();
            hx[0] = x;
            hy[0] = y;
            hz[0] = z;
            // For example, after 3 ticks `count` is 3, and from the 12th tick on it stays at 12.
            count = Math.min(HISTORY, count + 1);

            int n = Fx.count(3);
            for (int i = 0; i < n; i++) {
                // Even-numbered particles are shards and odd-numbered ones are sparks, so the two
                // kinds alternate.
                Fx.spawn(i % 2 == 0 ? GuraParticles.GLASS_SHARD.get() : GuraParticles.CRACK_SPARK.get(),
                        x + Fx.spread(0.4), y + Fx.spread(0.4), z + Fx.spread(0.4),
                        Fx.spread(0.05), Fx.spread(0.05), Fx.spread(0.05));
            }
        } else {
            // After the duration the trail shortens by one point per tick.
            count = Math.max(0, count - 1);
        }
    }

    /**
     * Static scratch vectors shared by every instance; `renderGlow` overwrites them for each
     * segment.
     */
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();
    private static final Vector3f D = new Vector3f();
    private static final Vector3f W = new Vector3f();

    @Override
    public void renderGlow(VfxContext ctx) {
        // A segment needs at least two recorded points.
        if (count < 2) return;
        if (Minecraft.getInstance().level == null) return;

        for (int i = 1; i < count; i++) {
            // Fades toward the tail: segment 1 gets 1 - 1/12 ≈ 0.92 and segment 11 gets about
            // 0.08.
            float fade = 1.0F - i / (float) HISTORY;
            // The first segment's leading end gets no jitter, so it sits exactly on the entity.
            // Every later start point uses the same jitter as the previous segment's end point, so
            // the segments join up.
            float j0 = i == 1 ? 0 : 1.0F;
            A.set(ctx.rx(hx[i - 1]) + jitter[(i - 1) * 3] * j0,
                    ctx.ry(hy[i - 1]) + jitter[(i - 1) * 3 + 1] * j0,
                    ctx.rz(hz[i - 1]) + jitter[(i - 1) * 3 + 2] * j0);
            B.set(ctx.rx(hx[i]) + jitter[i * 3],
                    ctx.ry(hy[i]) + jitter[i * 3 + 1],
                    ctx.rz(hz[i]) + jitter[i * 3 + 2]);
            D.set(B).sub(A);
            // The width direction is perpendicular both to the segment and to A+B (twice the
            // segment midpoint). When those two are parallel or the segment is empty, the result
            // is near zero and the segment is skipped.
            W.set(D).cross(A.x + B.x, A.y + B.y, A.z + B.z);
            if (W.lengthSquared() < 1.0e-8F) continue;
            W.normalize();

            // Flicker ranges over 0.5–1.0, with its phase offset by `i` so neighbouring segments
            // pulse out of step.
            float flicker = 0.75F + 0.25F * Mth.sin(ctx.time * 3.0F + i);
            // Draws two passes per segment: a wide tinted glow, then a narrow white core whose
            // width never drops below 0.015.
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.22F * fade,
                    120, 214, 255, (int) (110F * fade * flicker));
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.05F * fade + 0.015F,
                    255, 255, 255, (int) (255F * fade * flicker));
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
