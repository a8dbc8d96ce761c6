package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Held jagged lightning: a regenerated main channel between two fixed endpoints plus short
 * branches.
 *
 * Branch forks and sway are derived from a frame-stable seed (age / 2) straight into reused
 * arrays, so the bolt flickers every other tick instead of snapping to fresh random numbers
 * each tick.
 *
 * Geometry captures the endpoint delta at spawn, so the channel stays where it was spawned.
 */
public class LightningEffect extends VfxEffect {

    /**
     * Deeper paths have more points; the main channel is subdivided one level more than each
     * branch.
     */
    private static final int DEPTH = 4;
    private static final int BRANCH_DEPTH = 3;

    private final double sx, sy, sz;   // endpoint A
    private final float dx, dy, dz;    // endpoint B relative to A
    private final int duration;
    private final long seed;
    private final float width;
    private final int branchCount;
    private final float[] main;
    private final float[][] branches;
    private final float[] branchOrigin;
    private boolean sparks = true;

    public LightningEffect(Vec3 from, Vec3 to, int duration, float width, int branches, long seed) {
        this.sx = from.x;
        this.sy = from.y;
        this.sz = from.z;
        this.dx = (float) (to.x - from.x);
        this.dy = (float) (to.y - from.y);
        this.dz = (float) (to.z - from.z);
        // At least 2, so the life fraction used in rendering never divides by zero and the bolt
        // survives at least one regeneration.
        this.duration = Math.max(2, duration);
        this.width = width;
        this.seed = seed;
        this.branchCount = branches;
        this.main = new float[SeiryuDraw.pointCount(DEPTH) * 3];
        this.branches = new float[branches][SeiryuDraw.pointCount(BRANCH_DEPTH) * 3];
        this.branchOrigin = new float[branches * 3];
        // Frame 0 is built here, so the arrays hold a full shape before the first tick or render.
        regenerate(0);
    }

    public LightningEffect quiet() {
        this.sparks = false;
        return this;
    }

    /** Rebuilds the channel into the reused arrays; frame 0 at spawn, then every 2 ticks. */
    private void regenerate(int frame) {
        // The same frame always rebuilds the same shape. Consecutive frames are spread apart, e.g.
        // frame 3 uses seed + 23757.
        long frameSeed = seed + frame * 7919L;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        SeiryuDraw.boltPath(main, dx, dy, dz, DEPTH, 0.16f, frameSeed);
        DeterministicRandom r = new DeterministicRandom(frameSeed ^ 0x5DEECE66DL);
        int mainPoints = SeiryuDraw.pointCount(DEPTH);
        for (int b = 0; b < branchCount; b++) {
            // The offset of 2 and the shortened bound keep branch roots away from both ends of the
            // main channel.
            int at = 2 + r.nextInt(mainPoints - 5);
            branchOrigin[b * 3] = main[at * 3];
            branchOrigin[b * 3 + 1] = main[at * 3 + 1];
            branchOrigin[b * 3 + 2] = main[at * 3 + 2];
            // A branch spans 20–40% of the bolt, e.g. 2 to 4 blocks for a 10-block bolt.
            float bl = len * r.range(0.2f, 0.4f);
            // The branch end points along the main direction, plus up to 0.8 of its own length of
            // jitter on each axis.
            float ex = dx / len * bl + r.signed(bl * 0.8f);
            float ey = dy / len * bl + r.signed(bl * 0.8f);
            float ez = dz / len * bl + r.signed(bl * 0.8f);
            SeiryuDraw.boltPath(branches[b], ex, ey, ez, BRANCH_DEPTH, 0.2f, frameSeed + b * 31L);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        if (age > duration) {
            finish();
            return;
        }
        if (age % 2 == 0) {
            // Ticks 2 and 3 show frame 1, ticks 4 and 5 show frame 2, so each shape holds for two
            // ticks.
            regenerate(age / 2); // slow jagged shimmer rather than per-frame snapping
        }

        // Sparks burst once, at endpoint B, on the first tick after spawn.
        if (sparks && age == 1) {
            int n = Fx.count(4);
            for (int i = 0; i < n; i++) {
                Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(),
                        sx + dx + Fx.spread(0.4), sy + dy + Fx.spread(0.4), sz + dz + Fx.spread(0.4),
                        Fx.spread(0.15), Fx.spread(0.15), Fx.spread(0.15));
            }
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        float life = (age + ctx.partialTick) / duration;
        // Full strength for the first quarter of life, then a linear fade. The flicker factor runs
        // from 0.3 to 1, e.g. alpha 0.15–0.5 at half life. The seed offsets the phase so bolts
        // flicker out of step.
        float alpha = life < 0.25f ? 1f
                : (1f - life) * (0.65f + 0.35f * Mth.sin((age + ctx.partialTick) * 2.7f
                        + (seed & 0xFFFF) * ((float) Math.PI * 2f / 65536f)));
        if (alpha <= 0f) {
            return;
        }

        // Path points are relative to endpoint A, so offset them by its render-space position.
        float ox = ctx.rx(sx), oy = ctx.ry(sy), oz = ctx.rz(sz);
        int count = SeiryuDraw.pointCount(DEPTH);
        // The outer halo is capped at 0.26 wide however wide the core is.
        SeiryuDraw.ribbons(ctx, main, count, ox, oy, oz,
                Math.min(width * 1.8f, 0.22f) + 0.04f, 0.30f, 0x7A3CFF, 0x7A3CFF, 0x2A1560, alpha * 0.30f);
        SeiryuDraw.ribbons(ctx, main, count, ox, oy, oz,
                width, 0.4f, 0xFFFFFF, 0xB66CFF, 0x7A3CFF, alpha);
        // Branches are thinner and slightly fainter than the main channel.
        int bp = SeiryuDraw.pointCount(BRANCH_DEPTH);
        for (int b = 0; b < branchCount; b++) {
            SeiryuDraw.ribbons(ctx, branches[b], bp, ox + branchOrigin[b * 3],
                    oy + branchOrigin[b * 3 + 1], oz + branchOrigin[b * 3 + 2],
                    width * 0.6f, 0.9f, 0xFFFFFF, 0xB66CFF, 0x7A3CFF, alpha * 0.8f);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // `ctx.proximity` fades the flares when the camera gets close to the bolt.
        float life = (age + ctx.partialTick) / duration;
        float alpha = life < 0.25f ? 1f
                : (1f - life) * (0.65f + 0.35f * Mth.sin((age + ctx.partialTick) * 2.7f
                        + (seed & 0xFFFF) * ((float) Math.PI * 2f / 65536f)));
        if (alpha <= 0.02f) {
            return;
        }

        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        float size = Math.min(2.4f, 0.4f + width * 4f + len * 0.03f);
        int count = SeiryuDraw.pointCount(DEPTH);

        float ox = ctx.rx(sx), oy = ctx.ry(sy), oz = ctx.rz(sz);
        float near = ctx.proximity(sx + dx * 0.5, sy + dy * 0.5, sz + dz * 0.5, 1.5f, 5f, 0.30f);
        // A few flares along the bolt, not on every vertex.
        for (int k = 1; k <= 3; k++) {
            // Quarter points of the channel, e.g. indices 4, 8 and 12 for 17 points.
            int i = k * (count - 1) / 4;
            SeiryuDraw.flare(ctx, ox + main[i * 3], oy + main[i * 3 + 1], oz + main[i * 3 + 2],
                    size, 0x7A3CFF, 0x2A1560, alpha * 0.40f * near);
        }
        // Brighter flare at the strike point.
        int last = count - 1;
        SeiryuDraw.flare(ctx, ox + main[last * 3], oy + main[last * 3 + 1], oz + main[last * 3 + 2],
                size * 1.4f, 0xB66CFF, 0x7A3CFF, alpha * 0.60f * near);
    }

    @Override
    public double x() {
        return sx + dx * 0.5;
    }

    @Override
    public double y() {
        return sy + dy * 0.5;
    }

    @Override
    public double z() {
        return sz + dz * 0.5;
    }

    @Override
    public double cullDistance() {
        return 160.0;
    }
}
