package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.physics.PhysicsWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Sand bullet: a train of sand flying straight from its start position.
 *
 * Two variants share the flight:
 *
 * - heavy ({@code heavy}): a cloud of grains swirling around the flight line,
 *   drifting puffs and streaks, and three tumbling sand clumps at the head.
 *   Falls slowly while flying.
 * - base: a thin streamed core wrapped by two spiral ribbons, plus streaks
 *   and grains thrown off along the path.
 *
 * Both draw a stream through a 10-deep history of trailing positions that
 * fades toward the tail. The bullet ends when it hits a block, when its
 * lifetime runs out, or when {@link #impact(long)} is called.
 */
public class PesadoCinematic extends SandCinematic {
    private static final int TRAIL = 10;

    private final float size;
    private final boolean heavy;
    private final int lifetime;
    private double bx, by, bz, pbx, pby, pbz, vx, vy, vz;

    private final double[] hx = new double[TRAIL], hy = new double[TRAIL],
        hz = new double[TRAIL];
    private int recorded;
    /**
     * One slot more than the history for the interpolated front point.
     */
    private final double[] px = new double[TRAIL + 1], py = new double[TRAIL + 1],
        pz = new double[TRAIL + 1];
    private final float[] widths = new float[TRAIL + 1], alphas = new float[TRAIL + 1];
    private final double[] qx = new double[TRAIL + 1], qy = new double[TRAIL + 1],
        qz = new double[TRAIL + 1];
    private final float[] qw = new float[TRAIL + 1];

    public PesadoCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        var s = params.pos();
        // Previous equals current so the first render does not interpolate from elsewhere.
        bx = pbx = s.x; by = pby = s.y; bz = pbz = s.z;
        vx = params.dir().x; vy = params.dir().y; vz = params.dir().z;
        // Floored so radii, counts and widths derived from size stay positive.
        this.size = Math.max(0.2F, params.power());
        // extra packs the variant: sign = heavy, magnitude = flight lifetime.
        this.heavy = params.extra() > 0;
        // Example: extra = 25 gives a heavy bullet for 25 ticks, and extra = -40 a base one for
        // 40. Zero gives a base bullet with lifetime 1.
        this.lifetime = Math.max(1, Math.abs(params.extra()));
    }

    @Override
    protected boolean followsCaster() {
        return false; // a projectile
    }

    /** Ends the bullet with the given seed, if it is still active. */
    public static void impact(long seed) {
        // If no bullet has this seed, nothing happens.
        PesadoCinematic c = VfxDirector.find(PesadoCinematic.class, p -> p.seed == seed);
        if (c != null) c.finish();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Finishes on the first tick where age exceeds lifetime + 1, before any history update,
        // movement or hit test.
        if (age > lifetime + 1) {
            finish();
            return;
        }
        pbx = bx; pby = by; pbz = bz;
        // Shifts the history one slot toward the tail, dropping the oldest entry; index 0 always
        // holds the newest point.
        System.arraycopy(hx, 0, hx, 1, TRAIL - 1);
        System.arraycopy(hy, 0, hy, 1, TRAIL - 1);
        System.arraycopy(hz, 0, hz, 1, TRAIL - 1);
        // Stored before moving, so hx[0] equals pbx and the ribbon's second point is where this
        // tick's step began.
        hx[0] = bx; hy[0] = by; hz[0] = bz;
        recorded = Math.min(TRAIL, recorded + 1);

        Vec3 from = new Vec3(bx, by, bz);
        Vec3 to = new Vec3(bx + vx, by + vy, bz + vz);
        // The test covers exactly one tick's step. Fluid.ANY makes water and lava stop the bullet
        // as well as solid blocks.
        HitResult hit = PhysicsWorld.clip(level, new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
            CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            // On a hit the position is not advanced, so the bullet ends short of the block it
            // struck.
            finish();
            return;
        }
        bx = to.x; by = to.y; bz = to.z;
        // Applied after the move, so the drop only bends the next tick's step.
        if (heavy) vy -= 0.003; // slow heavy arc

        // Skip spawning particles while the bullet is right at the camera.
        if (Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().distanceToSqr(bx, by, bz) < 1.6 * 1.6) return;

        int tint = lit(level, bx, by, bz);
        shadow(level, bx, by, bz, heavy ? size * 2.2F : 0.8F, heavy ? 0.9F : 0.4F);
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // With zero velocity, +Z is used so the cross product below stays finite.
        Vec3 dir = len < 1e-6 ? new Vec3(0, 0, 1) :
            new Vec3(vx / len, vy / len, vz / len);

        if (heavy) {
            // A tumbling cloud of grains churning around the flight line.
            float radius = size * 0.55F;
            int swirl = VfxSettings.count(3.0F + 4.0F * size);
            for (int i = 0; i < swirl; i++) {
                Vec3 off = jitter(random, Vec3.ZERO, 1.0F).scale(radius);
                // Tangential kick: dir × off spins the cloud around the axis.
                Vec3 spin = dir.cross(off).scale(0.5);
                grains(random, bx + off.x, by + off.y, bz + off.z,
                    vx * 0.35 + spin.x, vy * 0.35 + spin.y + 0.02,
                    vz * 0.35 + spin.z, tint);
            }
            // Drifting puffs through the cloud.
            int veils = VfxSettings.count(1.5F + size);
            for (int i = 0; i < veils; i++) {
                // Random points along the last step fill the gap between ticks.
                double f = random.nextDouble();
                puff(random, Mth.lerp(f, pbx, bx) + spread(radius * 0.6),
                    Mth.lerp(f, pby, by) + spread(radius * 0.6),
                    Mth.lerp(f, pbz, bz) + spread(radius * 0.6),
                    vx * 0.05, 0.01, vz * 0.05, tint).size(0.5F + size * 0.6F);
            }
            if (age % 2 == 0)
                streak(bx + spread(radius), by + spread(radius), bz + spread(radius),
                    vx * 0.7, vy * 0.7, vz * 0.7, tint);
        } else {
            int n = VfxSettings.count(5.0F);
            for (int i = 0; i < n; i++) {
                double f = random.nextDouble();
                double sx = Mth.lerp(f, pbx, bx), sy = Mth.lerp(f, pby, by),
                    sz = Mth.lerp(f, pbz, bz);
                if (i % 2 == 0)
                    streak(sx + spread(0.1), sy + spread(0.1), sz + spread(0.1),
                        vx * 0.6, vy * 0.6, vz * 0.6, tint);
                else
                    grains(random, sx + spread(0.15), sy + spread(0.15),
                        sz + spread(0.15), vx * 0.2 + spread(0.05),
                        vy * 0.2 + 0.03, vz * 0.2 + spread(0.05), tint);
            }
            if (age % 2 == 0)
                puff(random, bx, by, bz, vx * 0.04, 0.01, vz * 0.04, tint)
                    .size(0.45F).alpha(0.7F);
        }
    }

    @Override
    public void render(VfxFrame f) {
        float p = f.partial;
        double cx = Mth.lerp(p, pbx, bx), cy = Mth.lerp(p, pby, by),
            cz = Mth.lerp(p, pbz, bz);
        float rx = f.rx(cx), ry = f.ry(cy), rz = f.rz(cz);
        // Don't draw while the bullet is too close to the camera.
        if (rx * rx + ry * ry + rz * rz < (heavy ? 1.2F : 2.2F)) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float t = age + p;
        int tint = lit(level, cx, cy, cz);

        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Unlike tick, zero velocity gives a zero direction here, which stacks the three clumps on
        // the centre.
        float dx = (float) (vx / Math.max(1e-6, len)),
            dy = (float) (vy / Math.max(1e-6, len)),
            dz = (float) (vz / Math.max(1e-6, len));
        // Grow the bodies in over the first couple of ticks.
        float grow = Math.min(1.0F, t / 2.0F);

        // The shared fading ribbon: front (current interpolated position),
        // then the 10-deep history, fading to nothing at the tail.
        int n = 0;
        px[n] = cx; py[n] = cy; pz[n] = cz;
        widths[n] = (heavy ? size * 0.3F : 0.12F) * grow; alphas[n] = 0.9F; n++;
        for (int i = 0; i < recorded; i++) {
            // q runs from 0.1 to 1.0. The oldest slot reaches alpha 0 only once all 10 entries are
            // recorded.
            float q = (float) (i + 1) / TRAIL;
            px[n] = hx[i]; py[n] = hy[i]; pz[n] = hz[i];
            widths[n] = (heavy ? size * (0.32F + 0.4F * q) : 0.12F + 0.22F * q) * grow;
            // Quadratic fade. Example: i = 4 gives q = 0.5 and alpha 0.25 * 0.85 = 0.2125.
            alphas[n] = (1.0F - q) * (1.0F - q) * 0.85F;
            n++;
        }

        SandDraw.stream(f, n, px, py, pz, widths, alphas, -t * 0.5F, 0.35F, tint);

        if (heavy) {
            // Three tumbling sand clumps along the flight line.
            float spin = t * 0.09F + (seed & 15);
            SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 0.7F + 8.0F,
                cx - dx * size * 0.2, cy - dy * size * 0.2, cz - dz * size * 0.2,
                size * 1.9F * grow, -spin * 0.8F, scale(tint, 0.62F), 0.9F);
            SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 0.8F, cx, cy, cz,
                size * 1.55F * grow, spin, scale(tint, 0.86F), 1.0F);
            SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 0.75F + 4.0F,
                cx - dx * size * 0.8, cy - dy * size * 0.8, cz - dz * size * 0.8,
                size * 1.35F * grow, spin * 1.4F + 2.0F, scale(tint, 0.75F), 0.55F);
        } else {
            // Two spiral ribbons around that very same centreline.
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < n; i++) {
                    // The max guards n == 1, where only the front point exists.
                    float q = (float) i / Math.max(1, n - 1);
                    // s * PI puts the second ribbon opposite the first.
                    float ang = t * 0.9F + q * 5.0F + (s * (float) Math.PI);
                    // The radius grows from 0 at the head to 0.13 at the tail, so the ribbons meet
                    // at the front.
                    double rad = 0.13D * q;
                    double ox = Math.cos(ang) * rad, oy = Math.sin(ang) * rad;
                    // Offsets along the horizontal perpendicular (-dz, dx). For straight vertical
                    // flight that term vanishes.
                    qx[i] = px[i] - dz * ox;
                    qy[i] = py[i] + oy;
                    qz[i] = pz[i] + dx * ox;
                    qw[i] = widths[i] * 0.45F;
                }
                SandDraw.stream(f, n, qx, qy, qz, qw, alphas, -t * 0.8F + s, 0.4F, tint);
            }
        }
    }

    @Override
    public double x() { return bx; }

    @Override
    public double y() { return by; }

    @Override
    public double z() { return bz; }

    @Override
    public double cullDistance() {
        return 128.0;
    }
}
