/*
 * Client-side effect of a sand blade that travels over the ground. The constructor splits the
 * blade's advance into equal sub-steps. Each tick walks those sub-steps with
 * DesertSpadaAbility.next, halting on a NaN height or a resisted block, and spawns particles,
 * decals and sound. render interpolates between the last two tick positions and draws a two-sided
 * fin mesh, then several streams and bands. A stop comes either from the static stop(token, at) or
 * from the lifetime timeout. After that the fin collapses over six ticks before finish(). The
 * px…alpha arrays are scratch buffers that each stream overwrites in turn.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.ability.DesertSpadaAbility;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sand blade that runs along the ground: a sand fin rises over its path
 * while grains, puffs and plumes spray from its edges and a wake trails
 * behind it.
 */
public class SpadaCinematic extends SandCinematic {
    private static final float LENGTH = 3.6f;
    /**
     * Full fin height in blocks; render scales it by grow, collapse and a slight oscillation.
     */
    private static final float HEIGHT = 3.9f;
    /**
     * ROWS by COLS cells of the fin sheet, so grid holds (10+1)*(8+1) = 99 vertices per face.
     */
    private static final int ROWS = 10;
    private static final int COLS = 8;
    /**
     * Point count of the wake band; it also sizes the scratch arrays, so no stream may use more
     * than 12 points.
     */
    private static final int WAKE = 12;
    /**
     * Point count of each peeling band at the fin's base.
     */
    private static final int PEEL = 8;

    /**
     * Displacement of one sub-step, equal to advance divided by steps.
     */
    private final Vec3 step;
    private final int steps;
    /**
     * Unit travel direction; an advance shorter than 1e-3 falls back to +Z so normalize never sees
     * a zero vector.
     */
    private final Vec3 dir;
    /**
     * Horizontal perpendicular to dir: (-dir.z, 0, dir.x), so dir (1,0,0) gives side (0,0,1).
     */
    private final Vec3 side;
    /**
     * Spray spread, at least 0.6; power -1.2 gives width 1.2 with cuts false.
     */
    private final float width;
    private final boolean cuts;
    /**
     * Ticks of travel; tick forces a stop once age exceeds lifetime + 10.
     */
    private final int lifetime;

    /**
     * Current blade ground position; tick moves it and render reads it.
     */
    private double bx, by, bz;
    /**
     * Position at the start of the current tick, used as the interpolation origin in render.
     */
    private double pbx, pby, pbz;
    /**
     * Launch point; render measures distance from it to size the wake.
     */
    private final double startX, startZ;
    /**
     * Age when the blade stopped, or -1 while it is still moving.
     */
    private int stoppedAt = -1;

    /**
     * Vertices of the face being built, indexed i*(COLS+1)+j.
     */
    private final double[][] grid = new double[(ROWS + 1) * (COLS + 1)][3];
    /**
     * Per-vertex dissolve amounts, indexed like grid.
     */
    private final float[] dissolve = new float[(ROWS + 1) * (COLS + 1)];
    /**
     * Shared stream buffers; each stream and band fills its first n entries and draws before the
     * next one overwrites them.
     */
    private final double[] px = new double[WAKE], py = new double[WAKE], pz = new double[WAKE];
    private final float[] ax = new float[WAKE], ay = new float[WAKE], az = new float[WAKE];
    private final float[] widths = new float[WAKE], alpha = new float[WAKE];

    /**
     * Current and previous positions both start at the spawn point, so the first frame does not
     * interpolate from the origin.
     */
    public SpadaCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        Vec3 advance = p.dir();
        steps = DesertSpadaAbility.steps(advance);
        step = advance.scale(1.0 / steps);
        dir = advance.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : advance.normalize();
        side = new Vec3(-dir.z, 0.0, dir.x);
        width = Math.max(0.6f, Math.abs(p.power()));
        cuts = p.power() > 0.0f;
        lifetime = p.extra();
        bx = pbx = p.pos().x;
        by = pby = p.pos().y;
        bz = pbz = p.pos().z;
        startX = p.pos().x;
        startZ = p.pos().z;
    }

    @Override
    protected boolean followsCaster() {
        return false;
    }

    /**
     * Finds the live cinematic whose seed equals the token and stops it at the given point; does
     * nothing if none matches.
     */
    public static void stop(long token, Vec3 at) {
        SpadaCinematic cinematic = VfxDirector.find(SpadaCinematic.class,
            c -> c.seed == token);
        if (cinematic != null) {
            cinematic.stopAt(at);
        }
    }

    private void stopAt(Vec3 at) {
        // Only the first stop counts, so a later server stop cannot re-trigger the impact burst.
        if (stoppedAt >= 0) {
            return;
        }
        // The stop state is recorded before the level check, so the collapse still runs when no
        // level is loaded and only the burst is skipped.
        stoppedAt = age;
        bx = at.x;
        by = at.y;
        bz = at.z;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        int tint = lit(level, bx, by + 1.0, bz);
        burst(random, new Vec3(bx, by + 0.6, bz), new Vec3(0, 1, 0),
            0.7f, 0.35f, 22, 8, tint);
        for (int i = 0; i < VfxSettings.count(4.0f); i++) {
            plume(random, bx + spread(0.8), by + 0.5 + random.nextDouble(),
                bz + spread(0.8), spread(0.06), 0.03, spread(0.06), tint)
                .size(1.2f);
        }
        // The impact scar is larger than the 2.6 decals left while moving.
        decal(random, bx, by, bz, 3.2f, tint);
    }

    @Override
    public void tick(ClientLevel level) {
        // Previous position is saved before any movement, so render interpolates across exactly
        // this tick's travel; stopAt's snap is interpolated the same way.
        super.tick(level);
        pbx = bx;
        pby = by;
        pbz = bz;
        if (stoppedAt >= 0) {
            // Finishes on the seventh tick after the stop; render has already hidden the fin once
            // collapse hits 1 after six ticks.
            if (age - stoppedAt > 6) {
                finish();
            }
            return;
        }
        if (age > lifetime + 10) {
            stopAt(new Vec3(bx, by, bz));
            return;
        }
        // With steps = 4 and a step of 0.5 the blade can cover 2 blocks per tick; the first failed
        // sub-step stops it at the last good position, cur.
        for (int i = 0; i < steps; i++) {
            Vec3 cur = new Vec3(bx, by, bz);
            Vec3 target = cur.add(step);
            double groundY = DesertSpadaAbility.next(level, cur, target, cuts);
            // A NaN height means no ground path; cutting blades also stop at blocks that resist.
            if (Double.isNaN(groundY)
                || (cuts && DesertSpadaAbility.resisted(level,
                target.x, groundY, target.z))) {
                stopAt(cur);
                return;
            }
            bx = target.x;
            by = groundY;
            bz = target.z;
        }
        int tint = lit(level, bx, by + 1.0, bz);

        int cascade = VfxSettings.count(22.0f);
        for (int i = 0; i < cascade; i++) {
            // s picks a side at random; t places the grain at 15–45% of the width, so width 1.2
            // and t 0.3 give a lateral offset of 0.36.
            double s = random.nextBoolean() ? 1.0 : -1.0;
            double t = 0.15 + random.nextDouble() * 0.30;
            double back = random.nextDouble() * 1.5;
            double fall = 0.12 + random.nextDouble() * 0.22;
            grains(random,
                bx + side.x * s * width * t - dir.x * back,
                by + 0.2 + random.nextDouble() * 1.6,
                bz + side.z * s * width * t - dir.z * back,
                side.x * s * fall + dir.x * 0.12,
                0.2 + random.nextDouble() * 0.3,
                side.z * s * fall + dir.z * 0.12,
                tint).size(1.2f);
        }
        // Puffs on both sides at 0.55 of the width, drifting outward and slightly up.
        for (int s = -1; s <= 1; s += 2) {
            for (int i = 0; i < VfxSettings.count(4.0f); i++) {
                double back = 0.3 + random.nextDouble() * 1.4;
                puff(random,
                    bx + side.x * s * width * 0.55 - dir.x * back,
                    by + 0.3 + random.nextDouble() * 0.6,
                    bz + side.z * s * width * 0.55 - dir.z * back,
                    side.x * s * (0.08 + random.nextDouble() * 0.1),
                    0.05 + random.nextDouble() * 0.06,
                    side.z * s * (0.08 + random.nextDouble() * 0.1),
                    tint)
                    .size(1.3f + random.nextFloat() * 0.7f);
            }
        }
        // Plumes are scattered along the segment covered this tick, from pbx to bx, 1.5 blocks
        // behind.
        for (int i = 0; i < VfxSettings.count(2.0f); i++) {
            double t = random.nextDouble();
            plume(random,
                Mth.lerp(t, pbx, bx) - dir.x * 1.5 + spread(0.6),
                by + 0.4 + random.nextDouble() * 1.2,
                Mth.lerp(t, pbz, bz) - dir.z * 1.5 + spread(0.6),
                spread(0.03), 0.025, spread(0.03), tint)
                .size(1.5f + random.nextFloat() * 0.6f)
                .alpha(0.85f);
        }
        // Ground scar every other tick, one block behind the blade.
        if (age % 2 == 0) {
            decal(random, bx - dir.x, by, bz - dir.z, 2.6f, tint);
        }

        // Grains follow the leading edge: spineX(h, 1) gives its offset at height fraction h, and
        // y spans from 0.5 below ground to the fin's top.
        for (int i = 0; i < VfxSettings.count(4.0f); i++) {
            double h = random.nextDouble();
            double x = spineX((float) h, 1.0f);
            grains(random,
                bx + dir.x * x + spread(0.1),
                by - 0.5 + h * (HEIGHT + 0.5),
                bz + dir.z * x + spread(0.1),
                dir.x * 0.35 + side.x * spread(0.2),
                0.08 + random.nextDouble() * 0.15,
                dir.z * 0.35 + side.z * spread(0.2),
                tint);
        }
        // A forward streak every third tick, starting 0.6 ahead.
        if (age % 3 == 0) {
            streak(bx + dir.x * 0.6,
                by + 1.0 + random.nextDouble() * 1.5,
                bz + dir.z * 0.6,
                dir.x * 0.9 + side.x * spread(0.3),
                0.05,
                dir.z * 0.9 + side.z * spread(0.3),
                tint);
        }
        // The cut sound plays on ticks where age % 3 == 1, one tick after each streak.
        if (age % 3 == 1) {
            SoundDesign.play(new Vec3(bx, by + 0.8, bz),
                SunaSounds.SPADA_CUT, 0.9f,
                0.85f + random.nextFloat() * 0.2f);
        }
    }

    /**
     * Offset along the travel direction of the fin profile at relative height h;
     * lift blends from the trailing edge (0) to the leading edge (1).
     */
    private static double spineX(float h, float lift) {
        // At h = 0, reach is 0.9 and hang is -2.65; at h = 1 both are -1.2, so the edges meet at
        // the tip. At h = 0 with lift 0.5 the result is -0.875.
        double reach = 0.9 - 2.1 * Math.pow(h, 1.5);
        double hang = -2.649999904632568 + 1.45f * Math.pow(h, 0.6) - 0.35 * Math.sin(h * Math.PI);
        return hang + (reach - hang) * lift;
    }

    @Override
    public void render(VfxFrame frame) {
        float pt = frame.partial;
        float t = age + pt;
        // collapse climbs from 0 to 1 over six ticks after the stop; once it reaches 1 nothing is
        // drawn.
        float collapse = stoppedAt < 0 ? 0.0f
            : Mth.clamp((age - stoppedAt + pt) / 6.0f, 0.0f, 1.0f);
        if (collapse >= 1.0f) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        double x = Mth.lerp(pt, pbx, bx);
        double y = Mth.lerp(pt, pby, by);
        double z = Mth.lerp(pt, pbz, bz);
        int tint = lit(level, x, y + 1.0, z);
        // The fin grows to full height over 2.5 ticks; h shrinks to 10% on full collapse and
        // wobbles by ±4%.
        float grow = Math.min(1.0f, t / 2.5f);
        float h = HEIGHT * grow * (1.0f - collapse * 0.9f)
            * (0.96f + 0.04f * Mth.sin(t * 1.4f));
        // The base starts 0.5 below ground and sinks a further 1.5 as the fin collapses.
        double root = y - 0.5 - collapse * 1.5;
        float T = 0.16f;

        if (frame.allowMesh()) {
            BufferBuilder m = frame.mesh(MeshTex.SAND_SHEET);
            BufferBuilder dust = frame.mesh(MeshTex.SAND_STREAM);
            // The low five bits of seed shift the noise, so separate blades get different lumps.
            float seedShape = t * 0.22f + (seed & 31);
            // Each face is built with sideSign = ±1, which flips the thickness so each face bulges
            // outward. grid and dissolve are overwritten on each pass, so each face must be drawn
            // before the next one is built.
            for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
                // h0 is the row's height fraction; beam runs across from the trailing edge (0) to
                // the leading edge (1) through spineX.
                for (int i = 0; i <= ROWS; i++) {
                    float h0 = i / (float) ROWS;
                    for (int j = 0; j <= COLS; j++) {
                        float beam = j / (float) COLS;
                        double x0 = spineX(h0, beam);
                        // beamEdge is the distance to the nearest of the trailing, leading and top
                        // edges; rim is 1 on an edge and 0 from 1/3 inward. For beam 0.1 and h0
                        // 0.5, rim is 0.7.
                        float beamEdge = Math.min(Math.min(beam, 1.0f - beam), 1.0f - h0);
                        float rim = 1.0f - Math.min(1.0f, beamEdge * 3.0f);
                        float shape = SandNoise.lumpy(beam * 2.2f + seedShape,
                            h0 * 2.6f, seedShape * 0.7f) * (0.22f + 0.45f * rim);
                        double th = T * (1.0 - h0 * 0.8) * sideSign
                            * (1.0 + 0.6 * SandNoise.noise(beam * 3.0f, h0 * 3.0f + seedShape, 5.0f));
                        double bulge = th * (0.4 + 0.6 * Math.sin(beam * Math.PI));
                        double[] cell = grid[i * (COLS + 1) + j];
                        // Lumps push the back half backward and the front half forward, roughening
                        // both edges.
                        cell[0] = x + dir.x * (x0 + shape * (beam < 0.5f ? -1 : 1)) + side.x * bulge;
                        // Rows above 0.85 also get vertical lumps, giving the tip a ragged crest.
                        cell[1] = root + h0 * (h + 0.5) + (h0 > 0.85f ? shape * 0.6 : 0.0);
                        cell[2] = z + dir.z * (x0 + shape * (beam < 0.5f ? -1 : 1)) + side.z * bulge;
                        // Dissolve is highest at the edges (0.80 plus h0*0.15) and rises with
                        // height and collapse.
                        dissolve[i * (COLS + 1) + j] = 0.20f
                            + 0.60f * (1.0f - Math.min(1.0f, beamEdge * 4.0f))
                            + h0 * 0.15f + collapse * 0.12f;
                    }
                }
                // Quad corners run p00, p10, p11, p01, matching the dissolve values passed in the
                // same order.
                for (int i = 0; i < ROWS; i++) {
                    for (int j = 0; j < COLS; j++) {
                        double[] p00 = grid[i * (COLS + 1) + j];
                        double[] p10 = grid[i * (COLS + 1) + j + 1];
                        double[] p11 = grid[(i + 1) * (COLS + 1) + j + 1];
                        double[] p01 = grid[(i + 1) * (COLS + 1) + j];
                        float u0 = j / (float) COLS * 1.8f + t * 0.32f;
                        float u1 = (j + 1) / (float) COLS * 1.8f + t * 0.32f;
                        float v0 = i / (float) ROWS * 1.8f;
                        float v1 = (i + 1) / (float) ROWS * 1.8f;
                        // Rows brighten upward: row 0 scales the tint by 0.7375 and row 9 by
                        // 1.0525.
                        int faceTint = scale(tint, 0.72f + 0.35f * (i + 0.5f) / ROWS);
                        SandDraw.quadD(m, frame, p00, p10, p11, p01, u0, v0, u1, v1,
                            faceTint,
                            1.0f, 1.0f,
                            dissolve[i * (COLS + 1) + j],
                            dissolve[i * (COLS + 1) + j + 1],
                            dissolve[(i + 1) * (COLS + 1) + j + 1],
                            dissolve[(i + 1) * (COLS + 1) + j]);
                        // A dust layer over the same quad scrolls faster; its alpha fades with the
                        // dissolve of each row's first column.
                        float s0 = j / (float) COLS * 2.4f + t * 0.9f;
                        float s1 = (j + 1) / (float) COLS * 2.4f + t * 0.9f;
                        float a0 = 0.85f * (1.0f - 0.6f * dissolve[i * (COLS + 1) + j]);
                        float a1 = 0.85f * (1.0f - 0.6f * dissolve[(i + 1) * (COLS + 1) + j]);
                        SandDraw.quad(dust, frame, p00, p10, p11, p01,
                            s0, i / (float) ROWS, s1, (i + 1) / (float) ROWS,
                            scale(tint, 1.06f), a0, a1);
                    }
                }
            }
        }

        // Two streams per side at 30% and 60% height run from the leading edge (s = 0) past the
        // trailing edge and fan outward. Alpha ramps in before s = 0.18 and falls to 0 at s = 1.
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int k = 0; k < 2; k++) {
                int n = 7;
                float rise = 0.3f + 0.3f * k;
                for (int i = 0; i < n; i++) {
                    float s = i / (float) (n - 1);
                    double alongc = spineX(rise, 1.0f - s) - s * 0.8;
                    double outc = sideSign * (0.12 + s * (0.35 + k * 0.25)
                        + 0.08 * SandNoise.noise(s * 3.0f + t * 0.3f, k, sideSign));
                    px[i] = x + dir.x * alongc + side.x * outc;
                    py[i] = root + rise * (h + 0.5) + Mth.sin(t * 0.5f + s * 4 + k) * 0.12f;
                    pz[i] = z + dir.z * alongc + side.z * outc;
                    widths[i] = (0.25f + 0.3f * (1.0f - Math.abs(s - 0.4f))) * grow;
                    alpha[i] = Math.min(1.0f, s * 5.0f + 0.1f) * (1.0f - s) * 0.75f
                        * (1.0f - collapse);
                }
                SandDraw.stream(frame, n, px, py, pz, widths, alpha,
                    -t * 0.8f + k + sideSign, 0.35f, scale(tint, 0.95f));
            }
        }

        // Five wisps from near the tip, the middle one highest at 0.92, trail backward and rise
        // 0.35.
        for (int k = 0; k < 5; k++) {
            float s0 = 0.15f + k * 0.18f;
            float rise = 0.92f - 0.12f * Math.abs(k - 2);
            double x0 = spineX(rise, s0);
            int n = 6;
            for (int i = 0; i < n; i++) {
                float s = i / (float) (n - 1);
                px[i] = x + dir.x * (x0 - s * (1.2 + k * 0.2))
                    + side.x * Mth.sin(t * 0.7f + k + s * 3) * 0.15f * s;
                py[i] = root + rise * (h + 0.5) + s * 0.35 + Mth.sin(t * 0.4f + k * 1.7f + s * 2) * 0.10f;
                pz[i] = z + dir.z * (x0 - s * (1.2 + k * 0.2))
                    + side.z * Mth.sin(t * 0.7f + k + s * 3) * 0.15f * s;
                widths[i] = 0.08f + 0.22f * s;
                alpha[i] = (1.0f - s) * 0.75f * grow * (1.0f - collapse);
            }
            SandDraw.stream(frame, n, px, py, pz, widths, alpha,
                -t * 0.9f + k * 0.4f, 0.40f, tint);
        }

        // A bright line just 0.04 ahead of the leading edge, running from base to tip.
        int ne = 7;
        for (int i = 0; i < ne; i++) {
            float s = i / (float) (ne - 1);
            double x0 = spineX(s, 1.0f) + 0.04;
            px[i] = x + dir.x * x0;
            py[i] = root + s * (h + 0.5) + 0.02;
            pz[i] = z + dir.z * x0;
            widths[i] = 0.09f * (1.0f - s * 0.6f);
            alpha[i] = 0.9f * Math.min(1.0f, (1.0f - s) * 6.0f + 0.2f);
        }
        SandDraw.stream(frame, ne, px, py, pz, widths, alpha, t * 0.5f, 0.4f,
            scale(tint, 1.15f));

        // Four streams leave the trailing edge and droop by s²*0.9 as they trail back.
        for (int k = 0; k < 4; k++) {
            float rise = 0.2f + k * 0.2f;
            double x0 = spineX(rise, 0.0f);
            int n = 7;
            for (int i = 0; i < n; i++) {
                float s = i / (float) (n - 1);
                double along = x0 - s * (1.6 + k * 0.3);
                px[i] = x + dir.x * along + side.x * Mth.sin(t * 0.6f + k + s * 4) * 0.12 * s;
                py[i] = root + rise * (h + 0.5) - s * s * 0.9;
                pz[i] = z + dir.z * along + side.z * Mth.sin(t * 0.6f + k + s * 4) * 0.12 * s;
                widths[i] = 0.12f + 0.25f * s;
                alpha[i] = (1.0f - s) * 0.7f * (1.0f - collapse);
            }
            SandDraw.stream(frame, n, px, py, pz, widths, alpha,
                -t * 0.6f + k * 0.3f, 0.30f, tint);
        }

        // Side sprays start at 0.35 of the width and arc up with a sine climb that grow and
        // collapse scale.
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int k = 0; k < 2; k++) {
                int n = 9;
                double outBase = width * 0.35;
                for (int i = 0; i < n; i++) {
                    float s = i / (float) (n - 1);
                    double alongc = 0.2 - s * (2.4 + k * 0.8);
                    double outc = sideSign * (outBase + s * (1.4 + k * 0.7));
                    double climb = Math.sin(s * Math.PI * 0.85)
                        * (1.6 + k * 0.6) * grow * (1.0f - collapse);
                    px[i] = x + dir.x * alongc + side.x * outc;
                    py[i] = y + 0.2 + climb;
                    pz[i] = z + dir.z * alongc + side.z * outc;
                    widths[i] = (0.12f + 0.42f * s) * grow;
                    alpha[i] = Math.min(1.0f, s * 6.0f) * (1.0f - s) * 0.85f
                        * (1.0f - collapse);
                }
                SandDraw.stream(frame, n, px, py, pz, widths, alpha,
                    -t * 0.7f + k + sideSign, 0.32f, tint);
            }
        }

        // Peeling bands at the base are offset along a normal tilted outward (0.6 side) and upward
        // (0.8), divided by nlen.
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            float normalX = (float) (side.x * 0.6 * sideSign);
            float normalZ = (float) (side.z * 0.6 * sideSign);
            float nlen = Mth.sqrt(normalX * normalX + 0.8f * 0.8f + normalZ * normalZ);
            int n = PEEL;
            for (int i = 0; i < n; i++) {
                float s = i / (float) (n - 1);
                double alongc = 0.7 - s * 3.6;
                double outc = sideSign * (width * 0.3 + s * 0.9);
                float thick = (0.95f - 0.35f * s) * grow * (1.0f - collapse);
                px[i] = x + dir.x * alongc + side.x * outc + normalX / nlen * thick;
                py[i] = y + 0.8f / nlen * thick + Mth.sin(t * 0.8f + s * 5 + sideSign) * 0.05f;
                pz[i] = z + dir.z * alongc + side.z * outc + normalZ / nlen * thick;
                ax[i] = normalX / nlen;
                ay[i] = 0.8f / nlen;
                az[i] = normalZ / nlen;
                widths[i] = thick;
                alpha[i] = Math.min(1.0f, s * 5.0f + 0.2f) * (1.0f - s) * 0.85f;
            }
            SandDraw.band(frame, MeshTex.SAND_STREAM, n, px, py, pz, ax, ay, az,
                widths, alpha, -t * 0.4f + sideSign, 0.45f, tint, true);
        }

        // Wake length is the horizontal distance travelled plus 0.5, capped at 7; the wake starts
        // 0.5 ahead of the blade, then widens and fades toward its tail.
        double travel = Math.sqrt(Mth.square(x - startX) + Mth.square(z - startZ));
        double wakeLen = Math.min(7.0, travel + 0.5);
        if (wakeLen > 0.4) {
            for (int i = 0; i < WAKE; i++) {
                float s = i / (float) (WAKE - 1);
                px[i] = x - dir.x * (s * wakeLen - 0.5);
                py[i] = y + 0.06;
                pz[i] = z - dir.z * (s * wakeLen - 0.5);
                ax[i] = (float) side.x;
                ay[i] = 0;
                az[i] = (float) side.z;
                widths[i] = width * (0.4f + 0.45f * s);
                alpha[i] = (1.0f - s) * 0.9f * (1.0f - collapse);
            }
            SandDraw.band(frame, MeshTex.SAND_STREAM, WAKE, px, py, pz, ax, ay, az,
                widths, alpha, -t * 0.3f, 0.5f, tint, true);
        }
    }

    @Override
    public double x() {
        return bx;
    }

    @Override
    public double y() {
        // Reports a point one block above the ground, the same height used for tint sampling.
        return by + 1.0;
    }

    @Override
    public double z() {
        return bz;
    }

    @Override
    public double cullDistance() {
        return 128.0;
    }

}
