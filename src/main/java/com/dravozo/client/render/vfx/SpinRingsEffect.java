package com.dravozo.client.render.vfx;

import com.dravozo.client.render.VfxDraw;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A spinning cage of rings around a point, optionally following an entity.
 *
 * The rings are partial annuli with scrolling gaps, drawn in two passes -- a wide faint under-glow
 * and a bright crisp core -- on the glow buffer.
 */
public class SpinRingsEffect extends VfxEffect {

    /** Samples per arc. */
    private static final int SEGMENTS = 22;
    /** Arc length of each ring in radians: a crescent, leaving a gap so the motion reads. */
    private static final float ARC = 4.3f;

    /**
     * World-space centre. While a followed entity is present it is replaced each tick; otherwise
     * it stays at the last known spot.
     */
    private double x;
    private double y;
    private double z;

    /**
     * -1 means no entity is followed; only ids of 0 or more are looked up.
     */
    private int follow = -1;
    private float followHeight;

    private final float radius;
    private final int duration;
    private final int rings;

    /** Per-ring orientation and motion, chosen from the seed. */
    private final Vector3f[] us;
    private final Vector3f[] vs;
    private final float[] speed;
    private final float[] phase;
    private final float[] scale;

    private float width = 0.16f;
    private int core = 0xFFFFFF;
    private int glow = 0xB66CFF;
    private float spin = 1.0f;

    /** Scratch for the camera-relative centre. */
    private final Vector3f c = new Vector3f();

    private final long seed;

    public SpinRingsEffect(Vec3 at, float radius, int rings, int duration, long seed) {
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
        this.radius = radius;
        // Floors keep at least one ring and a lifetime of at least two ticks, so t = age /
        // duration stays finite.
        this.rings = Math.max(1, rings);
        this.duration = Math.max(2, duration);

        this.us = new Vector3f[this.rings];
        this.vs = new Vector3f[this.rings];
        this.speed = new float[this.rings];
        this.phase = new float[this.rings];
        this.scale = new float[this.rings];
        for (int k = 0; k < this.rings; k++) {
            us[k] = new Vector3f();
            vs[k] = new Vector3f();
        }
        // Kept so tilt() can replay the same sequence. Headings, speeds, phases and scales come
        // out unchanged; only the tilt range differs.
        this.seed = seed;
        layout(25.0f, 65.0f);
    }

    /** (Re)assigns each ring an axis minDeg..maxDeg off vertical, a heading, direction and speed. */
    private void layout(float minDeg, float maxDeg) {
        long s = seed;
        Vector3f n = new Vector3f();
        for (int k = 0; k < rings; k++) {
            // One LCG step per ring. r1 and r2 take two separate 16-bit fields of the new state,
            // each in 0..1.
            s = s * 6364136223846793005L + 1442695040888963407L;
            float r1 = ((s >>> 33) & 0xFFFFL) / 65535.0f;
            float r2 = ((s >>> 17) & 0xFFFFL) / 65535.0f;
            float tilt = (minDeg + (maxDeg - minDeg) * r1) * Mth.DEG_TO_RAD;
            // Headings are spread evenly round the vertical, and r2 pushes each one up to 1 radian
            // further.
            float heading = k * Mth.TWO_PI / rings + r2;
            // Ring axis. A tilt of 0 points straight up, which gives a horizontal ring spanned by
            // us[k] and vs[k].
            n.set(Mth.sin(tilt) * Mth.cos(heading), Mth.cos(tilt), Mth.sin(tilt) * Mth.sin(heading));
            VfxDraw.basis(n, us[k], vs[k]);
            // Neighbouring rings turn opposite ways. The magnitude 0.55..0.85 reuses r1, so
            // steeper rings also turn faster.
            speed[k] = (k % 2 == 0 ? 1.0f : -1.0f) * (0.55f + 0.30f * r1);
            phase[k] = r2 * Mth.TWO_PI;
            // Rings nest from 0.82 to 1.12 of radius; three rings get 0.82, 0.97 and 1.12. With
            // one ring the divisor is held at 1, giving 0.82.
            scale[k] = 0.82f + 0.30f * k / Math.max(1, rings - 1);
        }
    }

    /** Re-tilts the ring axes to the given range of degrees from vertical. */
    public SpinRingsEffect tilt(float minDeg, float maxDeg) {
        layout(minDeg, maxDeg);
        return this;
    }

    public SpinRingsEffect colors(int core, int glow, float width) {
        this.core = core;
        this.glow = glow;
        this.width = width;
        return this;
    }

    /** Rotation speed multiplier. */
    public SpinRingsEffect spin(float spin) {
        this.spin = spin;
        return this;
    }

    /** Glue the rings to an entity, offset up its body by the given fraction of its bb height. */
    public SpinRingsEffect follow(@Nullable Entity entity, float heightFraction) {
        if (entity != null) {
            this.follow = entity.getId();
            this.followHeight = heightFraction;
        }
        return this;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Returns right after finishing, so a spent effect stops following its entity.
        if (age > duration) {
            finish();
            return;
        }
        if (follow >= 0) {
            Entity e = level.getEntity(follow);
            if (e != null) {
                x = e.getX();
                y = e.getY() + e.getBbHeight() * followHeight;
                z = e.getZ();
            }
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        // t runs 0..1 over the lifetime. For example, alpha is 0.5 at t = 0.06, 1 from t = 0.12 to
        // 0.6, and back to 0.5 at t = 0.8.
        float t = (age + ctx.partialTick) / duration;
        // Past the end the fade-out term would turn negative.
        if (t >= 1.0f) {
            return;
        }
        // Fade in quickly, hold, then fade out over the last stretch.
        float alpha = (t < 0.12f ? t / 0.12f : t > 0.6f ? (1.0f - t) / 0.4f : 1.0f)
                * ctx.proximity(x, y, z, 1.2f, 4.0f, 0.25f);
        c.set(ctx.rx(x), ctx.ry(y), ctx.rz(z));

        float time = (age + ctx.partialTick) * spin;
        for (int k = 0; k < rings; k++) {
            // Each ring widens from 0.85 to 1.10 of its nested radius over the effect's life.
            float r = radius * scale[k] * (0.85f + 0.25f * t);
            float start = phase[k] + time * speed[k];
            // A wide faint under-stroke around the crisp core band.
            band(ctx, us[k], vs[k], r, start, width * 2.6f, glow, alpha * 0.45f);
            // The core band is emitted after the under-glow in the same buffer, at 2.6 times less
            // width.
            band(ctx, us[k], vs[k], r, start, width, core, alpha);
        }
    }

    /**
     * Strokes one crescent: a partial annulus emitted as quads, with the width tapering along the arc
     * so it reads as a swept crescent rather than a solid C.
     */
    private void band(VfxContext ctx, Vector3f u, Vector3f v, float r, float start, float w, int rgb, float alpha) {
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        // Colours are 0xRRGGBB; any bits above the low 24 are ignored.
        int cr = (rgb >> 16) & 0xFF;
        int cg = (rgb >> 8) & 0xFF;
        int cb = rgb & 0xFF;
        for (int i = 0; i < SEGMENTS; i++) {
            float s0 = i / (float) SEGMENTS;
            float s1 = (i + 1) / (float) SEGMENTS;
            float a0 = start + ARC * s0;
            float a1 = start + ARC * s1;
            float w0 = w * crescent(s0);
            float w1 = w * crescent(s1);
            // Alpha ramps along the arc from 0.25 at the tail to full at s = 0.625, so the head
            // end is brightest.
            int al0 = Mth.clamp((int) (alpha * Math.min(1.0f, 0.25f + s0 * 1.2f) * 255), 0, 255);
            int al1 = Mth.clamp((int) (alpha * Math.min(1.0f, 0.25f + s1 * 1.2f) * 255), 0, 255);

            float c0 = Mth.cos(a0);
            float n0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float n1 = Mth.sin(a1);
            // Radial direction at each end of the segment.
            float dx0 = u.x * c0 + v.x * n0;
            float dy0 = u.y * c0 + v.y * n0;
            float dz0 = u.z * c0 + v.z * n0;
            float dx1 = u.x * c1 + v.x * n1;
            float dy1 = u.y * c1 + v.y * n1;
            float dz1 = u.z * c1 + v.z * n1;

            // Vertices go inner, outer, outer, inner, so every quad keeps one winding along the
            // arc.
            vc.addVertex(m, c.x + dx0 * (r - w0), c.y + dy0 * (r - w0), c.z + dz0 * (r - w0))
                    .setColor(cr, cg, cb, al0);
            vc.addVertex(m, c.x + dx0 * (r + w0), c.y + dy0 * (r + w0), c.z + dz0 * (r + w0))
                    .setColor(cr, cg, cb, al0);
            vc.addVertex(m, c.x + dx1 * (r + w1), c.y + dy1 * (r + w1), c.z + dz1 * (r + w1))
                    .setColor(cr, cg, cb, al1);
            vc.addVertex(m, c.x + dx1 * (r - w1), c.y + dy1 * (r - w1), c.z + dz1 * (r - w1))
                    .setColor(cr, cg, cb, al1);
        }
    }

    /** Stroke width profile along the arc: swelling across the body, pinched out at the head. */
    private static float crescent(float s) {
        // Worked values: s = 0 gives 0.15, and s = 0.85 gives 1.0 from both branches. s = 1 gives
        // 0, so the profile is continuous.
        return s < 0.85f ? 0.15f + 0.85f * Mth.sin(Mth.HALF_PI * s / 0.85f)
                : Mth.cos(Mth.HALF_PI * (s - 0.85f) / 0.15f);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
