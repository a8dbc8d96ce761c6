/*
 * Moves a fireball by its velocity each tick, with gravity bending it down, and ends it when the
 * step's segment hits a block or any fluid, or when its lifetime runs out. Each tick pushes the
 * position it left onto a newest-first history. Both render passes interpolate the head between
 * that previous position and the current one, so the ribbon trail and the flare move smoothly
 * between ticks. Size, fixed at construction, picks the trail length, the smoke wake and the flare
 * strength.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A thrown fireball: a head of flame trailing ribbons along its recent path,
 * with a bright flare at the head.
 */
public class FireballEffect extends VfxEffect {

    /**
     * Subtracted from vertical velocity after each move, so the fall speeds up by 0.025 every
     * tick.
     */
    public static final double GRAVITY = 0.025;

    private static final int TRAIL = 14;

    public final long seed;

    private final float size;
    private final int lifetime;

    /** Live position and velocity — the trail is the recent path of the head. */
    private double x, y, z, px, py, pz, vx, vy, vz;

    /* Trail history flattened as xyz triples, newest first. */
    private final float[] trail = new float[TRAIL * 3];
    /**
     * Rebuilt each frame relative to the interpolated head, with slot 0 as the head itself, so
     * drawing allocates nothing.
     */
    private final float[] scratch = new float[TRAIL * 3];
    private int trailCount;

    /* Large fireballs (size 1.5 and up) get the long trail and a smoke wake;
     * smaller ones only flame and a short trail. */
    private final int trailLength;

    public FireballEffect(Vec3 start, Vec3 velocity, float size, int lifetime, long seed) {
        this.x = this.px = start.x;
        this.y = this.py = start.y;
        this.z = this.pz = start.z;
        this.vx = velocity.x;
        this.vy = velocity.y;
        this.vz = velocity.z;
        this.size = size;
        this.lifetime = Math.max(1, lifetime);
        this.seed = seed;
        // For example, size 2.0 keeps 14 points and size 1.0 keeps 6. The array always shifts all
        // 14; trailCount caps how many are read.
        this.trailLength = size >= 1.5f ? TRAIL : 6;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > lifetime + 1) {
            finish();
            return;
        }
        // The old position is both the start of interpolation and the newest trail point, so it
        // must be saved before the move.
        px = x;
        py = y;
        pz = z;

        Vec3 from = new Vec3(x, y, z);
        Vec3 to = new Vec3(x + vx, y + vy, z + vz);
        // Only the straight segment of this tick's step is tested, and fluids count as hits, so
        // entering water also ends the effect.
        HitResult hit = PhysicsWorld.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            /* Hit something — the effect just ends. */
            finish();
            return;
        }

        x = to.x;
        y = to.y;
        z = to.z;
        vy -= GRAVITY;

        // Shifts every stored triple back one slot; the oldest falls off the end.
        System.arraycopy(trail, 0, trail, 3, (TRAIL - 1) * 3);
        trail[0] = (float) px;
        trail[1] = (float) py;
        trail[2] = (float) pz;
        trailCount = Math.min(trailLength, trailCount + 1);

        if (trailLength == TRAIL) Fx.spawnFar(ParticleTypes.LARGE_SMOKE, px + Fx.spread(0.4 * size), py + Fx.spread(0.4 * size), pz + Fx.spread(0.4 * size), 0, 0.02, 0);
        for (int i = 0; i < Fx.count(2); i++)
            Fx.spawn(SeiryuParticles.FLAME.get(), px + Fx.spread(0.3 * size), py + Fx.spread(0.3 * size), pz + Fx.spread(0.3 * size), 0, 0.02, 0);
        if (age % 2 == 0) Fx.spawn(SeiryuParticles.EMBER.get(), px, py, pz, Fx.spread(0.05), 0.05, Fx.spread(0.05));
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        // True only until the first tick has moved the head.
        if (trailCount < 1) return;
        float cx = (float) Mth.lerp(ctx.partialTick, px, x);
        float cy = (float) Mth.lerp(ctx.partialTick, py, y);
        float cz = (float) Mth.lerp(ctx.partialTick, pz, z);

        /* Shift the whole trail to lead with the interpolated head. */
        scratch[0] = 0;
        scratch[1] = 0;
        scratch[2] = 0;
        // Starting at 1 reserves slot 0 for the head, so the ribbon holds at most trailLength
        // points including it, for example the head plus 5 history points for a small fireball.
        int n = 1;
        for (int i = 0; i < trailCount; i++) {
            scratch[n * 3]     = trail[i * 3] - cx;
            scratch[n * 3 + 1] = trail[i * 3 + 1] - cy;
            scratch[n * 3 + 2] = trail[i * 3 + 2] - cz;
            /* Cap the ribbon at the trail length. */
            if (++n >= trailLength) break;
        }
        SeiryuDraw.ribbons(ctx, scratch, n, ctx.rx(cx), ctx.ry(cy), ctx.rz(cz),
                0.12f * size, 1f, 0xFFFBE0, 0xFFB72E, 0xD6431A, 0.8f);
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        double cx = Mth.lerp(ctx.partialTick, px, x);
        double cy = Mth.lerp(ctx.partialTick, py, y);
        double cz = Mth.lerp(ctx.partialTick, pz, z);

        // The seed's low 16 bits set a fixed phase within one full turn, so fireballs flicker out
        // of step. Brightness swings between 0.7 and 1.0.
        float flicker = 0.85f + 0.15f * Mth.sin(ctx.time * 2.3f + (seed & 0xFFFF) * ((float) Math.PI * 2f / 65536f));
        float glow = trailLength == TRAIL ? 1.5f : 0.9f;
        SeiryuDraw.flare(ctx, ctx.rx(cx), ctx.ry(cy), ctx.rz(cz), glow * size * flicker,
                0xFFFBE0, 0xFFB72E, 0.9f * ctx.proximity(cx, cy, cz, 1f, 3f, 0.3f));
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }

    @Override
    public double cullDistance() {
        return 128;
    }
}
