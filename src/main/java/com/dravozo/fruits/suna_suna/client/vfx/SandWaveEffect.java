/*
 * Drives a travelling sand wave on the client. The constructor and tick() sample the ground under
 * a row of columns spread across the wave's width. tick() also moves the wave by its velocity and
 * spawns crest particles. renderTextured() builds the front face, back slope, crest ribbon and
 * rolling lumps from those column bases. Position and column bases are copied to their
 * previous-tick versions at the start of every tick so rendering can interpolate between ticks.
 * crash() starts a short collapse, after which tick() calls finish() while the drawn shape sinks
 * and topples forward.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The tsunami of sand. The surface is a grid of columns that follows the
 * terrain, each column's height rippling with several interfering sines at
 * different speeds so no two columns move in sync. The front is a steep face
 * tipping forward into a curling lip, with wispy sand streaming off the crest;
 * the back is a lower slope blending into the ground.
 */
public class SandWaveEffect extends VfxEffect {
    private static final float STEP = 0.5F;
    private static final int CRASH_TICKS = 8;
    private static final int FRONT_ROWS = 9;
    private static final int BACK_ROWS = 6;
    private static final float BACK_SLOPE = 1.6F;

    public final long seed;
    /**
     * dir is the unit horizontal heading, and side is dir turned a quarter turn in the horizontal
     * plane, so side spans the wave's width; velocity keeps its vertical part, but only its x and
     * z are ever added to the position.
     */
    private final Vec3 velocity, dir, side;
    private final float width, height;
    private final int lifetime, columns;
    private final float yaw;
    /**
     * base holds the ground height under each column centre and prevBase the previous tick's
     * values; both have exactly columns entries.
     */
    private final double[] base, prevBase;
    private double x, y, z, px, py, pz;
    /**
     * Age at which crash() first ran, or -1 while the wave is still rolling.
     */
    private int crashedAt = -1;

    public SandWaveEffect(ClientLevel level, Vec3 start, Vec3 velocity, float width, int packed, long seed) {
        this.seed = seed;
        this.velocity = velocity;
        // A near-zero horizontal velocity cannot be normalised, so the wave then faces +Z.
        this.dir = velocity.horizontalDistanceSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : new Vec3(velocity.x, 0, velocity.z).normalize();
        this.side = new Vec3(-dir.z, 0, dir.x);
        this.width = width;
        // The low four bits give the height in half blocks with a floor of one, and the remaining
        // bits give the lifetime; for example packed 0x5A gives height 10 / 2 = 5.0 and lifetime
        // 5.
        this.height = Math.max(1, packed & 0xF) / 2.0F;
        this.lifetime = packed >> 4;
        // One column per half block of width, with at least three; a width of 6 gives 12 columns.
        this.columns = Math.max(3, Mth.ceil(width / STEP));
        this.yaw = (float) Math.atan2(dir.x, dir.z);
        this.base = new double[columns];
        this.prevBase = new double[columns];
        this.x = this.px = start.x;
        this.y = this.py = start.y;
        this.z = this.pz = start.z;
        ground(level);
        // Seeding prevBase with the first sample keeps the first frame from interpolating up from
        // zero.
        System.arraycopy(base, 0, prevBase, 0, columns);
    }

    public void crash() {
        // Only the first call takes effect, so repeated crashes neither reset the collapse timer
        // nor spawn another burst.
        if (crashedAt < 0) {
            crashedAt = age;
            RandomSource r = Fx.random();
            int n = Fx.count(width * 4);
            for (int i = 0; i < n; i++) {
                double s = r.nextDouble() * 2 - 1;
                // s is uniform in [-1, 1), placing each burst particle anywhere across the wave's
                // width at its current centre.
                Vec3 p = new Vec3(x, y, z).add(side.scale(s * width * 0.5));
                Fx.spawn(r.nextInt(2) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.DUST.get(),
                        p.x, p.y + r.nextDouble() * height, p.z,
                        dir.x * 0.15 + Fx.spread(0.1), 0.05, dir.z * 0.15 + Fx.spread(0.1));
            }
            SoundDesign.play(new Vec3(x, y + 1, z), SunaSounds.TSUNAMI_CRASH, 1.6F, 0.8F,
                    SoundDesign.layer(SunaSounds.LAYER_SAND, 1.0F, 0.6F));
        }
    }

    private double reach() { return height; }

    private void ground(ClientLevel level) {
        // The search span scales with wave height: height 5 gives ceil(3.0) = 3.
        int up = Mth.ceil(reach() * 0.6);
        for (int c = 0; c < columns; c++) {
            // s maps column centres into (-1, 1): with 12 columns, column 0 sits at -0.917 and
            // column 11 at 0.917.
            double s = (c + 0.5) / columns * 2 - 1;
            double cx = x + side.x * s * width * 0.5, cz = z + side.z * s * width * 0.5;
            double g = SunaGround.surface(level, cx, y, cz, up, 4);
            // A NaN surface sample falls back to the wave's own y, so every column still gets a
            // base.
            base[c] = Double.isNaN(g) ? y : g;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Previous values are stored before any early return, so a crashed wave renders steady
        // instead of sliding back.
        this.px = x;
        this.py = y;
        this.pz = z;
        System.arraycopy(base, 0, prevBase, 0, columns);
        // Once crashed, the wave stops moving and finishes after more than CRASH_TICKS ticks; past
        // its lifetime plus 20 ticks it crashes on its own.
        if (crashedAt >= 0) { if (age - crashedAt > CRASH_TICKS) finish(); return; }
        if (age > lifetime + 20) { crash(); return; }

        double nx = x + velocity.x, nz = z + velocity.z;
        // The centre's y is snapped to the surface found at the next horizontal position; if none
        // is found, the wave crashes in place without taking the step.
        double g = SunaGround.surface(level, nx, y, nz, Mth.ceil(reach() * 0.6), 4);
        if (Double.isNaN(g)) { crash(); return; }
        x = nx; y = g; z = nz;
        ground(level);

        // Sand streams off the crest as it rolls.
        RandomSource r = Fx.random();
        int n = Fx.count(width * 0.9F);
        for (int i = 0; i < n; i++) {
            int c = r.nextInt(columns);
            double s = (c + 0.5) / columns * 2 - 1;
            double h = columnHeight(s, age);
            // Particles start at the top of a random column, pushed forward by lean(1.0) times
            // that column's height (0.5875 h), which matches how far the rendered lip reaches.
            Vec3 p = new Vec3(x, base[c], z).add(side.scale(s * width * 0.5)).add(dir.scale(lean(1.0F) * h));
            Fx.spawn(r.nextInt(4) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    p.x, p.y + h, p.z,
                    dir.x * 0.22 + Fx.spread(0.05), 0.08 + r.nextDouble() * 0.1, dir.z * 0.22 + Fx.spread(0.05));
            // Every third crest particle also drops a dust puff 0.6 ahead, just above ground
            // level.
            if (i % 3 == 0)
                Fx.spawn(SunaParticles.DUST.get(), p.x + dir.x * 0.6, base[c] + 0.2, p.z + dir.z * 0.6,
                        dir.x * 0.08, 0.02, dir.z * 0.08);
        }
        // The loop sound and camera shake repeat every eight ticks, starting at age 1.
        if (age % 8 == 1) {
            SoundDesign.play(new Vec3(x, y + 1, z), SunaSounds.TSUNAMI_LOOP, 1.4F, 0.7F + r.nextFloat() * 0.1F);
            CameraEffects.shakeAt(new Vec3(x, y, z), 0.12F, width + 6);
        }
    }

    // ---- wave shape --------------------------------------------------------

    /** Crest profile × several out-of-phase sines per column so the surface ripples. */
    private float columnHeight(double s, float t) {
        // For height 5 at s = 0.5, s^6 = 0.0156, so the profile is 0.987 and the column is about
        // 4.93 before ripple; at s = ±1 the profile falls to 0.15, and the two sines scale it by
        // between 0.91 and 1.09.
        double a = s * s;
        double profile = 1.0 - 0.85 * a * a * a;                       // tall in the middle, eases at the flanks
        double ripple = 1.0 + 0.06 * Math.sin(t * 0.31 + s * 11)       // slow swell — own phase per column
                + 0.03 * Math.sin(t * 0.57 + s * 23);
        return (float) (height * profile * ripple);
    }

    /** Forward lean along the face — accelerates up the face, then reaches far ahead in the lip. */
    private static float lean(float h) {
        // The argument is a fraction up the face: below 0.75 the result is 0.4 f^2.4 (f = 0.5
        // gives about 0.076), and above it adds 1.5 (f - 0.75)^1.5, so f = 1 gives 0.4 + 0.1875 =
        // 0.5875.
        float l = (float) Math.pow(h, 2.4) * 0.4F;
        return h > 0.75F ? l + (float) Math.pow(h - 0.75F, 1.5) * 1.5F : l;
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float pt = ctx.partialTick, t = age + pt;
        // shrink grows from 0 to 1 over the first six ticks, and after a crash falls back to 0
        // over CRASH_TICKS; below 0.02 nothing is drawn.
        float shrink = crashedAt < 0 ? Math.min(1.0F, t / 6) : Math.max(0.0F, 1.0F - (age - crashedAt + pt) / CRASH_TICKS);
        if (shrink <= 0.02F) return;
        double cx = Mth.lerp(pt, px, x), cz = Mth.lerp(pt, pz, z);
        int light = SandArt.light(cx, Mth.lerp(pt, py, y) + 1, cz);
        // topple rises from 0 to 1 as the crashed wave shrinks, pushing both face and back
        // forward.
        float topple = crashedAt < 0 ? 0.0F : 1.0F - shrink;

        // Vertices sit on the columns + 1 edges between columns, so s here runs exactly from -1 to
        // 1, unlike the column centres used for ground sampling.
        int n = columns + 1;
        Vec3[] feet = new Vec3[n];
        float[] heights = new float[n];
        for (int c = 0; c < n; c++) {
            double s = (double) c / columns * 2 - 1;
            feet[c] = new Vec3(cx + side.x * s * width * 0.5, foot(c, pt), cz + side.z * s * width * 0.5);
            heights[c] = columnHeight(s, t) * shrink;
        }

        float fnx = (float) dir.x * 0.75F, fnz = (float) dir.z * 0.75F;
        // Front face — a steep curved ramp climbing to the crest and tipping forward.
        // uv.y follows the height along the face.
        VertexConsumer face = SandArt.solid(ctx, SandArt.WAVE);
        for (int c = 0; c < columns; c++) {
            float u0 = (float) c / columns * width, u1 = (float) (c + 1) / columns * width;
            for (int r = 0; r < FRONT_ROWS; r++) {
                float f0 = r / (float) FRONT_ROWS, f1 = (r + 1) / (float) FRONT_ROWS;
                Vec3 a = front(feet[c], heights[c], f0, topple), b = front(feet[c + 1], heights[c + 1], f0, topple);
                Vec3 cc = front(feet[c + 1], heights[c + 1], f1, topple), d = front(feet[c], heights[c], f1, topple);
                // v is the height remaining above the point at half a unit per block, so it is 0
                // at the crest and 0.5 h at the foot; the normal's y grows toward the top of the
                // face.
                float va = (1 - f0) * heights[c] * 0.5F, vb = (1 - f0) * heights[c + 1] * 0.5F;
                float vc2 = (1 - f1) * heights[c + 1] * 0.5F, vd = (1 - f1) * heights[c] * 0.5F;
                float ny = 0.35F + 0.5F * f1;
                SandArt.vertex(ctx, face, a, u0, va, -1, light, fnx, ny, fnz);
                SandArt.vertex(ctx, face, b, u1, vb, -1, light, fnx, ny, fnz);
                SandArt.vertex(ctx, face, cc, u1, vc2, -1, light, fnx, ny, fnz);
                SandArt.vertex(ctx, face, d, u0, vd, -1, light, fnx, ny, fnz);
            }
        }
        // Back slope — from the crest down to the ground behind it.
        VertexConsumer back = SandArt.solid(ctx, SandArt.WAVE);
        for (int c = 0; c < columns; c++) {
            float u0 = (float) c / columns * width, u1 = (float) (c + 1) / columns * width;
            for (int r = 0; r < BACK_ROWS; r++) {
                float b0 = r / (float) BACK_ROWS, b1 = (r + 1) / (float) BACK_ROWS;
                Vec3 a = backPoint(feet[c], heights[c], b0, topple), b = backPoint(feet[c + 1], heights[c + 1], b0, topple);
                Vec3 cc = backPoint(feet[c + 1], heights[c + 1], b1, topple), d = backPoint(feet[c], heights[c], b1, topple);
                // On the back, v grows with distance down from the crest at half a unit per block
                // of the BACK_SLOPE-scaled run, and the normal leans backward and up.
                float va = b0 * heights[c] * BACK_SLOPE * 0.5F, vd = b1 * heights[c] * BACK_SLOPE * 0.5F;
                SandArt.vertex(ctx, back, a, u0, va, -1, light, -fnx * 0.6F, 0.8F, -fnz * 0.6F);
                SandArt.vertex(ctx, back, b, u1, b0 * heights[c + 1] * BACK_SLOPE * 0.5F, -1, light, -fnx * 0.6F, 0.8F, -fnz * 0.6F);
                SandArt.vertex(ctx, back, cc, u1, b1 * heights[c + 1] * BACK_SLOPE * 0.5F, -1, light, -fnx * 0.6F, 0.8F, -fnz * 0.6F);
                SandArt.vertex(ctx, back, d, u0, vd, -1, light, -fnx * 0.6F, 0.8F, -fnz * 0.6F);
            }
        }
        // Sand streaming off the crest — wispy ribbons flung forward and up.
        Vec3[] crest = new Vec3[n];
        Vec3[] up = new Vec3[n];
        float[] w = new float[n];
        float[] alpha = new float[n];
        for (int c = 0; c < n; c++) {
            // Each crest point is the top of the front face nudged 0.15 forward and 0.22 up,
            // bobbing by 0.06 with a per-edge phase.
            crest[c] = front(feet[c], heights[c], 1.0F, topple).add(dir.scale(0.15)).add(0, 0.22 + 0.06 * Math.sin(t * 0.9 + c), 0);
            // The ribbon's up direction tilts back against the direction of travel.
            up[c] = new Vec3(0, 1, 0).add(dir.scale(-0.4)).normalize();
            w[c] = 0.30F * shrink;
            // Alpha follows edge height relative to full height, times 1.6 and capped at 1: the
            // flanks (profile 0.15) fade to about 0.2, while the middle stays at 0.85.
            alpha[c] = 0.85F * Math.min(1.0F, heights[c] / Math.max(0.1F, height) * 1.6F);
        }
        SandArt.ribbon(ctx, SandArt.wispy(ctx, SandArt.STREAM), crest, up, w, alpha, n, 0.5F, t * 0.3F, 0xFFFFFF, light);
        // Loose clumps rolling on the face.
        VertexConsumer lumps = SandArt.solid(ctx, SandArt.PACKED);
        // Lumps sit on every third column starting at column 1, near the top of the face,
        // alternating size 0.12 and 0.17 by column parity.
        for (int c = 1; c < columns; c += 3) {
            Vec3 p = front(feet[c], heights[c], 0.88F, topple).add(dir.scale(0.2));
            float size = 0.12F + 0.05F * (c % 2);
            Quaternionf rot = new Quaternionf().rotateY(yaw).rotateX(t * 0.45F + c).rotateZ(t * 0.21F + c);
            SandArt.chunk(ctx, lumps, p.x, p.y, p.z, size, size, size, rot, c * 7, light);
        }
    }

    private double foot(int c, float pt) {
        // Edge c lies between columns c - 1 and c; the clamps make edge 0 read only column 0 and
        // the last edge read only column columns - 1.
        int a = Math.max(0, c - 1), b = Math.min(columns - 1, c);
        return (Mth.lerp(pt, prevBase[a], base[a]) + Mth.lerp(pt, prevBase[b], base[b])) * 0.5;
    }

    /** A point on the curved front face — f∈[0,1]: bottom-ramp → steep wall → forward lip. */
    private Vec3 front(Vec3 foot, float h, float f, float topple) {
        // Height rises linearly with f but dips above f = 0.9, so the top (f = 1) sits at 0.94 h
        // and overhangs by lean(1) h; topple adds up to 1.5 blocks more forward at the top.
        double y = f * h - (f > 0.9F ? (f - 0.9F) * h * 0.6F : 0.0F);
        double fwd = lean(f) * h + topple * 1.5 * f;
        return foot.add(dir.scale(fwd)).add(0, y, 0);
    }

    /** A point on the back slope — b∈[0,1]: top near the crest height, curving down to the ground behind. */
    private Vec3 backPoint(Vec3 foot, float h, float b, float topple) {
        // At b = 0 the slope starts 0.82 h high and about 0.25 h forward (lean(0.8) ≈ 0.25), under
        // the lip; at b = 1 it meets foot height 1.35 h behind the foot, and topple shifts its top
        // forward by up to 1.2 blocks.
        double y = h * 0.82 * (1.0F - b * b * (3.0F - 2.0F * b));              // smoothstep down to ground
        double fwd = lean(0.8F) * h - b * h * BACK_SLOPE + topple * 1.2 * (1.0F - b);
        return foot.add(dir.scale(fwd)).add(0, y, 0);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    @Override public double cullDistance() { return 128.0; }
}
