package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;

/**
 * A crescent slash of sand travelling along its velocity: a forward-arcing body whose two
 * horns trail behind, with streamers, a packed rim and tumbling lumps. Bursts sand when it
 * hits terrain or is stopped.
 */
public class SandCrescentEffect extends VfxEffect {

    private static final int SEGMENTS = 24;
    private static final int FLOW = 9;
    private static final int TRAIL = 7;
    private static final float ARC = 1.08f;

    private final Vec3 velocity;
    private final Vec3 dir;
    private final Vec3 side;
    private final Vec3 normal;
    private final float half;
    private final int lifetime;
    public final long seed;
    private double x, y, z, px, py, pz;
    private int stoppedAt = -1;

    /**
     * Shared scratch buffers sized for the longer of the two strand lengths. Every ribbon
     * overwrites them and passes its own point count, so entries past FLOW or TRAIL may hold stale
     * points from an earlier ribbon.
     */
    private final Vec3[] path = new Vec3[Math.max(FLOW, TRAIL)];
    private final Vec3[] across = new Vec3[path.length];
    private final float[] widths = new float[path.length];
    private final float[] alphas = new float[path.length];

    public SandCrescentEffect(Vec3 origin, Vec3 velocity, float width, int lifetimeTicks, long seed) {
        this.seed = seed;
        this.velocity = velocity;
        // A zero or near-zero velocity still gets a usable heading, +Z, so the frame below never
        // normalizes a zero vector.
        this.dir = velocity.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : velocity.normalize();
        Vec3 right = new Vec3(dir.x, 0, dir.z);
        // Side is the horizontal perpendicular of the heading, (-dz, 0, dx); for example, heading
        // +Z gives side -X. A near-vertical heading (horizontal part under 0.01) has no such
        // perpendicular and falls back to +X.
        this.side = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(-right.z, 0, right.x).normalize();
        this.normal = side.cross(dir).normalize();
        this.half = width * 0.5f;
        this.lifetime = lifetimeTicks;
        this.x = this.px = origin.x;
        this.y = this.py = origin.y;
        this.z = this.pz = origin.z;
    }

    /** Holds the crescent and bursts it where it struck. */
    public void stop(Vec3 impact) {
        // Only the first stop counts; later calls are ignored. Previous and current positions are
        // both set to the impact, so interpolation cannot slide the burst.
        if (this.stoppedAt < 0) {
            this.stoppedAt = this.age;
            this.x = this.px = impact.x;
            this.y = this.py = impact.y;
            this.z = this.pz = impact.z;
            burst();
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The previous position is saved before moving, so rendering interpolates across exactly
        // one tick's step.
        this.px = this.x; this.py = this.y; this.pz = this.z;
        // A stopped crescent finishes on the next tick. Otherwise it gets 10 ticks past its
        // lifetime before it is removed.
        if (this.stoppedAt >= 0 || this.age > this.lifetime + 10) {
            finish();
            return;
        }

        // Stop where this tick's step would run into terrain.
        Vec3 from = new Vec3(this.x, this.y, this.z);
        Vec3 to = from.add(this.velocity);
        if (PhysicsWorld.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS) {
            // Stops at the start of the blocked step, not at the hit point, so the burst stays on
            // the open side of the terrain.
            stop(from);
            return;
        }
        this.x = to.x; this.y = to.y; this.z = to.z;

        // Sheds grains through the body, skipping any that would spawn on top of the camera.
        RandomSource random = Fx.random();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float spread = spread(this.age);
        int n = Fx.count(FLOW);
        for (int i = 0; i < n; i++) {
            double s = random.nextDouble() * 2 - 1;
            Vec3 grain = back(s, this.x, this.y, this.z, spread).add(this.dir.scale(random.nextDouble() * depth(s, spread)));
            // Squared distance: grains within 2 blocks of the camera are dropped.
            if (grain.distanceToSqr(cam) < 4) {
                continue;
            }
            // Roughly one in five grains is dust.
            Fx.spawn(random.nextInt(5) == 0 ? SunaParticles.DUST.get() : SunaParticles.GRAIN.get(),
                    grain.x, grain.y, grain.z,
                    this.velocity.x * 0.25 + Fx.spread(0.05), -0.04, this.velocity.z * 0.25 + Fx.spread(0.05));
        }
    }

    /** Grows from 35% to the full span over the first three ticks. */
    private static float spread(float tick) {
        // For example, tick 0 gives 0.35, tick 1.5 gives 0.675, and tick 3 onward gives 1.
        return 0.35f + 0.65f * Math.min(1.0f, tick / 3.0f);
    }

    /** A point across the crescent's span: {@code side} = -1..1 covers the full span. */
    private Vec3 lead(double side, double cx, double cy, double cz, float spread) {
        double r = this.half * spread;
        // A sickle: the horns trail behind rather than lying on a line.
        double sweep = 0.45 * r * side * side;
        return new Vec3(cx + this.side.x * side * r - this.dir.x * sweep,
                cy + this.side.y * side * r - this.dir.y * sweep,
                cz + this.side.z * side * r - this.dir.z * sweep);
    }

    /** How deep the body is at a point across it — deepest in the middle, thinning into the horns. */
    private double depth(double side, float spread) {
        // The clamp keeps pow from seeing a negative base when |side| exceeds 1; depth is then 0.
        // Example: side 0.5 gives 0.45 · half · spread · 0.75^0.75 ≈ 0.363 · half · spread.
        return 0.45 * this.half * spread * Math.pow(Math.max(0.0, 1.0 - side * side), 0.75);
    }

    /** The rear edge of the body: the leading point set back by its depth. */
    private Vec3 back(double side, double cx, double cy, double cz, float spread) {
        return lead(side, cx, cy, cz, spread).subtract(this.dir.scale(depth(side, spread)));
    }

    /** The body's local front-to-back direction at a point, always facing forward. */
    private Vec3 across(double side, float spread) {
        float r = this.half * spread;
        // The derivative of lead() with respect to side: r·side minus the slope of the
        // 0.45·r·side² sweep, which is 0.9·r·side. That makes this the tangent of the leading
        // edge.
        Vec3 toHorn = this.side.scale(r).subtract(this.dir.scale(0.9 * r * side));
        Vec3 across = this.normal.cross(toHorn);
        across = across.lengthSqr() < 1.0e-8 ? this.dir : across.normalize();
        // The cross product's sign depends on the frame, so it is flipped to always point along
        // the heading.
        return across.dot(this.dir) < 0 ? across.reverse() : across;
    }

    /** Scatters grains, clumps and dust along the leading edge. */
    private void burst() {
        RandomSource random = Fx.random();
        float spread = spread(this.age);
        int n = Fx.count(30);
        for (int i = 0; i < n; i++) {
            Vec3 p = lead(random.nextDouble() * 2 - 1, this.x, this.y, this.z, spread);
            Fx.spawn(random.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(), p.x, p.y, p.z,
                    Fx.spread(0.2) + this.dir.x * 0.12, 0.06 + random.nextDouble() * 0.14, Fx.spread(0.2) + this.dir.z * 0.12);
        }
        for (int i = 0; i < Fx.count(6); i++) {
            Vec3 p = lead(random.nextDouble() * 2 - 1, this.x, this.y, this.z, spread);
            Fx.spawn(SunaParticles.DUST.get(), p.x, p.y, p.z, Fx.spread(0.05), 0.02, Fx.spread(0.05));
        }
    }

    @Override
    public void renderTextured(VfxContext vfx) {
        // A stopped crescent has already burst into particles and draws nothing.
        if (this.stoppedAt >= 0) {
            return;
        }
        float pt = vfx.partialTick;
        double cx = Mth.lerp(pt, this.px, this.x);
        double cy = Mth.lerp(pt, this.py, this.y);
        double cz = Mth.lerp(pt, this.pz, this.z);
        float prox = vfx.proximity(cx, cy, cz, 1.0f, 2.4f, 0.0f);
        // Zero proximity skips every layer below.
        if (prox <= 0) {
            return;
        }
        float tt = this.age + pt;
        float spread = spread(tt);
        int light = SandArt.light(cx, cy, cz);
        float width = this.half * spread * ARC;

        // THE BODY — three stacked crescent shells; the middle one is the strongest.
        // The texture cycles through four rows, one step every two ticks.
        int angle = this.age / 2 % 4;
        // The 0.002 inset keeps sampling off the neighbouring rows.
        float v0 = (float) angle / 4 + 0.002f;
        float v1 = (float) (angle + 1) / 4 - 0.002f;
        VertexConsumer vc = SandArt.wispy(vfx, SandArt.BARJAN);
        for (int shell = -1; shell <= 1; shell++) {
            // The outer shells are offset along the normal and set back slightly.
            Vec3 shift = this.normal.scale(shell * 0.09).subtract(this.dir.scale(Math.abs(shell) * 0.06));
            float weight = shell == 0 ? 1.0f : 0.7f;
            int rgb = SandArt.argb(0xFFFFFF, weight * prox);
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = (double) s / SEGMENTS * 2 - 1;
                double a1 = (double) (s + 1) / SEGMENTS * 2 - 1;
                // U runs from the middle out to each horn.
                float dn0 = (float) Math.abs(a0) * width / 2;
                float dn1 = (float) Math.abs(a1) * width / 2;
                Vec3 f0 = lead(a0, cx, cy, cz, spread).add(shift);
                Vec3 f1 = lead(a1, cx, cy, cz, spread).add(shift);
                Vec3 b0 = back(a0, cx, cy, cz, spread).add(shift);
                Vec3 b1 = back(a1, cx, cy, cz, spread).add(shift);
                SandArt.vertex(vfx, vc, f0, dn0, v0, rgb, light);
                SandArt.vertex(vfx, vc, f1, dn1, v0, rgb, light);
                SandArt.vertex(vfx, vc, b1, dn1, v1, rgb, light);
                SandArt.vertex(vfx, vc, b0, dn0, v1, rgb, light);
            }
        }

        // THE HORNS — a flowing stream from the middle out to each horn.
        VertexConsumer stream = SandArt.wispy(vfx, SandArt.STREAM);
        for (int tip = -1; tip <= 1; tip += 2) {
            for (int i = 0; i < FLOW; i++) {
                // Both streams start at the middle (i = 0) and end at ±0.95, short of the horn
                // tips.
                double side = tip * i / (double) (FLOW - 1) * 0.95;
                // Set partway back into the body and lifted along the normal.
                this.path[i] = lead(side, cx, cy, cz, spread)
                        .subtract(this.dir.scale(depth(side, spread) * 0.4))
                        .add(this.normal.scale(0.13));
                // The brush follows the body's own front-to-back direction.
                this.across[i] = across(side, spread);
                this.widths[i] = (float) (depth(side, spread) * 0.30 + 0.05);
                // Fades out toward the tips.
                this.alphas[i] = (float) (0.75 * (1.0 - side * side)) * prox;
            }
            SandArt.ribbon(vfx, stream, this.path, this.across, this.widths, this.alphas, FLOW,
                    0.5f, -tt * 0.5f, 0xFFFFFF, light);
        }

        // THE UNDER-BELLY — a single wavering strand along the rear edge, strongest in the middle.
        for (int i = 0; i < FLOW; i++) {
            // Runs from -0.85 to 0.85, so the strand stops short of the horns.
            double side = ((double) i / (FLOW - 1) * 2 - 1) * 0.85;
            this.path[i] = back(side, cx, cy, cz, spread).add(this.dir.scale(0.1))
                    .add(this.normal.scale(0.1 + 0.06 * Mth.sin(tt * 0.9f + i)));
            this.across[i] = this.normal;
            this.widths[i] = (float) (0.20 * (1.0 - side * side) + 0.04);
            this.alphas[i] = (float) (0.50 * (1.0 - side * side)) * prox;
        }
        SandArt.ribbon(vfx, stream, this.path, this.across, this.widths, this.alphas, FLOW,
                0.5f, tt * 0.3f, 0xFFFFFF, light);

        // THE TAIL — a streamer trailing back from each horn tip, fading as it goes.
        for (int tip = -1; tip <= 1; tip += 2) {
            Vec3 root = lead(tip * 0.97, cx, cy, cz, spread);
            Vec3 up = this.side.scale(tip * 0.8).add(this.normal.scale(0.6)).normalize();
            for (int i = 0; i < TRAIL; i++) {
                // t runs 0..1 over the trail, so the tail ends 2.6 blocks behind its horn and 0.35
                // out to the side.
                float t = (float) i / (TRAIL - 1);
                this.path[i] = root.subtract(this.dir.scale(t * 2.6))
                        .add(this.side.scale(tip * t * 0.35))
                        .add(this.normal.scale(Mth.sin(tt * 0.7f + t * 4.0f + tip) * 0.10f));
                // A fixed brush direction per horn.
                this.across[i] = up;
                this.widths[i] = 0.12f + 0.14f * t;
                this.alphas[i] = (1.0f - t) * 0.8f * prox;
            }
            SandArt.ribbon(vfx, stream, this.path, this.across, this.widths, this.alphas, TRAIL,
                    0.5f, -tt * 0.4f, 0xFFFFFF, light);
        }

        if (prox < 0.6f) {
            // The solid rim and lumps are only drawn at high proximity.
            return;
        }

        // THE RIM — packed sand along the whole leading edge.
        VertexConsumer pack = SandArt.solid(vfx, SandArt.PACKED);
        for (int i = 0; i < SEGMENTS; i++) {
            // Scaled by 0.93 so the rim stops just short of the horn tips.
            double a0 = ((double) i / SEGMENTS * 2 - 1) * 0.93;
            double a1 = ((double) (i + 1) / SEGMENTS * 2 - 1) * 0.93;
            // Thicker in the middle, thinner toward the horns.
            double t0 = 0.05 + 0.06 * (1.0 - Math.abs(a0));
            double t1 = 0.05 + 0.06 * (1.0 - Math.abs(a1));
            Vec3 e0 = lead(a0, cx, cy, cz, spread);
            Vec3 e1 = lead(a1, cx, cy, cz, spread);
            Vec3 u0 = across(a0, spread);
            Vec3 u1 = across(a1, spread);
            float ua = (float) (a0 * this.half * spread);
            float ub = (float) (a1 * this.half * spread);
            // The band lying in the body's plane, reaching further back than forward.
            SandArt.quad(vfx, pack, e0.add(u0.scale(t0)), e1.add(u1.scale(t1)),
                    e1.subtract(u1.scale(t1 * 2)), e0.subtract(u0.scale(t0 * 2)),
                    ua, 0, ub, 0.2f, 0xFFFFFFFF, light);
            // The band standing along the normal.
            SandArt.quad(vfx, pack, e0.add(this.normal.scale(t0)), e1.add(this.normal.scale(t1)),
                    e1.subtract(this.normal.scale(t1)), e0.subtract(this.normal.scale(t0)),
                    ua, 0.5f, ub, 0.65f, 0xFFFFFFFF, light);
        }

        // THE LUMPS — tumbling cubes of packed sand set into the body.
        VertexConsumer sway = SandArt.solid(vfx, SandArt.PACKED);
        for (int i = 0; i < TRAIL; i++) {
            // Lumps sit at the centres of seven equal slots, scaled to ±0.8; for example, i = 0
            // gives about -0.686.
            double side = ((i + 0.5) / TRAIL * 2 - 1) * 0.8;
            // Set back into the body, bobbing along the normal.
            Vec3 belly = lead(side, cx, cy, cz, spread).subtract(this.dir.scale(depth(side, spread) * 0.45))
                    .add(this.normal.scale(0.05 * Mth.sin(tt * 0.6f + i)));
            float size = (float) (0.08 + 0.07 * (1.0 - Math.abs(side)));
            Quaternionf turn = new Quaternionf().rotateY(tt * 0.5f + i).rotateX(tt * 0.37f + i * 1.7f);
            // The seed plus the index gives each lump its own value; the cast to int keeps only
            // the low 32 bits of the seed.
            SandArt.chunk(vfx, sway, belly.x, belly.y, belly.z, size, size, size, turn,
                    i + (int) this.seed, light);
        }
    }

    @Override
    public double x() { return this.x; }

    @Override
    public double y() { return this.y; }

    @Override
    public double z() { return this.z; }
}
