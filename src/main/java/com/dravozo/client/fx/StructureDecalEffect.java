/*
 * Places a mark at a structure-local anchor with an in-plane basis built from the surface normal,
 * then repeatedly asks the PhysicsWorld bridge to map that anchor and basis into render space. The
 * constructor picks a lifetime by kind, precomputes seeded branch polylines and records the id of
 * the structure at the anchor. It then fades older marks on that structure and joins the static
 * LIVE list, which removed() leaves again. tick ends the mark when it outlives its life, the
 * bridge loses the anchor or the backing block becomes air. renderShell and renderGlow draw rings
 * and ribbons per kind through frame(), which refreshes the scratch centre and axes.
 */
package com.dravozo.client.fx;

import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.PhysicsWorldBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A persistent mark welded to a physics structure's shell. A decal remembers the
 * burst's LOCAL anchor and basis: every frame it resolves the anchor through the
 * structure's own pose, so the mark keeps its place as the structure moves.
 *
 * <p>Decals are capped per structure and fade out.
 */
public final class StructureDecalEffect extends VfxEffect {

    /**
     * Every decal still registered, in creation order, so the newest sits at the end; enforceCap
     * walks it to count marks per structure.
     */
    private static final List<StructureDecalEffect> LIVE = new ArrayList<>();

    private final ClientLevel level;
    /**
     * Anchor in structure-local coordinates; each frame the bridge maps it, so the mark follows
     * the structure's pose.
     */
    private final Vec3 local;
    /**
     * In-plane axes from VfxDraw.basis, kept local and turned into render directions by
     * bridge.renderDirection each frame.
     */
    private final Vec3 localU;
    private final Vec3 localV;
    /**
     * Block 0.6 behind the anchor along the inverted normal; tick ends the mark once it reads as
     * air.
     */
    private final BlockPos backing;
    private final BlockImpactService.Decal kind;
    private final float size;
    /**
     * Lifetime in ticks, compared against age by tick and by fade.
     */
    private final int life;
    @Nullable
    private final UUID structure;
    /** Precomputed crack/arc 2D polylines in the decal's local plane. */
    private final float[][] branches;

    /**
     * Position from the latest successful lookup in the constructor or tick, returned by x(), y()
     * and z(); it can lag the live pose by up to three ticks.
     */
    private double wx;
    private double wy;
    private double wz;

    // Render scratch.
    private final Vector3f c = new Vector3f();
    /**
     * c holds the render-relative centre, u and v the current axes, a and b a segment's endpoints
     * and w its sideways vector; frame() and drawBranches overwrite them on every draw.
     */
    private final Vector3f u = new Vector3f();
    private final Vector3f v = new Vector3f();
    private final Vector3f a = new Vector3f();
    private final Vector3f b = new Vector3f();
    private final Vector3f w = new Vector3f();

    public StructureDecalEffect(ClientLevel level, Vec3 local, Vec3 normal,
            BlockImpactService.Decal kind, float size, long seed) {
        this.level = level;
        this.local = local;
        this.kind = kind;
        // Size is clamped to 0.4..6 before it scales rings, branch reach and ribbon width.
        this.size = Mth.clamp(size, 0.4f, 6.0f);

        final Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
        // A near-zero normal falls back to straight up so normalize never divides by zero.
        if (n.lengthSquared() < 1.0e-6f) {
            n.set(0.0f, 1.0f, 0.0f);
        }
        n.normalize();
        final Vector3f lu = new Vector3f();
        final Vector3f lv = new Vector3f();
        VfxDraw.basis(n, lu, lv);
        this.localU = new Vec3(lu.x, lu.y, lu.z);
        this.localV = new Vec3(lv.x, lv.y, lv.z);

        // Block behind the mark: the decal ends once it turns to air.
        this.backing = BlockPos.containing(local.subtract(n.x * 0.6, n.y * 0.6, n.z * 0.6));

        // The switch has no default, so every Decal constant must have a lifetime here; RING, at
        // 14 ticks, is the shortest.
        this.life = switch (kind) {
            case SCORCH -> 500;
            case CRACK -> 160;
            case DENT -> 400;
            case HAKI -> 120;
            case LIGHTNING -> 240;
            case SAND -> 50;
            case RING -> 14;
        };
        // The seed fixes the random source, so the same seed and kind give the same branch
        // pattern.
        this.branches = branches(kind, this.size, RandomSource.create(seed));

        final PhysicsStructure s = PhysicsWorld.bridge().structureAt(level, BlockPos.containing(local));
        this.structure = s == null ? null : s.id();

        // A partial tick of 1.0 takes the end-of-tick pose; a null result means the anchor cannot
        // be resolved, so the mark finishes at once.
        final Vec3 at = PhysicsWorld.bridge().renderPosition(level, local, 1.0f);
        if (at == null) {
            finish();
        } else {
            wx = at.x;
            wy = at.y;
            wz = at.z;
        }
        // The cap runs before this decal joins LIVE, so it counts only older marks and leaves room
        // for this one.
        enforceCap();
        LIVE.add(this);
    }

    /** Fade the oldest marks once a structure exceeds its budget. */
    private void enforceCap() {
        if (structure == null) {
            return;
        }
        final int cap = Math.max(1, CoreClientConfig.STRUCTURE_DECALS.get());
        int count = 0;
        // Walking from the end visits the newest marks first, so the oldest are the ones finished.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            final StructureDecalEffect e = LIVE.get(i);
            if (e.isDone() || !structure.equals(e.structure)) {
                continue;
            }
            // With a cap of 3 and three live marks, the two newest score 1 and 2 and survive, the
            // third reaches 3 and finishes, and this decal brings the count back to 3.
            if (++count >= cap) {
                e.finish();
            }
        }
    }

    /** Deterministic 2D branch polylines: crack/dent twigs, arc zigzags, haki spokes. */
    private static float[][] branches(BlockImpactService.Decal kind, float size, RandomSource r) {
        final int count;
        final int steps;
        final float reach;
        final float jag;
        switch (kind) {
            case CRACK -> {
                count = 5 + r.nextInt(3);
                steps = 4;
                reach = size;
                jag = 0.45f;
            }
            case DENT -> {
                count = 7 + r.nextInt(3);
                steps = 2;
                reach = size * 0.6f;
                jag = 0.25f;
            }
            case LIGHTNING -> {
                count = 3 + r.nextInt(2);
                steps = 6;
                reach = size * 1.2f;
                jag = 0.8f;
            }
            case HAKI -> {
                count = 5 + r.nextInt(2);
                steps = 5;
                reach = size * 1.1f;
                jag = 0.9f;
            }
            default -> {
                return new float[0][];
            }
        }
        final float[][] out = new float[count][];
        for (int i = 0; i < count; i++) {
            // With count 5 and i 2, the offset lands in 2..2.6 slices of 2π/5, giving a start
            // heading between about 2.51 and 3.27 radians.
            float angle = (i + r.nextFloat() * 0.6f) * Mth.TWO_PI / count;
            final float length = reach * (0.5f + 0.5f * r.nextFloat());
            // Slots 0 and 1 keep their default zeros, so every polyline begins at the decal
            // centre.
            final float[] p = new float[(steps + 1) * 2];
            float x = 0.0f;
            float y = 0.0f;
            for (int s = 1; s <= steps; s++) {
                angle += (r.nextFloat() - 0.5f) * jag;
                x += Mth.cos(angle) * length / steps;
                y += Mth.sin(angle) * length / steps;
                p[s * 2] = x;
                p[s * 2 + 1] = y;
            }
            out[i] = p;
        }
        return out;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Finishing here also covers render kinds that never fade by themselves, such as SAND and
        // RING.
        if (age > life) {
            finish();
            return;
        }
        // The backing block vanishing means the patch of wall is gone: end the mark.
        if (age % 4 == 0) {
            final Vec3 at = PhysicsWorld.bridge().renderPosition(level, local, 1.0f);
            if (at == null || level.getBlockState(backing).isAir()) {
                finish();
                return;
            }
            wx = at.x;
            wy = at.y;
            wz = at.z;
        }
    }

    @Override
    public void removed() {
        // Leaving LIVE keeps finished decals out of later cap counts and lets them be collected.
        LIVE.remove(this);
    }

    /**
     * Resolves the anchor and both axes at the frame's partial tick into c, u and v; if any lookup
     * is null it returns false and that frame draws nothing, without ending the mark.
     */
    private boolean frame(VfxContext ctx) {
        final PhysicsWorldBridge bridge = PhysicsWorld.bridge();
        final Vec3 at = bridge.renderPosition(level, local, ctx.partialTick);
        final Vec3 du = bridge.renderDirection(level, local, localU, ctx.partialTick);
        final Vec3 dv = bridge.renderDirection(level, local, localV, ctx.partialTick);
        if (at == null || du == null || dv == null) {
            return false;
        }
        c.set(ctx.rx(at.x), ctx.ry(at.y), ctx.rz(at.z));
        u.set((float) du.x, (float) du.y, (float) du.z);
        v.set((float) dv.x, (float) dv.y, (float) dv.z);
        return true;
    }

    /** Alpha that holds full, then fades over the last third of the life. */
    private float fade() {
        final float t = (float) age / life;
        return t < 0.66f ? 1.0f : Mth.clamp((1.0f - t) / 0.34f, 0.0f, 1.0f);
    }

    @Override
    public void renderShell(VfxContext ctx) {
        final float f = fade();
        switch (kind) {
            case SCORCH -> {
                if (frame(ctx)) {
                    VfxDraw.ring(ctx, c.x, c.y, c.z, u, v, size * 0.5f, size, 20, 22, 16, 11, 0.60f * f);
                }
            }
            case DENT -> {
                if (frame(ctx)) {
                    VfxDraw.ring(ctx, c.x, c.y, c.z, u, v, size * 0.3f, size * 0.6f, 16, 30, 26, 22, 0.35f * f);
                    drawBranches(ctx, 0.035f * size, 36, 30, 26, 0.7f * f);
                }
            }
            case SAND -> {
                if (frame(ctx)) {
                    final float t = (float) age / life;
                    VfxDraw.ring(ctx, c.x, c.y, c.z, u, v, size * (0.4f + 1.1f * t), size * 0.5f,
                            20, 214, 184, 124, 0.5f * (1.0f - t));
                }
            }
            case LIGHTNING -> {
                if (frame(ctx)) {
                    VfxDraw.ring(ctx, c.x, c.y, c.z, u, v, size * 0.35f, size * 0.7f, 16, 26, 22, 18, 0.5f * f);
                }
            }
            case HAKI -> {
                if (frame(ctx)) {
                    drawBranches(ctx, 0.05f * size, 12, 10, 16, 0.9f * f);
                }
            }
            case RING -> {
                if (frame(ctx)) {
                    final float t = (float) age / life;
                    VfxDraw.ring(ctx, c.x, c.y, c.z, u, v, size * 1.6f * t, 0.35f + size * 0.15f,
                            28, 236, 236, 246, 0.60f * (1.0f - t));
                }
            }
            default -> {
            }
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        switch (kind) {
            case CRACK -> {
                if (frame(ctx)) {
                    drawBranches(ctx, 0.03f * size, 180, 220, 255, 0.9f * fade());
                }
            }
            case LIGHTNING -> {
                // LIGHTNING's glow ignores fade and falls linearly over the first 30 ticks (age 15
                // gives 0.5); after that frame() is not even called.
                final float g = Mth.clamp(1.0f - age / 30.0f, 0.0f, 1.0f);
                if (g > 0) {
                    if (frame(ctx)) {
                        drawBranches(ctx, 0.04f * size, 200, 230, 255, g);
                    }
                }
            }
            case HAKI -> {
                if (frame(ctx)) {
                    drawBranches(ctx, 0.012f * size, 150, 60, 200, 0.5f * fade());
                }
            }
            default -> {
            }
        }
    }

    /** Draw the precomputed 2D branch polylines as taper-width ribbons in-plane. */
    private void drawBranches(VfxContext ctx, float halfWidth, int r, int g, int bl, float alpha) {
        // At or below 0.003 the alpha byte would round to 0, so the whole pass is skipped.
        if (alpha <= 0.003f) {
            return;
        }
        final int al = Mth.clamp((int) (alpha * 255.0f), 0, 255);
        for (final float[] p : branches) {
            // s indexes each segment's end point, pairing every point with the one before it.
            for (int s = 2; s + 1 < p.length; s += 2) {
                final float x0 = p[s - 2];
                final float y0 = p[s - 1];
                final float x1 = p[s];
                final float y1 = p[s + 1];
                // A 2D point (x, y) maps to c + u·x + v·y in the decal's plane.
                a.set(c).add(u.x * x0 + v.x * y0, u.y * x0 + v.y * y0, u.z * x0 + v.z * y0);
                b.set(c).add(u.x * x1 + v.x * y1, u.y * x1 + v.y * y1, u.z * x1 + v.z * y1);
                // In-plane perpendicular for the ribbon half-width.
                final float dx = x1 - x0;
                final float dy = y1 - y0;
                final float len = Math.max(0.0001f, Mth.sqrt(dx * dx + dy * dy));
                // (-dy, dx) is the in-plane perpendicular of the segment; the 0.0001 floor on len
                // keeps a zero-length segment from dividing by zero.
                w.set(u.x * -dy + v.x * dx, u.y * -dy + v.y * dx, u.z * -dy + v.z * dx).div(len);
                // For four steps (p.length 10) the first segment has taper 1 and the last 0.4, so
                // its width drops to 0.64 of halfWidth.
                final float taper = 1.0f - (s / 2f - 1) / (p.length / 2f);
                VfxDraw.ribbon(ctx.buffer, ctx.matrix, a, b, w, halfWidth * (0.4f + 0.6f * taper), r, g, bl, al);
            }
        }
    }

    @Override
    public double x() {
        return wx;
    }

    @Override
    public double y() {
        return wy;
    }

    @Override
    public double z() {
        return wz;
    }

    @Override
    public double cullDistance() {
        // Constant for every kind and size.
        return 64.0;
    }
}
