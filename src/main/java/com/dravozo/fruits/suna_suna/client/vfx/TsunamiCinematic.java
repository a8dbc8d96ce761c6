/*
 * A client-side wall of sand advances each tick by the horizontal part of the params velocity.
 * Each tick it re-snaps its origin and a row of per-column ground heights to the terrain, and
 * spawns particles, loop sound and camera shake. It crashes when ground is lost, when the lifetime
 * runs out, or when crash(seed) is called. Rendering interpolates between the previous and current
 * origin and ground rows, builds edge feet and heights, meshes lumpy front and back faces, and
 * draws crest streams. After a crash the wall fades and topples forward over CRASH_TICKS, then
 * finishes.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Tsunami. A wall of sand that travels along the ground and curls
 * forward at the crest. Each column's base follows the terrain, and the
 * sheet, the overlay shell and the crest streams use scrolling UVs for motion.
 */
public class TsunamiCinematic extends SandCinematic {

    /**
     * Target column spacing in blocks; a width of 7 gives ceil(14) = 14 columns, clamped to 3..60.
     */
    private static final float STEP = 0.5f;
    private static final int CRASH_TICKS = 10;
    private static final int FRONT_ROWS = 10, BACK_ROWS = 6;
    /**
     * How far back the back face's foot reaches, per unit of column height.
     */
    private static final float BACK_SLOPE = 1.7f;

    private final Vec3 velocity;
    private final Vec3 dir;
    private final Vec3 side;
    private final float width;
    private final float height;
    private final int lifetime;

    private final int columns;
    /**
     * Ground height under each column centre for this tick and the previous one; foot() blends
     * them by the partial tick.
     */
    private final double[] base, prevBase;

    private double wx, wy, wz, pwx, pwy, pwz;
    /**
     * Age at which the crash began, or -1 while the wave still travels; it makes crash() run once.
     */
    private int crashedAt = -1;

    /**
     * Sized columns + 1, one entry per column edge, and refilled by every render call.
     */
    private final double[][] feet;
    private final float[] heights;

    private final double[] corner00 = new double[3], corner01 = new double[3],
            corner11 = new double[3], corner10 = new double[3];
    /**
     * Point buffers shared by the crest and drip streams; 64 bounds the crest point count.
     */
    private final double[] px = new double[64], py = new double[64], pz = new double[64];
    private final float[] widths = new float[64], alphas = new float[64];

    public TsunamiCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        this.velocity = p.dir();
        // A near-zero horizontal velocity falls back to +Z, so normalize and the side vector never
        // see a zero vector. The vertical part is ignored, as in the move.
        this.dir = velocity.horizontalDistanceSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : new Vec3(velocity.x, 0, velocity.z).normalize();
        this.side = new Vec3(-dir.z, 0, dir.x);
        this.width = p.power();
        // The low nibble gives height in half blocks, at least 1, and the rest gives lifetime;
        // extra 0x35 yields height 2.5 and lifetime 3.
        this.height = Math.max(1, p.extra() & 0xF) / 2f;
        this.lifetime = p.extra() >> 4;
        this.columns = Mth.clamp((int) Math.ceil(width / STEP), 3, 60);
        this.base = new double[columns];
        this.prevBase = new double[columns];
        this.feet = new double[columns + 1][3];
        this.heights = new float[columns + 1];
        Vec3 s = p.pos();
        wx = pwx = s.x; wy = pwy = s.y; wz = pwz = s.z;
        // Copying right after the first sample makes the first frame interpolate from real ground
        // rather than from zeros.
        ground(level);
        System.arraycopy(base, 0, prevBase, 0, columns);
    }

    @Override
    protected boolean followsCaster() { return false; }

    /**
     * Crashes the running effect whose seed matches; nothing happens when none is found.
     */
    public static void crash(long seed) {
        TsunamiCinematic c = VfxDirector.find(TsunamiCinematic.class, s -> s.seed == seed);
        if (c != null) c.crash();
    }

    private void crash() {
        if (crashedAt >= 0) return;
        // Set before the level check, so the fade countdown starts even when no burst can be
        // spawned.
        crashedAt = age;
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        int lit = lit(lvl, wx, wy + 1, wz);
        int n = VfxSettings.count(width * 1.6f);
        for (int i = 0; i < n; i++) {
            double r = random.nextDouble() * 2 - 1;
            // Each burst particle sits at a random point across the width, r in [-1, 1), half a
            // block ahead of the origin.
            Vec3 s = new Vec3(wx, wy, wz).add(side.scale(r * width * 0.5)).add(dir.scale(0.5));
            plume(random, s.x, s.y + random.nextDouble() * height, s.z,
                    dir.x * 0.2 + spread(0.08), 0.03 + random.nextDouble() * 0.05, dir.z * 0.2 + spread(0.08),
                    lit).size(1.4f + height * 0.25f);
            if (i % 2 == 0) grains(random, s.x, s.y + random.nextDouble() * height, s.z,
                    dir.x * 0.3 + spread(0.15), 0.1 + random.nextDouble() * 0.2, dir.z * 0.3 + spread(0.15), lit).size(1.2f);
        }
        SoundDesign.play(new Vec3(wx, wy + 1, wz), SunaSounds.TSUNAMI_CRASH, 1.6f, 0.8f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 1f, 0.6f));
    }

    private void ground(ClientLevel level) {
        int search = Mth.ceil(height * 0.6);
        for (int c = 0; c < columns; c++) {
            // Column centres, not edges: with 4 columns edge is -0.75, -0.25, 0.25, 0.75.
            double edge = ((c + 0.5) / columns * 2 - 1);
            double gx = wx + side.x * edge * width * 0.5;
            double gz = wz + side.z * edge * width * 0.5;
            double s = SunaGround.surface(level, gx, wy, gz, search, 4);
            // NaN means the search found no surface, so the column keeps the origin height.
            base[c] = Double.isNaN(s) ? wy : s;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Saved before any early return, so during a crash previous equals current and the
        // rendered wall holds still.
        pwx = wx; pwy = wy; pwz = wz;
        System.arraycopy(base, 0, prevBase, 0, columns);

        if (crashedAt >= 0) {
            if (age - crashedAt > CRASH_TICKS) finish();
            return;
        }
        // Crashes once age passes the lifetime by more than 20 ticks.
        if (age > lifetime + 20) { crash(); return; }

        double nx = wx + velocity.x, nz = wz + velocity.z;
        double s = SunaGround.surface(level, nx, wy, nz, Mth.ceil(height * 0.6), 4);
        // With no surface at the next position the wave crashes where it stands instead of moving.
        if (Double.isNaN(s)) { crash(); return; }
        wx = nx; wy = s; wz = nz;
        ground(level);

        int lit = lit(level, wx, wy + 1, wz);
        // Ramps over 6 ticks, matching the render fade-in.
        float grow = Math.min(1f, age / 6f);
        int n = VfxSettings.count(width * 0.9f);
        for (int i = 0; i < n; i++) {
            int c = random.nextInt(columns);
            double edge = ((c + 0.5) / columns * 2 - 1);
            double h = columnHeight(edge, age) * grow;
            // Spawns at a random column's crest, pushed forward by lean(1) * h, about 0.72 * h.
            Vec3 s2 = new Vec3(wx, base[c], wz)
                    .add(side.scale(edge * width * 0.5))
                    .add(dir.scale(lean(1f) * h));
            double up = s2.y + h * 0.95;
            // Even indices give plumes, odd ones grains, and every fourth also a streak.
            if (i % 2 == 0) {
                plume(random, s2.x, up, s2.z,
                        dir.x * 0.2 + spread(0.05), 0.05 + random.nextDouble() * 0.06, dir.z * 0.2 + spread(0.05),
                        lit).size(1.3f + height * 0.22f).life(0.8f);
            } else {
                grains(random, s2.x, s2.y + h, s2.z,
                        dir.x * 0.32 + spread(0.08), 0.1 + random.nextDouble() * 0.15, dir.z * 0.32 + spread(0.08),
                        lit).size(1.2f);
            }
            if (i % 4 == 0) {
                streak(s2.x, s2.y + h, s2.z,
                        dir.x * 0.6 + spread(0.1), 0.05, dir.z * 0.6 + spread(0.1), lit);
            }
        }
        // Trail puffs go 0.8 ahead at the foot, and haze drifts 1.4 * height behind the wall.
        int trail = VfxSettings.count(width * 0.25f);
        for (int i = 0; i < trail; i++) {
            int c = random.nextInt(columns);
            double edge = ((c + 0.5) / columns * 2 - 1);
            Vec3 s2 = new Vec3(wx, base[c], wz).add(side.scale(edge * width * 0.5));
            puff(random, s2.x + dir.x * 0.8, s2.y + 0.3, s2.z + dir.z * 0.8,
                    dir.x * 0.25, 0.02, dir.z * 0.25, lit).size(1.1f);
            if (i % 2 == 0) {
                haze(random, s2.x - dir.x * height * 1.4, s2.y + 0.6 + random.nextDouble() * height * 0.5,
                        s2.z - dir.z * height * 1.4, spread(0.03), 0.015, spread(0.03), lit)
                    .size(0.5f + height * 0.1f).alpha(0.55f);
            }
        }

        // Every 8 ticks from age 1, the loop sound and a shake reaching width + 8 blocks.
        if (age % 8 == 1) {
            SoundDesign.play(new Vec3(wx, wy + 1, wz), SunaSounds.TSUNAMI_LOOP,
                    1.4f, 0.7f + random.nextFloat() * 0.1f);
            CameraEffects.shakeAt(new Vec3(wx, wy, wz), 0.14f, width + 8f);
        }
    }

    private float columnHeight(double edge, float t) {
        // The profile is 1 - 0.85 * edge^6: 1 at the centre, about 0.987 at edge 0.5, and 0.15 at
        // the ends; the two sines add at most 9 percent ripple.
        double c = edge * edge;
        double profile = 1.0 - 0.85 * c * c * c;
        double ripple = 1.0 + 0.06 * Math.sin(t * 0.31 + edge * 11.0) + 0.03 * Math.sin(t * 0.57 + edge * 23.0);
        return (float)(height * profile * ripple);
    }

    /** Forward lean at a height fraction, with an extra crest curl above 0.72. */
    private static float lean(float f) {
        // lean(0.5) is about 0.085, and lean(1) is about 0.45 + 0.267 = 0.717 with the curl.
        float body = (float) Math.pow(f, 2.4) * 0.45f;
        if (f > 0.72f) body += (float) Math.pow(f - 0.72f, 1.5) * 1.8f;
        return body;
    }

    /** 1 over the broad center, falling to 0 at the ends. */
    private float end(int c) {
        // u runs from 0 at the centre to 1 at the ends, and the ramp covers the outer 0.18; with
        // 10 columns only edges 0 and 10 get 0.
        float u = Math.abs((float) c / columns * 2 - 1);
        return Mth.clamp((1f - u) / 0.18f, 0f, 1f);
    }

    /**
     * Alpha-as-disintegration. The top of the wall and the ends dissolve,
     * ramping linearly above 0.82 of the height; capped at 0.85.
     */
    private static float crumble(float v, float e) {
        // For full ends and v up to 0.82 this gives 0.05, and 0.65 at v = 1; ends add up to 0.7,
        // capped at 0.85. The overlay uses one minus it as opacity.
        float top = Mth.clamp((v - 0.82f) / 0.18f, 0f, 1f);
        float thin = 0.05f + 0.6f * top;
        return Math.min(0.85f, thin + 0.7f * (1f - e));
    }

    /**
     * Perturbs one surface point with noise along the travel axis
     * (plus a touch on the side and vertical axes) to break the even wave curve.
     */
    private void lump(double[] v, int c, float along, float age, float h) {
        // Full strength from a height of 2. The same column index and row are used for a corner
        // shared by neighbouring quads, so those corners receive identical offsets.
        float amt = Math.min(1f, h / 2.0f);
        float nd = SandNoise.lumpy(c * 0.55f + (seed & 63), along * 3.2f - age * 0.12f, age * 0.04f);
        float ns = SandNoise.noise(c * 0.9f + 31f, along * 5.0f - age * 0.2f, age * 0.05f + 7f);
        v[0] += dir.x * nd * 0.45 * amt + side.x * ns * 0.12;
        v[1] += ns * 0.18 * amt;
        v[2] += dir.z * nd * 0.45 * amt + side.z * ns * 0.12;
    }

    private double foot(int c, float p) {
        // Averages the interpolated ground of the two columns beside edge c; at edge 0 and edge
        // columns both indices clamp to the same column.
        int a = Math.max(0, c - 1), b = Math.min(columns - 1, c);
        return (Mth.lerp(p, prevBase[a], base[a]) + Mth.lerp(p, prevBase[b], base[b])) * 0.5;
    }

    private void front(double[] v, double[] feet, float h, float along, float topple) {
        // Above 0.88 the height is pulled down, so the top row reaches 0.892 * h, while lean and
        // topple (up to 1.6 at the top) push it forward.
        double y = along * h - (along > 0.88f ? (along - 0.88f) * h * 0.9f : 0);
        double z = lean(along) * h + topple * 1.6 * along;
        v[0] = feet[0] + dir.x * z;
        v[1] = feet[1] + y;
        v[2] = feet[2] + dir.z * z;
    }

    private void back(double[] v, double[] feet, float h, float f, float topple) {
        // Smoothstep descent from 0.84 * h to 0, starting at the lean of 0.82 and ending 1.7 * h
        // behind; topple adds up to 1.3 at its top.
        double y = h * 0.84 * (1 - f * f * (3 - 2 * f));
        double z = lean(0.82f) * h - f * h * BACK_SLOPE + topple * 1.3 * (1 - f);
        v[0] = feet[0] + dir.x * z;
        v[1] = feet[1] + y;
        v[2] = feet[2] + dir.z * z;
    }

    @Override
    public void render(VfxFrame frame) {
        float p = frame.partial;
        float age = this.age + p;
        // Fades in over 6 ticks, or after a crash falls from 1 to 0 over CRASH_TICKS including the
        // partial tick.
        float fade = crashedAt < 0
                ? Math.min(1f, age / 6f)
                : Math.max(0f, 1f - (this.age - crashedAt + p) / CRASH_TICKS);
        if (fade <= 0.02f) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        double ox = Mth.lerp(p, pwx, wx), oz = Mth.lerp(p, pwz, wz);
        int lit = lit(level, ox, Mth.lerp(p, pwy, wy) + 1, oz);
        float topple = crashedAt < 0 ? 0 : 1f - fade;

        // Edges span exactly -1..1. Feet sink 0.3 below ground and heights add 0.3, so the base
        // stays buried even at zero fade.
        int off = columns + 1;
        for (int c = 0; c < off; c++) {
            double edge = ((double) c / columns * 2 - 1);
            feet[c][0] = ox + side.x * edge * width * 0.5;
            feet[c][1] = foot(c, p) - 0.3;
            feet[c][2] = oz + side.z * edge * width * 0.5;
            heights[c] = columnHeight(edge, age) * fade + 0.3f;
        }

        if (frame.allowMesh()) {
            BufferBuilder sand = frame.mesh(MeshTex.SAND_SHEET);
            BufferBuilder over = frame.mesh(MeshTex.SAND_STREAM);
            for (int c = 0; c < columns; c++) {
                // U spans 0.55 per block of width; the sheet's V scrolls at 0.12 per tick and the
                // overlay's at 0.35.
                float u0 = (float) c / columns * width * 0.55f;
                float u1 = (float) (c + 1) / columns * width * 0.55f;
                float e0 = end(c), e1 = end(c + 1);
                for (int r = 0; r < FRONT_ROWS; r++) {
                    float v0 = r / (float) FRONT_ROWS, v1 = (r + 1) / (float) FRONT_ROWS;
                    front(corner00, feet[c], heights[c], v0, topple);
                    lump(corner00, c, v0, age, heights[c]);
                    front(corner01, feet[c + 1], heights[c + 1], v0, topple);
                    lump(corner01, c + 1, v0, age, heights[c + 1]);
                    front(corner11, feet[c + 1], heights[c + 1], v1, topple);
                    lump(corner11, c + 1, v1, age, heights[c + 1]);
                    front(corner10, feet[c], heights[c], v1, topple);
                    lump(corner10, c, v1, age, heights[c]);
                    // The sheet brightens from 0.7 at the bottom to 1.1 at the top.
                    float down = 0.7f + 0.4f * v1 * v1, du = v0 * height * 0.55f - age * 0.12f, dv = v1 * height * 0.55f - age * 0.12f;
                    SandDraw.quadD(sand, frame, corner00, corner01, corner11, corner10, du, u0, dv, u1,
                            scale(lit, down), 1f, 1f, crumble(v0, e0), crumble(v0, e1), crumble(v1, e1), crumble(v1, e0));
                    float du2 = v0 * height * 0.7f - age * 0.35f, dv2 = v1 * height * 0.7f - age * 0.35f;
                    SandDraw.quad(over, frame, corner00, corner01, corner11, corner10, du2, u0 * 0.6f, dv2, u1 * 0.6f,
                            scale(lit, 1.05f), 0.55f * (1f - crumble(v0, e0)), 0.55f * (1f - crumble(v1, e0)));
                }
                for (int r = 0; r < BACK_ROWS; r++) {
                    float v0 = r / (float) BACK_ROWS, v1 = (r + 1) / (float) BACK_ROWS;
                    back(corner00, feet[c], heights[c], v0, topple);
                    lump(corner00, c, 1f + v0, age, heights[c]);
                    back(corner01, feet[c + 1], heights[c + 1], v0, topple);
                    lump(corner01, c + 1, 1f + v0, age, heights[c + 1]);
                    back(corner11, feet[c + 1], heights[c + 1], v1, topple);
                    lump(corner11, c + 1, 1f + v1, age, heights[c + 1]);
                    back(corner10, feet[c], heights[c], v1, topple);
                    lump(corner10, c, 1f + v1, age, heights[c]);
                    // Per-corner values in the slots where the front face passes crumble: 0.275 at
                    // v = 0 for a full end, 0.03 from v = 1/3, plus half the end loss; e0 is used
                    // on both sides.
                    float du = Math.max(0.06f, 0.55f * (1f - Math.min(1f, v0 * 3f))) * 0.5f + (1f - e0) * 0.5f;
                    float du2 = Math.max(0.06f, 0.55f * (1f - Math.min(1f, v1 * 3f))) * 0.5f + (1f - e0) * 0.5f;
                    // The back face scrolls the opposite way, +0.06 per tick.
                    SandDraw.quadD(sand, frame, corner00, corner01, corner11, corner10,
                            v0 * height * 0.7f + age * 0.06f, u0, v1 * height * 0.7f + age * 0.06f, u1,
                            scale(lit, 1.02f - 0.12f * v1), 1f, 1f, du, du, du2, du2);
                }
            }
        }

        int hero = Math.min(64, off);
        for (int i = 0; i < hero; i++) {
            // Columns are clamped to 60, so off is at most 61, hero equals off and c equals i.
            int c = i * (off - 1) / Math.max(1, hero - 1);
            front(corner00, feet[c], heights[c], 1f, topple);
            px[i] = corner00[0] + dir.x * 0.1;
            py[i] = corner00[1] + 0.05;
            pz[i] = corner00[2] + dir.z * 0.1;
            widths[i] = 0.6f * fade;
            // Reaches full alpha once a column stands at two thirds of the nominal height.
            alphas[i] = 0.9f * Math.min(1f, heights[c] / Math.max(0.1f, height) * 1.5f);
        }
        SandDraw.stream(frame, hero, px, py, pz, widths, alphas, age * 0.3f,
                width / hero * 0.6f, scale(lit, 1.08f));

        // Every third column from 1 gets a 7-point drip. It falls 0.75 of the column height while
        // drifting 0.15..0.55 forward, opaque until t = 0.6, then thinning to 0.
        for (int c = 1; c < columns; c += 3) {
            front(corner00, feet[c], heights[c], 0.97f, topple);
            int steps = 7;
            for (int i = 0; i < steps; i++) {
                float t = i / (float)(steps - 1);
                px[i] = corner00[0] + dir.x * (0.15 + t * 0.4);
                py[i] = corner00[1] - t * heights[c] * 0.75;
                pz[i] = corner00[2] + dir.z * (0.15 + t * 0.4);
                widths[i] = (0.25f + t * 0.3f) * fade;
                alphas[i] = Math.min(1f, (1f - t) * 2.5f) * 0.75f;
            }
            SandDraw.stream(frame, steps, px, py, pz, widths, alphas, age * 0.6f + c, 0.3f, lit);
        }
    }

    @Override public double x() { return wx; }
    /**
     * The origin y is the ground at the centre, so this reports the wall's mid-height.
     */
    @Override public double y() { return wy + height * 0.5; }
    @Override public double z() { return wz; }
    @Override public double cullDistance() { return 128.0; }
}
