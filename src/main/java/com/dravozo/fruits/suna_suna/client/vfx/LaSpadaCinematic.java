package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.physics.PhysicsWorld;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A sand blade flying in a straight line.
 *
 *  The blade is a tapered solid with a four-cornered cross-section, built in
 *  local space (fwd/side/up) around its current position and rolling as it
 *  flies. Ribbons run along its edges, down its centre and spiral around it,
 *  and a wake trails back through its recorded positions.
 *
 *  It does not follow the caster: once released it moves on its own velocity
 *  and finishes when it hits a block or its lifetime runs out. */
public class LaSpadaCinematic extends SandCinematic {
    private static final float LENGTH = 2.6f;
    private static final float WIDTH = 0.15f;
    private static final float THICK = 0.06f;
    private static final int   SEG = 10;

    /** Number of recorded positions kept for the wake. */
    private static final int TRAIL = 8;

    /** How many ticks the blade takes to form. */
    private static final int FORM = 4;

    private final Vec3 velocity, fwd, side, up;
    private final int lifetime;
    private double bx, by, bz, pbx, pby, pbz;
    /** Where the blade was released – the wake is clipped to this point. */
    private final double startX, startY, startZ;

    /** Recorded positions + how many are valid (the first ticks have < TRAIL). */
    private final double[] hx = new double[TRAIL], hy = new double[TRAIL], hz = new double[TRAIL];
    private int recorded;

    /** Scratch arrays for every ribbon this frame draws. */
    private final double[] px = new double[SEG * 2 + 4];
    private final double[] py = new double[SEG * 2 + 4];
    private final double[] pz = new double[SEG * 2 + 4];
    private final float[] widths = new float[SEG * 2 + 4];
    private final float[] alphas = new float[SEG * 2 + 4];

    /** Cross-section points, interleaved i*4 + corner. */
    private final double[][] ring = new double[(SEG + 1) * 4][3];

    public LaSpadaCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.velocity = params.dir();
        this.lifetime = params.extra();

        // A zero velocity still needs an axis, so +Z is used; the blade then does not move.
        this.fwd = velocity.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : velocity.normalize();

        // keep the side axis horizontal
        Vec3 s = new Vec3(-fwd.z, 0, fwd.x);
        // When the flight is vertical, fwd has no horizontal part and s collapses to zero, so +X
        // is used instead.
        this.side = s.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : s.normalize();
        this.up = side.cross(fwd).normalize();

        Vec3 p = params.pos();
        // Previous and current positions both start at release, so the first frame does not
        // interpolate from the origin.
        this.startX = this.pbx = this.bx = p.x;
        this.startY = this.pby = this.by = p.y;
        this.startZ = this.pbz = this.bz = p.z;

        // Release burst: grains drawn in around the release point and a small
        // cloud, skipped when the camera is right on top of it.
        Minecraft mc = Minecraft.getInstance();
        // 6.25 is 2.5 blocks squared.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(p) > 6.25) {
            int tint = lit(level, bx, by, bz);
            for (int i = 0; i < VfxSettings.count(10f); i++) {
                Vec3 d = jitter(random, Vec3.ZERO, 1f).scale(0.7 + random.nextDouble() * 0.5);
                // Each grain gets an inward velocity of 0.3 times its offset plus a part across
                // fwd, so the grains swirl in toward the release point.
                Vec3 t = d.cross(fwd).scale(0.15);
                grains(random, bx + d.x, by + d.y, bz + d.z,
                        -d.x * 0.3 + t.x, -d.y * 0.3 + t.y, -d.z * 0.3 + t.z, tint).life(0.3f);
            }
            clouds(random, bx, by, bz, fwd.x * 0.04, 0.01, fwd.z * 0.04,
                    0.7f, 2f, tint);
        }
    }

    /** The blade broke at {@code at}: finishes the flying blade with the same
     *  seed and bursts its sand at the impact point. */
    public static void shatter(ClientLevel level, long seed, Vec3 at, Vec3 velocity, boolean body) {
        LaSpadaCinematic c = VfxDirector.find(LaSpadaCinematic.class,
                candidate -> candidate.seed == seed);
        // No flying blade with this seed may remain, for example after it already hit a block; the
        // burst plays either way.
        if (c != null) c.finish();

        int tint = lit(level, at.x, at.y, at.z);
        RandomSource r = RandomSource.create(seed);
        // With zero velocity the burst direction falls back to straight up.
        Vec3 dir = velocity.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : velocity.normalize();

        // Hitting a body blasts the sand forward; anything else throws it back.
        burst(r, at, dir.scale(body ? 0.8 : -0.5).add(0, 0.35, 0), 0.55f, 0.42f,
                body ? 22f : 16f, 0f, tint);
        for (int i = 0; i < VfxSettings.count(body ? 7f : 5f); i++) {
            Vec3 d = jitter(r, body ? dir : dir.reverse().add(0, 0.5, 0), 0.5f);
            double s = 0.45 + r.nextDouble() * 0.4;
            streak(at.x, at.y, at.z, d.x * s, d.y * s + 0.05, d.z * s, tint).size(1.3f);
        }
        clouds(r, at.x, at.y, at.z, dir.x * (body ? 0.1 : -0.04), 0.02, dir.z * (body ? 0.1 : -0.04),
                body ? 1.3f : 1.0f, body ? 5f : 4f, tint);

        // a sand decal when the impact is close to the ground
        double g = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 3);
        // NaN means no ground was found. The decal is placed only within 1.2 blocks above the
        // ground.
        if (!Double.isNaN(g) && at.y - g < 1.2) {
            decal(r, at.x, g, at.z, 1.6f, tint);
        }
    }

    @Override
    protected boolean followsCaster() {
        // It flies AWAY from the caster – following would drag it back.
        return false;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The previous position is saved before any early return, so after a block hit pb equals b
        // and render holds the blade still instead of interpolating past the stop.
        pbx = bx;
        pby = by;
        pbz = bz;

        // The blade lasts two ticks past the lifetime taken from params.extra().
        if (age > lifetime + 2) {
            finish();
            return;
        }

        // push the position history; [0] is current, higher = older
        System.arraycopy(hx, 0, hx, 1, TRAIL - 1);
        System.arraycopy(hy, 0, hy, 1, TRAIL - 1);
        System.arraycopy(hz, 0, hz, 1, TRAIL - 1);
        hx[0] = bx;
        hy[0] = by;
        hz[0] = bz;
        recorded = Math.min(TRAIL, recorded + 1);

        // stop on a block hit
        Vec3 from = new Vec3(bx, by, bz);
        // velocity is the whole per-tick step, so the clip covers the full stretch and a fast
        // blade cannot pass through a thin block. On a hit the blade stays where it was, not at
        // the hit point.
        Vec3 to = from.add(velocity);
        if (PhysicsWorld.clip(level, new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty())).getType() != HitResult.Type.MISS) {
            finish();
            return;
        }

        bx = to.x;
        by = to.y;
        bz = to.z;

        Minecraft mc = Minecraft.getInstance();
        // The move above still happens; only the particles are skipped within 2.5 blocks of the
        // camera.
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(bx, by, bz) <= 6.25) return;

        int tint = lit(level, bx, by, bz);
        // grains shed from both edges along the stretch flown this tick
        for (int i = 0; i < VfxSettings.count(4f); i++) {
            double k = random.nextDouble();
            // Grains come from either edge, 0.12 out from the centre line.
            double off = (random.nextBoolean() ? 1 : -1) * WIDTH * 0.8;
            grains(random, Mth.lerp(k, pbx, bx) + side.x * off,
                    Mth.lerp(k, pby, by) + spread(0.08),
                    Mth.lerp(k, pbz, bz) + side.z * off,
                    velocity.x * 0.12 + side.x * off * 0.3, 0.02, velocity.z * 0.12 + side.z * off * 0.3,
                    tint).size(0.8f);
        }
        if (age % 2 == 0) {
            puff(random, pbx, pby, pbz, velocity.x * 0.05, 0.01, velocity.z * 0.05, tint)
                    .size(0.55f).alpha(0.8f);
        }
        // a streak along the direction of flight
        streak(bx, by, bz, velocity.x * 0.9, velocity.y * 0.9, velocity.z * 0.9, tint).size(1.2f);
        shadow(level, bx, by, bz, 0.9f, 0.5f);
    }

    /** Width/thickness profile along the blade. {@code s} is 0 at the rear and 1
     *  at the point: it widens up to 0.22, then tapers to nothing at the point. */
    private static float profile(float s) {
        // Both branches give 1 at s = 0.22, so the profile has no jump. Examples: s = 0 gives
        // 0.35, s = 0.61 gives 0.5^0.7 ≈ 0.62, s = 1 gives 0.
        return s < 0.22f ? 0.35f + 0.65f * (s / 0.22f) : (float) Math.pow((1f - s) / 0.78f, 0.7);
    }

    @Override
    public void render(VfxFrame f) {
        float pt = f.partial;
        double cx = Mth.lerp(pt, pbx, bx);
        double cy = Mth.lerp(pt, pby, by);
        double cz = Mth.lerp(pt, pbz, bz);

        float rx = f.rx(cx), ry = f.ry(cy), rz = f.rz(cz);
        // Nothing is drawn within about 1.1 blocks of the camera.
        if (rx * rx + ry * ry + rz * rz < 1.2f) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        float t = age + pt;
        // form reaches 1 after FORM = 4 ticks; halfway there, grow is already 0.75.
        float form = Mth.clamp(t / FORM, 0f, 1f);
        float grow = 1f - (1f - form) * (1f - form); // ease-out – it rushes in, then settles
        int tint = lit(level, cx, cy, cz);

        // the blade's two cross axes, rolling with age
        float len = LENGTH * grow;
        // seed & 7 offsets the starting roll by 0 to 7 radians, so blades cast together don't roll
        // in step. The roll then advances 0.35 rad per tick.
        float roll = t * 0.35f + (seed & 7);
        // across and perp are up and side rotated by roll, so they stay unit length and
        // perpendicular to each other and to fwd.
        Vec3 across = up.scale(Mth.cos(roll)).add(side.scale(Mth.sin(roll)));
        Vec3 perp = up.scale(-Mth.sin(roll)).add(side.scale(Mth.cos(roll)));

        // while forming, a sand clump swirls behind the centre and fades out
        if (form < 1f) {
            float k = 1f - form;
            SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 1.2f, cx - fwd.x * len * 0.3,
                    cy - fwd.y * len * 0.3, cz - fwd.z * len * 0.3,
                    0.9f + 0.5f * k, t * 0.4f, scale(tint, 0.8f), 0.85f * k);
        }

        if (f.allowMesh()) {
            BufferBuilder b = f.mesh(MeshTex.SAND_SHEET);

            // the blade body: SEG + 1 cross-sections of four corners each
            final int N = SEG;
            for (int i = 0; i <= N; i++) {
                float s = i / (float) N;
                // The centre sits 42% of the way back from the point. With len 2.6 the rear is at
                // -1.09 and the point at +1.51 along fwd.
                double l = (s - 0.42) * len;
                // The cross-section never drops below 60% of full size, even on the first frame.
                float wd = WIDTH * profile(s) * (0.6f + 0.4f * grow);
                float th = THICK * profile(s) * (0.6f + 0.4f * grow);
                double ox = cx + fwd.x * l, oy = cy + fwd.y * l, oz = cz + fwd.z * l;
                set(ring[i * 4], ox + perp.x * wd, oy + perp.y * wd, oz + perp.z * wd);
                set(ring[i * 4 + 1], ox + across.x * th, oy + across.y * th, oz + across.z * th);
                set(ring[i * 4 + 2], ox - perp.x * wd, oy - perp.y * wd, oz - perp.z * wd);
                set(ring[i * 4 + 3], ox - across.x * th, oy - across.y * th, oz - across.z * th);
            }

            // the four faces between neighbouring sections, texture scrolling along
            for (int i = 0; i < N; i++) {
                float s0 = i / (float) N, s1 = (i + 1) / (float) N;
                // This value is 0.68 at s = 0 when fully grown and 0.08 from s = 0.25 on, plus up
                // to 0.4 while forming.
                float d0 = 0.08f + 0.6f * Math.max(0f, 1f - s0 / 0.25f) + 0.4f * (1f - grow);
                float d1 = 0.08f + 0.6f * Math.max(0f, 1f - s1 / 0.25f) + 0.4f * (1f - grow);
                // The texture repeats 1.4 times along the blade, and each face takes a quarter of
                // its height.
                float u0 = s0 * 1.4f + t * 0.45f, u1 = s1 * 1.4f + t * 0.45f;
                for (int k = 0; k < 4; k++) {
                    // Corners run +perp, +across, -perp, -across around the section, so each k and
                    // its successor bound one face. The modulo closes face 3 back to corner 0.
                    int k1 = (k + 1) % 4;
                    // two opposite faces brighter than the other two, all
                    // brightening toward the point
                    float lit = (k == 0 || k == 3) ? 1.18f : 0.92f;
                    lit *= 0.92f + 0.2f * s1;
                    SandDraw.quadD(b, f,
                            ring[i * 4 + k], ring[(i + 1) * 4 + k],
                            ring[(i + 1) * 4 + k1], ring[i * 4 + k1],
                            u0, k * 0.25f, u1, k * 0.25f + 0.25f,
                            scale(tint, lit), 1f, 1f, d0, d1, d1, d0);
                }
            }
        }

        // ── Bright edges: a thin ribbon along each side of the blade ──────────
        for (int k = -1; k <= 1; k += 2) {
            int n = 6;
            for (int i = 0; i < n; i++) {
                float s = 0.25f + 0.75f * i / (n - 1f);
                double l = (s - 0.42) * len;
                float wd = WIDTH * profile(s) * (0.6f + 0.4f * grow) * k;
                px[i] = cx + fwd.x * l + perp.x * wd;
                py[i] = cy + fwd.y * l + perp.y * wd;
                pz[i] = cz + fwd.z * l + perp.z * wd;
                widths[i] = 0.045f * (1f - s * 0.5f);
                alphas[i] = grow;
            }
            SandDraw.stream(f, n, px, py, pz, widths, alphas, t * 0.5f, 0.3f,
                    scale(tint, 1.5f));
        }

        // ── Spine: one ribbon down the centre of the blade ────────────────────
        final int SPINE = 8;
        for (int i = 0; i < SPINE; i++) {
            float s = i / (float) (SPINE - 1);
            // The spine is stretched 8% and shifted 0.15 toward the rear relative to the body.
            double l = (s - 0.42) * len * 1.08 - 0.15;
            px[i] = cx + fwd.x * l;
            py[i] = cy + fwd.y * l;
            pz[i] = cz + fwd.z * l;
            // The clamp keeps profile's argument at most 1, and the 0.04 keeps the tip from
            // shrinking to nothing.
            widths[i] = (0.285f * profile(Math.min(1f, s * 1.05f)) + 0.04f) * grow;
            // fades in over the first quarter from the rear
            alphas[i] = 0.6f * Math.min(1f, s * 4f + 0.3f) * grow;
        }
        SandDraw.stream(f, SPINE, px, py, pz, widths, alphas, -t * 1.2f, 0.3f, scale(tint, 1.08f));

        // two spirals half a turn apart around the axis, so the blade is never a
        // plain tube, swept back along the motion
        for (int k = 0; k < 2; k++) {
            final int SPIR = 12;
            for (int i = 0; i < SPIR; i++) {
                float q = i / (float) (SPIR - 1);
                // The spirals run from 0.62 len, just past the point at 0.58 len, back to 0.53 len
                // behind the centre.
                double l = (0.62 - q * 1.15) * len;
                // They turn at twice the body's roll rate and make about one turn (6 rad) along
                // their length; k * PI sets the half-turn offset.
                float ang = roll * 2f + q * 6f + k * Mth.PI;
                float rad = (0.16f + 0.14f * q) * grow;
                px[i] = cx + fwd.x * l + (across.x * Mth.cos(ang) + perp.x * Mth.sin(ang)) * rad;
                py[i] = cy + fwd.y * l + (across.y * Mth.cos(ang) + perp.y * Mth.sin(ang)) * rad;
                pz[i] = cz + fwd.z * l + (across.z * Mth.cos(ang) + perp.z * Mth.sin(ang)) * rad;
                widths[i] = 0.07f + 0.1f * q;
                // Alpha is zero at the front, full by q = 1/6, then falls to 30%.
                alphas[i] = Math.min(1f, q * 6f) * (1f - q * 0.7f) * 0.6f * grow;
            }
            SandDraw.stream(f, SPIR, px, py, pz, widths, alphas, -t * 0.9f + k, 0.25f, tint);
        }

        // The wake: from the rear of the blade back through the recorded
        // positions, each shifted to where the rear of the blade was.
        double gx = cx - fwd.x * len * 0.42, gy = cy - fwd.y * len * 0.42, gz = cz - fwd.z * len * 0.42;
        int n = 0;
        px[n] = gx;
        py[n] = gy;
        pz[n] = gz;
        widths[n] = 0.1f * grow;
        alphas[n] = 0.9f;
        n++;
        // recorded never exceeds TRAIL, so n stays at most TRAIL + 1 = 9, inside the 24-slot
        // scratch arrays.
        for (int i = 0; i < recorded && n < TRAIL * 2 + 4; i++, n++) {
            float q = (i + 1) / (float) TRAIL;                           // older = larger q
            double hx0 = hx[i] - fwd.x * len * 0.42;
            double hy0 = hy[i] - fwd.y * len * 0.42;
            double hz0 = hz[i] - fwd.z * len * 0.42;
            // never behind where it was released
            if ((hx0 - startX) * fwd.x + (hy0 - startY) * fwd.y + (hz0 - startZ) * fwd.z < 0d) break;
            px[n] = hx0;
            py[n] = hy0;
            pz[n] = hz0;
            widths[n] = (0.16f + 0.42f * q) * grow;  // older = wider and fainter
            // Alpha reaches zero at the oldest slot, where q = 1.
            alphas[n] = (1f - q) * (1f - q * 0.6f) * 0.95f;
        }
        SandDraw.stream(f, n, px, py, pz, widths, alphas, -t * 0.6f, 0.35f, scale(tint, 1.02f));
        // a thinner, brighter core over the same wake
        for (int i = 0; i < n; i++) { widths[i] *= 0.22f; alphas[i] *= 0.9f; }
        SandDraw.stream(f, n, px, py, pz, widths, alphas, -t * 1.1f + 0.5f, 0.3f, scale(tint, 1.4f));
    }

    private static void set(double[] p, double x, double y, double z) {
        p[0] = x;
        p[1] = y;
        p[2] = z;
    }

    @Override
    public double x() {
        // Returns the tick position, not the interpolated one that render uses.
        return bx;
    }

    @Override
    public double y() {
        return by;
    }

    @Override
    public double z() {
        return bz;
    }
}
