/*
 * Client-side sand tornado that travels over the ground, sheds dust every tick and draws a
 * ring-stacked mesh body with arc strips circling it. tick moves the centre along a seed-driven
 * heading, snaps it to the ground surface, saves the previous centre for render interpolation and
 * spawns particles. render interpolates that centre and builds meshes through twister and shred,
 * each filling its own reused instance arrays. The effect ends at age life + 40 or when blowApart
 * finds it by seed; both paths go through breakAt, which starts a 12-tick collapse where the body
 * shrinks, widens and fades before finish.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.fruits.suna_suna.SandStorm;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 地表を進む砂の竜巻。寿命が尽きるか外から砕かれると、砂を撒き散らして消える。
 */
public class SablesCinematic extends SandCinematic {
    /**
     * Points per ring; the ring and shade arrays hold SLICES + 1 entries so the last point repeats
     * angle 2π and closes the seam with continuous U.
     */
    private static final int SLICES = 28;

    /**
     * Starting heading in radians from the horizontal direction, so a direction of (0, y, 1) gives
     * π/2.
     */
    private final double initial;
    /**
     * Blocks moved per tick, taken from the horizontal length of the direction vector.
     */
    private final double speed;
    private final float radius;
    private final int life;

    /**
     * Current and previous-tick centre; render lerps between them with the partial tick.
     */
    private double sx, sy, sz, psx, psy, psz;
    /** 砕けた時刻 */
    private int brokeAt = -1;

    /**
     * Two ring buffers used alternately by twister: even layers write ring0, odd layers ring1, so
     * the previous layer stays readable while the next is built.
     */
    private final double[][] ring0 = new double[SLICES + 1][3];
    private final double[][] ring1 = new double[SLICES + 1][3];
    private final float[] shade0 = new float[SLICES + 1];
    private final float[] shade1 = new float[SLICES + 1];

    /**
     * Scratch per-point data for shred, sized to its fixed eight points.
     */
    private final double[] px = new double[8];
    private final double[] py = new double[8];
    private final double[] pz = new double[8];
    private final float[] sax = new float[8];
    private final float[] say = new float[8];
    private final float[] saz = new float[8];
    private final float[] sw = new float[8];
    private final float[] sa = new float[8];

    public SablesCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        Vec3 d = params.dir();
        this.initial = Math.atan2(d.z, d.x);
        this.speed = d.horizontalDistance();
        this.radius = params.power();
        this.life = params.extra();
        Vec3 p = params.pos();
        this.sx = this.psx = p.x;
        this.sy = this.psy = p.y;
        this.sz = this.psz = p.z;
        // The sound follows the tornado centre four blocks up and keeps playing only while the
        // effect is neither done nor broken.
        SablesCinematic self = this;
        Minecraft.getInstance().getSoundManager().play(new LoopSound(
                SunaSounds.SABLES_LOOP.get(), null, p, 2.5f, 0.7f, 0,
                () -> !self.isDone() && self.brokeAt < 0) {
            @Override
            public void tick() {
                super.tick();
                this.x = self.sx;
                this.y = self.sy + 4.0;
                this.z = self.sz;
            }
        });
    }

    @Override
    protected boolean followsCaster() {
        return false;
    }

    /** 同じ seed の竜巻を探し、指定位置で砕く */
    public static void blowApart(long seed, Vec3 at) {
        // If no live tornado has this seed, nothing happens.
        SablesCinematic c = VfxDirector.find(SablesCinematic.class, s -> s.seed == seed);
        if (c != null) {
            c.breakAt(at);
        }
    }

    private void breakAt(Vec3 at) {
        // Breaking happens once; later calls are ignored.
        if (brokeAt >= 0) {
            return;
        }
        this.brokeAt = this.age;
        // Previous and current positions are both set so render does not streak from the old
        // centre to the break point.
        this.sx = this.psx = at.x;
        this.sy = this.psy = at.y;
        this.sz = this.psz = at.z;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        int tint = lit(level, sx, sy + 2.0, sz);
        // Burst: points up to 16 blocks high at 0.7 of the vortex radius, thrown outward at 0.25
        // to 0.6 per tick; every second point also throws faster grains.
        int n = VfxSettings.count(radius * 10);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * 6.2831855f;
            double h = random.nextDouble() * 20.0 * 0.8;
            double s = 0.25 + random.nextDouble() * 0.35;
            double r = ringRadius(h / 20.0, radius) * 0.7;
            plume(random, sx + Math.cos(a) * r, sy + h, sz + Math.sin(a) * r,
                    Math.cos(a) * s, 0.04, Math.sin(a) * s, tint).size(2.2f + random.nextFloat());
            if (i % 2 == 0) {
                grains(random, sx + Math.cos(a) * r, sy + h, sz + Math.sin(a) * r,
                        Math.cos(a) * s * 1.4, 0.1, Math.sin(a) * s * 1.4, tint).size(1.4f);
            }
        }
    }

    /**
     * Before breaking, the life envelope with a floor of 0.12 so the vortex never vanishes while
     * alive; after breaking, a linear fall from 0.7 to 0 over 12 ticks, e.g. 6 ticks in gives
     * 0.35.
     */
    private float size(float t) {
        float env = SandStorm.envelope(t, life);
        return brokeAt < 0 ? Math.max(0.12f, env) : Math.max(0f, 0.7f * (1f - (age - brokeAt + 0f) / 12f));
    }

    /** 高さ比 f における渦の半径。上へ行くほど広がる */
    private static double ringRadius(double f, double r) {
        // Ranges from 0.30 r at the base (f = 0) to 1.18 r at the top (f = 1).
        return r * (0.30 + 0.88 * Math.pow(Mth.clamp(f, 0.0, 1.0), 1.25));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Saved before any move so render can interpolate this tick's step.
        psx = sx;
        psy = sy;
        psz = sz;
        if (brokeAt >= 0) {
            // Finishes on the 13th tick after breaking, one tick after size reaches zero.
            if (age - brokeAt > 12) {
                finish();
            }
            return;
        }
        if (age > life + 40) {
            breakAt(new Vec3(sx, sy, sz));
            return;
        }
        // Movement step index; motion stops once k reaches life, and the tornado then stands still
        // until age passes life + 40.
        int k = age - 1;
        if (k < life) {
            double h = SandStorm.heading(initial, seed, k);
            sx += Math.cos(h) * speed;
            sz += Math.sin(h) * speed;
            double g = SunaGround.surface(level, sx, sy, sz, 3, 6);
            // When no surface is found the height is left unchanged.
            if (!Double.isNaN(g)) {
                sy = g;
            }
        }
        float s = size(k);
        float r = radius * s;
        int tint = lit(level, sx, sy + 2.0, sz);

        // Column particles: height up to 20 s, mostly tangential velocity with a slight inward
        // pull (the -0.05 radial terms) and rising 0.12 to 0.22 per tick.
        int n = VfxSettings.count(5 + 7 * s);
        for (int i = 0; i < n; i++) {
            double f = random.nextDouble();
            double h = f * 20.0 * s;
            double rr = ringRadius(f, r) * (0.75 + random.nextDouble() * 0.45);
            double a = random.nextDouble() * 6.2831855f;
            // 接線方向に旋回しつつ上昇する砂煙
            double tang = 0.3 + random.nextDouble() * 0.2;
            plume(random, sx + Math.cos(a) * rr, sy + h, sz + Math.sin(a) * rr,
                    -Math.sin(a) * tang - Math.cos(a) * 0.05, 0.12 + random.nextDouble() * 0.1,
                    Math.cos(a) * tang - Math.sin(a) * 0.05, tint)
                    .size((1.6f + 1.4f * (float) f) * (0.5f + 0.5f * s)).life(0.7f);
        }
        // Foot particles near the base move outward 0.22 and tangentially 0.15 per tick.
        int foot = VfxSettings.count(2 + 3 * s);
        for (int i = 0; i < foot; i++) {
            double a = random.nextDouble() * 6.2831855f;
            double d = r * (0.35 + random.nextDouble() * 0.35);
            plume(random, sx + Math.cos(a) * d, sy + 0.3, sz + Math.sin(a) * d,
                    Math.cos(a) * 0.22 - Math.sin(a) * 0.15, 0.04, Math.sin(a) * 0.22 + Math.cos(a) * 0.15, tint)
                    .size(1.8f + s);
            grains(random, sx + Math.cos(a) * d, sy + 0.5 + random.nextDouble() * 3.0, sz + Math.sin(a) * d,
                    Math.cos(a) * 0.35 - Math.sin(a) * 0.3, 0.2, Math.sin(a) * 0.35 + Math.cos(a) * 0.3, tint)
                    .size(1.3f);
        }
        if (age % 3 == 0) {
            // 渦の周囲に漂う砂霞
            double a = random.nextDouble() * 6.2831855f;
            double d = r * (1.2 + random.nextDouble() * 0.8);
            haze(random, sx + Math.cos(a) * d, sy + 1.0 + random.nextDouble() * 6.0, sz + Math.sin(a) * d,
                    -Math.sin(a) * 0.08, 0.01, Math.cos(a) * 0.08, tint).size(1.2f + s).alpha(0.6f);
        }
        shadow(level, sx, sy + 0.5, sz, r * 3.0f, 0.9f * s);
        if (age % 10 == 0) {
            CameraEffects.shakeAt(new Vec3(sx, sy, sz), 0.15f * s, radius * 4);
        }

        // カメラが渦の近く・内側にいるときの色調補正と目の前の砂煙
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Horizontal distance only; height is checked separately against the column top.
        double dist = Math.sqrt(Mth.square(cam.x - sx) + Mth.square(cam.z - sz));
        if (cam.y < sy + 20.0 * s) {
            // 1 at or inside radius r, 0 at 5 r or beyond; at 3 r it is 1 - 2r/4r = 0.5, then
            // scaled by size.
            float near = (float) Mth.clamp(1.0 - (dist - r) / (r * 4), 0.0, 1.0) * s;
            if (near > 0.01f) {
                VfxPost.grade(0xF2D8A6, 0.35f * near);
                VfxPost.vignette(0.25f * near);
            }
            // Inside 1.2 r the view is graded more strongly and dust is spawned around the camera,
            // swirling via the (-d.z, d.x) velocity.
            if (dist < r * 1.2) {
                VfxPost.grade(0xE0BC80, 0.6f * s);
                for (int i = 0; i < VfxSettings.count(3); i++) {
                    Vec3 d = jitter(random, Vec3.ZERO, 1.0f).scale(1.5 + random.nextDouble() * 3.0);
                    plume(random, cam.x + d.x, cam.y + d.y, cam.z + d.z, -d.z * 0.06, 0.02, d.x * 0.06, tint)
                            .size(1.5f).alpha(0.7f);
                }
            }
        }
    }

    @Override
    public void render(VfxFrame f) {
        float pt = f.partial;
        float t = age + pt;
        // Uses age - 1 like tick's step index, so the size matches the state tick just produced.
        float s = size(age - 1 + pt);
        if (s <= 0.02f) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        double cx = Mth.lerp(pt, psx, sx);
        double cy = Mth.lerp(pt, psy, sy);
        double cz = Mth.lerp(pt, psz, sz);
        float r = radius * s;
        // Collapse progress, 0 while intact and rising to 1 twelve ticks after breaking.
        float flung = brokeAt < 0 ? 0f : (age - brokeAt + pt) / 12f;
        int tint = lit(level, cx, cy + 2.0, cz);
        float height = 20.0f * s;

        // 渦の本体（砂の幕と流れの二層）。砕けた後は広がりながら薄れる
        if (flung < 1f) {
            twister(f, MeshTex.SAND_SHEET, cx, cy, cz, r * (1f + flung * 0.6f), height, t, 1f, 0f,
                    scale(tint, 1.04f), 1f - flung);
            twister(f, MeshTex.SAND_STREAM, cx, cy, cz, r * 1.18f * (1f + flung * 1.4f), height * 1.02f,
                    t * 1.4f, 0.6f, 0.7f, tint, 0.7f * (1f - flung));
        }

        // 上部を巡る砂の切れ端
        for (int k = 0; k < 7; k++) {
            // (k * 3 % 7) orders 0, 3, 6, 2, 5, 1, 4 so neighbouring strips sit at different
            // heights between 0.68 and 1.0 of the column.
            float f0 = 0.68f + 0.32f * (k * 3 % 7) / 6f;
            float rad = top(r) * (1.12f + 0.22f * (k % 3)) * (1f + flung * 2f);
            // Strips start evenly spaced around the column and each turns at its own rate, so they
            // drift apart over time.
            float a0 = k * 6.2831855f / 7f + t * (0.10f + 0.015f * k);
            shred(f, cx, cy + height * f0, cz, rad, a0, 0.8f + 0.3f * (k % 2), 0.9f + 0.45f * (k % 3),
                    0.6f * Mth.sin(k * 1.7f), t, tint, 0.8f * (1f - flung), true);
        }
        // 足元を巡る砂の切れ端
        for (int k = 0; k < 8; k++) {
            float rad = r * (0.45f + 0.13f * (k % 4)) * (1f + flung * 2f);
            float a0 = k * 6.2831855f / 8f + t * (0.16f - 0.01f * k);
            shred(f, cx, cy + 0.25 + 0.3 * (k % 3), cz, rad, a0, 1.0f + 0.35f * (k % 2), 0.9f + 0.5f * (k % 2),
                    0f, t, scale(tint, 0.95f), 0.8f * (1f - flung), false);
        }
    }

    /**
     * Top radius, equal to profile(r, 1) since 0.24 + 0.40 + 0.51 = 1.15.
     */
    private static float top(float r) {
        return r * 1.15f;
    }

    /** 高さ比 f における断面半径。上へ広がり、f > 1 の頂部の縁で内側へ絞る */
    private static float profile(float r, float f) {
        if (f > 1f) {
            // Past the top the radius narrows; at the highest ring, f = 1.12, it is 1 - 0.12 * 2.6
            // = 0.688 of top(r).
            return top(r) * (1f - (f - 1f) * 2.6f);
        }
        return r * (0.24f + 0.40f * f + 0.51f * f * f * f);
    }

    /** 高さ比 f における渦の軸のうねり。上へ行くほど大きく撓む */
    private void axis(double[] out, double cx, double cz, float r, float f, float t) {
        // Writes only out[0] and out[2]; the sway is zero at the base and grows with f, bounded by
        // 0.35 r.
        float bend = r * 0.35f;
        out[0] = cx + Mth.sin(f * 2.6f + t * 0.035f) * bend * f
                + Mth.sin(t * 0.021f + 1.3f) * bend * 0.4f * f * f;
        out[2] = cz + Mth.cos(f * 2.2f + t * 0.03f + 0.8f) * bend * f;
    }

    /**
     * 渦の本体をリングを積み重ねたメッシュとして描く。リングは二本のバッファを交互に使い、
     * 前の段との間を四角形で埋める。
     */
    private void twister(VfxFrame f, MeshTex tex, double cx, double cy, double cz, float r, float height,
            float t, float spin, float holes, int rgb, float alpha) {
        if (alpha <= 0.01f || !f.allowMesh()) {
            return;
        }
        BufferBuilder b = f.mesh(tex);
        // 21 rings; fr runs to 1.12, so the last rings form an inward lip rising only 0.45 per
        // unit of fr, ending at 1.054 of height.
        int bands = 20;
        double[] ax = new double[3];
        for (int l = 0; l <= bands; l++) {
            float fr = (float) l / bands * 1.12f;
            // The lip uses the top ring's axis so it stays centred on the column top.
            axis(ax, cx, cz, r, Math.min(1f, fr), t);
            float y = (float) (cy + height * (fr > 1f ? 1f + (fr - 1f) * 0.45f : fr));
            float rad = profile(r, fr);
            for (int i = 0; i <= SLICES; i++) {
                float a = i * 6.2831855f / SLICES;
                float lump = 1f + 0.13f * SandNoise.lumpy(a * 1.6f + (seed & 0xF), fr * 4.5f - t * 0.06f, t * 0.04f);
                double[] q = (l & 1) == 0 ? ring0[i] : ring1[i];
                q[0] = ax[0] + Mth.cos(a) * rad * lump;
                q[1] = y + SandNoise.noise(a * 2f, fr * 6f, t * 0.05f) * 0.25f;
                q[2] = ax[2] + Mth.sin(a) * rad * lump;
                // Vertical normal component for shading: 0.2 at the base tilting to -0.1 at the
                // top, 0.8 on the lip.
                float ny = fr > 1f ? 0.8f : 0.2f - 0.3f * Math.min(1f, fr);
                float k = SandDraw.shade(Mth.cos(a), ny, Mth.sin(a)) * (0.9f + 0.15f * lump);
                ((l & 1) == 0 ? shade0 : shade1)[i] = k;
            }
            if (l == 0) {
                continue;
            }
            // Lower and upper rings come from opposite buffers; at even l the previous odd layer
            // sits in ring1.
            double[][] lo = (l & 1) == 0 ? ring1 : ring0;
            double[][] hi = (l & 1) == 0 ? ring0 : ring1;
            float f0 = (float) (l - 1) / bands * 1.12f;
            float f1 = fr;
            // Texture repeats around the ring, about one per 3.5 blocks of circumference, at least
            // two.
            float around = Math.max(2, Math.round(6.2831855f * profile(r, f0) / 3.5f));
            // Non-solid textures fade in at the base and out at the top via fade.
            float a0 = alpha * (tex.solid ? 1f : fade(Math.min(1f, f0)));
            float a1 = alpha * (tex.solid ? 1f : fade(Math.min(1f, f1)));
            // Extra per-corner value for quadC, raised below f = 1/6, above f = 0.95 and by the
            // holes argument.
            float d0 = holes * 0.4f + 0.18f + 0.45f * Math.max(0f, 1f - f0 * 6f) + 0.6f * Math.max(0f, (f0 - 0.95f) * 6f);
            float d1 = holes * 0.4f + 0.18f + 0.45f * Math.max(0f, 1f - f1 * 6f) + 0.6f * Math.max(0f, (f1 - 0.95f) * 6f);
            float[] slo = (l & 1) == 0 ? shade1 : shade0;
            float[] shi = (l & 1) == 0 ? shade0 : shade1;
            for (int i = 0; i < SLICES; i++) {
                float u0 = i / (float) SLICES * around;
                float u1 = (i + 1) / (float) SLICES * around;
                // U shifts with height for a diagonal swirl and both U and V scroll with time at a
                // rate set by spin.
                float w0 = -f0 * 2.2f - t * 0.05f * spin;
                float w1 = -f1 * 2.2f - t * 0.05f * spin;
                float v0 = f0 * height * 0.09f - t * 0.04f * spin;
                float v1 = f1 * height * 0.09f - t * 0.04f * spin;
                float g0 = 0.9f + 0.16f * Math.min(1f, f0);
                float g1 = 0.9f + 0.16f * Math.min(1f, f1);
                SandDraw.quadC(b, f, lo[i], lo[i + 1], hi[i + 1], hi[i],
                        u0 + w0, v0, u1 + w0, v0, u1 + w1, v1, u0 + w1, v1,
                        MeshWriter.argb(scale(rgb, slo[i] * g0), a0), MeshWriter.argb(scale(rgb, slo[i + 1] * g0), a0),
                        MeshWriter.argb(scale(rgb, shi[i + 1] * g1), a1), MeshWriter.argb(scale(rgb, shi[i] * g1), a1),
                        d0, d0, d1, d1);
            }
        }
    }

    /** 幹の周りを巡る弧状の短い帯 */
    private void shred(VfxFrame f, double cx, double y, double cz, float rad, float a0, float span,
            float width, float tilt, float t, int rgb, float alpha, boolean upright) {
        if (alpha <= 0.01f) {
            return;
        }
        // Must not exceed the eight-entry scratch arrays.
        int m = 8;
        for (int i = 0; i < m; i++) {
            // q runs 0 to 1 along the arc, which spans span radians from a0.
            float q = (float) i / (m - 1);
            float a = a0 + q * span;
            px[i] = cx + Mth.cos(a) * rad;
            py[i] = y + Mth.sin(q * 3.1415927f) * tilt + Mth.sin(t * 0.2f + a) * 0.15f;
            pz[i] = cz + Mth.sin(a) * rad;
            if (upright) {
                // 縦向きの帯
                sax[i] = 0;
                say[i] = 1;
                saz[i] = 0;
            } else {
                // 外向きにやや上へ傾けた帯
                sax[i] = Mth.cos(a);
                say[i] = 0.25f;
                saz[i] = Mth.sin(a);
            }
            // Width and alpha taper to zero at both ends through sin(qπ); alpha reaches full
            // wherever that sine is at least 0.4.
            sw[i] = width * Mth.sin(q * 3.1415927f) * (0.6f + 0.4f * Mth.sin(t * 0.3f + a * 2f));
            sa[i] = alpha * Math.min(1f, Mth.sin(q * 3.1415927f) * 2.5f);
        }
        SandDraw.band(f, MeshTex.SAND_STREAM, m, px, py, pz, sax, say, saz, sw, sa,
                -t * 0.5f + a0, 0.45f, rgb, true);
    }

    private static float fade(float f) {
        // Rises from 0.3 at the base to full by f = 0.14, then falls toward 0.15 at f = 1.
        return Math.min(1f, f * 5f + 0.3f) * Math.min(1f, (1f - f) * 3f + 0.15f);
    }

    @Override
    public double x() {
        return sx;
    }

    @Override
    public double y() {
        // Effect position is the centre lifted six blocks.
        return sy + 6;
    }

    @Override
    public double z() {
        return sz;
    }

    @Override
    public double cullDistance() {
        return 192;
    }
}
