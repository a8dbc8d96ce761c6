/*
 * The constructor stores the start point and the offset to the end, sizes the point buffers once
 * and cuts a first path. tick then refills those same buffers in place on even ages, and
 * renderShell reads whatever the last cut left there. Positions are kept as offsets from the
 * start, so only the start needs converting for rendering; x, y and z report the strike's
 * midpoint.
 */
package com.dravozo.client.haki;

import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.util.DeterministicRandom;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One strike. A jagged bolt between two points, with side branches, that
 * re-cuts its path every other tick and {@link #finish()}es once its duration
 * has passed.
 */
public class BlackLightningEffect extends VfxEffect {

    private static final int DEPTH = 4;
    private static final int BRANCH_DEPTH = 3;

    /**
     * The start stays in double world coordinates, while the end is stored as a float offset from
     * it.
     */
    private final double sx, sy, sz;
    private final float dx, dy, dz;
    private final int duration;
    private final float width;
    private final long seed;

    private final float[] main;
    private final float[][] branches;
    private final float[] origins; // 3 per branch
    /**
     * Scratch vectors that every bolt() segment reuses instead of allocating new ones.
     */
    private final Vector3f a = new Vector3f();
    private final Vector3f b = new Vector3f();
    private final Vector3f side = new Vector3f();

    public BlackLightningEffect(Vec3 from, Vec3 to, int durationTicks, float width,
                                int branches, long seed) {
        this.sx = from.x;
        this.sy = from.y;
        this.sz = from.z;
        this.dx = (float) (to.x - from.x);
        this.dy = (float) (to.y - from.y);
        this.dz = (float) (to.z - from.z);
        // Clamped to at least 2 ticks, so the flicker threshold duration * 2 / 3 is at least 1.
        this.duration = Math.max(2, durationTicks);
        this.width = width;
        this.seed = seed;

        // Three floats per point; cut() overwrites these arrays without reallocating them.
        this.main = new float[VfxDraw.boltPointCount(DEPTH) * 3];
        this.branches = new float[branches][VfxDraw.boltPointCount(BRANCH_DEPTH) * 3];
        this.origins = new float[branches * 3];
        // Gives renderShell a path before the first tick.
        cut(0);
    }

    private void cut(int frame) {
        // Mixes the frame into the seed, so each re-cut differs, for example frame 3 uses seed +
        // 23757.
        long s = seed + frame * 7919L;
        VfxDraw.boltPath(main, dx, dy, dz, DEPTH, 0.18f, s);
        // XOR with a fixed constant keeps the branch stream apart from the seed given to boltPath.
        DeterministicRandom r = new DeterministicRandom(s ^ 0x2545F4914F6CDD1DL);
        int points = VfxDraw.boltPointCount(DEPTH);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        for (int i = 0; i < branches.length; i++) {
            // The max(1, ...) keeps the bound positive when the main path has few points; the
            // offset of 2 skips the first points near the start.
            int at = 2 + r.nextInt(Math.max(1, points - 5));
            origins[i * 3] = main[at * 3];
            origins[i * 3 + 1] = main[at * 3 + 1];
            origins[i * 3 + 2] = main[at * 3 + 2];

            // A branch heads along the strike with a sideways wander.
            float bl = len * r.range(0.25f, 0.45f);
            // The branch follows the strike's unit direction scaled to bl, plus a per-axis random
            // offset scaled by bl.
            float bdx = dx / len * bl + r.signed(bl);
            float bdy = dy / len * bl + r.signed(bl);
            float bdz = dz / len * bl + r.signed(bl);
            // Adding i * 31 gives each branch its own seed within a frame.
            VfxDraw.boltPath(branches[i], bdx, bdy, bdz, BRANCH_DEPTH, 0.22f, s + i * 31L);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Odd ages keep the previous shape, so the bolt changes every 2 ticks, for example age 6
        // cuts frame 3.
        if (age > duration) {
            finish();
        } else if (age % 2 == 0) {
            cut(age / 2);
        }
    }

    @Override
    public void renderShell(VfxContext ctx) {
        // Flicker on alternate ticks during the last third.
        if (age > duration * 2 / 3 && age % 2 == 1) return;
        // Branch origins and path points are offsets that are added to this converted start.
        float ox = ctx.rx(sx);
        float oy = ctx.ry(sy);
        float oz = ctx.rz(sz);
        int points = VfxDraw.boltPointCount(DEPTH);
        int bp = VfxDraw.boltPointCount(BRANCH_DEPTH);

        // A wide pale outline first, then a narrow dark core drawn over it.
        bolt(ctx, main, points, ox, oy, oz, width * 2.4f, 242, 242, 242);
        for (int i = 0; i < branches.length; i++) {
            bolt(ctx, branches[i], bp,
                    ox + origins[i * 3], oy + origins[i * 3 + 1], oz + origins[i * 3 + 2],
                    width * 1.6f, 242, 242, 242);
        }
        bolt(ctx, main, points, ox, oy, oz, width, 11, 11, 16);
        for (int i = 0; i < branches.length; i++) {
            bolt(ctx, branches[i], bp,
                    ox + origins[i * 3], oy + origins[i * 3 + 1], oz + origins[i * 3 + 2],
                    width * 0.6f, 21, 21, 29);
        }
    }

    /**
     * Draws each segment as a four-vertex ribbon whose side vector is perpendicular to both the
     * segment and a + b. Because a + b is twice the segment's midpoint, the ribbon faces the
     * render frame's origin.
     */
    private void bolt(VfxContext ctx, float[] pts, int count,
                      float ox, float oy, float oz, float w, int r, int g, int bl) {
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        for (int i = 0; i + 1 < count; i++) {
            a.set(ox + pts[i * 3], oy + pts[i * 3 + 1], oz + pts[i * 3 + 2]);
            b.set(ox + pts[i * 3 + 3], oy + pts[i * 3 + 4], oz + pts[i * 3 + 5]);
            side.set(b).sub(a).cross(a.x + b.x, a.y + b.y, a.z + b.z);
            float l = side.length();
            // Skips a segment that has no length or that lies along the line to the origin.
            if (l < 1e-6f) continue;
            // Scales the side vector to half the width, so the ribbon spans w in total.
            side.mul(w * 0.5f / l);
            vc.addVertex(m, a.x - side.x, a.y - side.y, a.z - side.z).setColor(r, g, bl, 255);
            vc.addVertex(m, a.x + side.x, a.y + side.y, a.z + side.z).setColor(r, g, bl, 255);
            vc.addVertex(m, b.x + side.x, b.y + side.y, b.z + side.z).setColor(r, g, bl, 255);
            vc.addVertex(m, b.x - side.x, b.y - side.y, b.z - side.z).setColor(r, g, bl, 255);
        }
    }

    @Override
    public double x() {
        // Reports the strike's midpoint as the effect's position.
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
}
