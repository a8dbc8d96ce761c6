/*
 * Sand tsunami charge cinematic: each tick it samples ground heights along a 16-segment arc in
 * front of the caster and, while charging, sprays sand particles. On render it draws a textured
 * sand ridge over that arc plus six rising strands. Progress ramps from zero to full over `charge`
 * ticks, then fades over 5 ticks once stop() is called. The tick method fills groundY, and render
 * and ridge read it. of() finds the running instance for an entity so callers can stop it.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Charge-up cinematic for the sand tsunami: a ridge of sand and rising strands
 *  around the caster that grows with the charge and fades out after {@link #stop()}. */
public class TsunamiChargeCinematic extends SandCinematic {
    private static final int SEG = 16, SPOUTS = 6;
    private final int charge;
    /**
     * Stays -1 while charging; stop() replaces it with the age at which the fade began.
     */
    private int stopped = -1;

    /**
     * One ground height per arc sample, SEG + 1 so both ends of every segment have a value.
     */
    private final double[] groundY = new double[SEG + 1];
    /**
     * Scratch buffers that each spout overwrites; render fills only the first 8 entries.
     */
    private final double[] streamX = new double[8 + 2], streamY = new double[8 + 2],
            streamZ = new double[8 + 2];
    private final float[] streamWidth = new float[8 + 2], streamAlpha = new float[8 + 2];
    /**
     * Ridge quad corners, refilled for every quad rather than allocated per quad.
     */
    private final double[] corner00 = new double[3], corner01 = new double[3],
            corner11 = new double[3], corner10 = new double[3];

    public TsunamiChargeCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Clamped to at least 1 so progress() never divides by zero.
        this.charge = Math.max(1, params.extra());
    }

    public static @Nullable TsunamiChargeCinematic of(Entity e) {
        // Skips stopped instances so a new charge is not matched to one that is fading out.
        return VfxDirector.find(TsunamiChargeCinematic.class,
                c -> c.follows(e) && c.stopped < 0);
    }

    public void stop() {
        // Only the first call records the age, so repeated calls do not restart the fade.
        if (stopped < 0) stopped = age;
    }

    private float progress(float t) {
        // With charge 20, t = 10 gives 0.5 and any t from 20 on gives 1.
        float c = Math.min(1f, t / charge);
        // After stop at age 30, t = 32.5 halves the value and t = 35 reaches zero.
        if (stopped < 0) return c;
        // Fades to nothing over 5 ticks after stop().
        return c * Math.max(0f, 1f - (t - stopped) / 5f);
    }

    /** Point on the arc around the caster: hTurns in [-1,1] relative to its facing, radius r. */
    private Vec3 arc(Entity e, float pt, double hTurns, double r) {
        float yaw = Mth.lerp(pt, e.yRotO, e.getYRot()) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        // hTurns of ±1 turns ±1.15 rad from the facing, so the arc spans about 132 degrees.
        double ang = hTurns * 1.15;
        // Rotates the facing vector (fx, fz) by ang in the horizontal plane.
        double dx = fx * Math.cos(ang) - fz * Math.sin(ang);
        double dz = fz * Math.cos(ang) + fx * Math.sin(ang);
        return new Vec3(Mth.lerp(pt, e.xo, e.getX()) + dx * r, Mth.lerp(pt, e.yo, e.getY()),
                Mth.lerp(pt, e.zo, e.getZ()) + dz * r);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // Ends on a missing caster, 200 ticks past full charge, or more than 5 ticks after stop.
        if (e == null || age > charge + 200 || (stopped >= 0 && age - stopped > 5)) {
            finish();
            return;
        }
        for (int i = 0; i <= SEG; i++) {
            // Sample i maps to hTurns from -1 to 1, and i = 8 lies straight ahead.
            Vec3 p = arc(e, 1f, (i / (double) SEG) * 2 - 1, 2.8);
            double g = SunaGround.surface(level, p.x, e.getY(), p.z, 2, 3);
            // NaN means no surface was found, so the caster's feet height is used instead.
            groundY[i] = Double.isNaN(g) ? e.getY() : g;
        }
        // Once stopped, only the ground is refreshed and no new particles or shake are made.
        if (stopped >= 0) return;
        float c = progress(age);
        int tint = lit(level, x, y + 1, z);

        // Scales from 2 at no charge to 8 at full, before VfxSettings adjusts it.
        int rate = VfxSettings.count(2 + 6 * c);
        for (int i = 0; i < rate; i++) {
            double hTurns = random.nextDouble() * 2 - 1;
            Vec3 p = arc(e, 1f, hTurns, 2.4 + random.nextDouble() * 1.0);
            // Picks the nearest ground sample: hTurns 0.3 gives 0.65 × 16 = 10.4, so index 10.
            double g = groundY[Mth.clamp((int) Math.round((hTurns + 1) / 2 * SEG), 0, SEG)];
            if (i % 3 == 0) {
                puff(random, p.x, g + 0.15, p.z, spread(0.04), 0.04 + 0.04 * c, spread(0.04), tint)
                        .size(0.9f + 0.6f * c);
            } else {
                grains(random, p.x, g + 0.10 + random.nextDouble() * c * 1.6, p.z,
                        spread(0.06), 0.12 + random.nextDouble() * 0.2 * c, spread(0.06), tint);
            }
        }
        // Only the local player gets shake, every 4 ticks once fully charged.
        if (local() && c >= 1f && age % 4 == 0) {
            CameraDirector.shake(0.06f, 0.2f, 0.6f, 6);
        }
    }

    @Override
    public void render(VfxFrame f) {
        Entity e = caster();
        float t = age + f.partial;
        float c = progress(t);
        // Skips drawing when the effect is nearly invisible or the caster is gone.
        if (e == null || c <= 0.02f) return;
        float pt = f.entityPartial;
        int tint = lit(e.level(), x, y + 1, z);

        if (f.allowMesh()) {
            BufferBuilder b = f.mesh(MeshTex.SAND_SHEET);
            // 16 segments by 4 rows give 64 quads.
            int rows = 4;
            for (int i = 0; i < SEG; i++) {
                double s0 = (i / (double) SEG) * 2 - 1;
                double s1 = ((i + 1) / (double) SEG) * 2 - 1;
                for (int r = 0; r < rows; r++) {
                    float h0 = r / (float) rows, h1 = (r + 1) / (float) rows;
                    ridge(corner00, e, pt, s0, h0, c, groundY[i], t);
                    ridge(corner01, e, pt, s1, h0, c, groundY[i + 1], t);
                    ridge(corner11, e, pt, s1, h1, c, groundY[i + 1], t);
                    ridge(corner10, e, pt, s0, h1, c, groundY[i], t);
                    float u0 = (float) s0 * 2.5f, u1 = (float) s1 * 2.5f;
                    // The v coordinate drifts with t so the sand texture appears to flow upward.
                    SandDraw.quad(b, f, corner00, corner01, corner11, corner10,
                            u0, h0 * 0.8f - t * 0.06f, u1, h1 * 0.8f - t * 0.06f,
                            scale(tint, 0.8f + 0.25f * h1), 1f, 1f);
                }
            }
        }

        for (int k = 0; k < SPOUTS; k++) {
            double hTurns = ((k + 0.5) / SPOUTS) * 2 - 1;
            Vec3 base = arc(e, pt, hTurns, 2.9);
            double g = groundY[Mth.clamp((int) Math.round((hTurns + 1) / 2 * SEG), 0, SEG)];
            // (k * 7) % 3 cycles 0, 1, 2, so spouts reach 1.4, 1.8 or 2.2 times c, plus a small
            // sway.
            float h = c * (1.4f + 0.8f * ((k * 7) % 3) / 2f) + 0.15f * Mth.sin(t * 0.4f + k);
            int m = 8;
            for (int i = 0; i < m; i++) {
                float q = i / (float) (m - 1);
                streamX[i] = base.x + Mth.sin(t * 0.3f + k + q * 3) * 0.12f * q;
                streamY[i] = (g - 0.2) + q * (h + 0.4);
                streamZ[i] = base.z + Mth.cos(t * 0.27f + k + q * 3) * 0.12f * q;
                streamWidth[i] = 0.18f + 0.22f * q;
                // Alpha fades over the top third of each strand and reaches full at half charge.
                streamAlpha[i] = Math.min(1f, (1f - q) * 3f) * 0.8f * Math.min(1f, c * 2f);
            }
            SandDraw.stream(f, m, streamX, streamY, streamZ, streamWidth, streamAlpha,
                    -t * 0.4f + k, -0.3f, tint);
        }
    }

    private void ridge(double[] out, Entity e, float pt, double s, float h, float c, double ground, float t) {
        // sqrt(1 - s²) is 1 straight ahead and 0 at both arc ends, so the wall tapers.
        double edge = Math.pow(Math.max(0, 1 - s * s), 0.5);
        double height = (0.25 + 1.25 * c) * edge * (1 + 0.08 * Math.sin(t * 0.35 + s * 7));
        // Radius runs from 1.9 at the bottom row to 3.05 at the top, so the wall leans outward.
        Vec3 p = arc(e, pt, s, 2.8 - 0.9 * (1 - h) + 0.25 * h * h);
        out[0] = p.x;
        // h = 0 sits 0.3 below the ground, and h = 1 reaches ground plus height on a sine ease.
        out[1] = ground - 0.3 + (height + 0.3) * Math.sin(h * Math.PI * 0.5);
        out[2] = p.z;
    }
}
