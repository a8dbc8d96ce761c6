package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.gura_gura.GuraParticles;
import com.dravozo.fruits.gura_gura.quake.FissurePattern;
import com.dravozo.registry.DFParticles;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The ground splitting. Crevices crawl outward from a point and, as each one
 * passes a node, the ground there is revealed: its surface block spits
 * debris, dust and sparks rise, and a thin blue glow traces the fissure until
 * the quake settles.
 *
 * <h3>Snapshotting the ground</h3>
 *
 * The ground is captured ONCE, at spawn: each node of the pattern is draped
 * onto the surface block under it and stored as an offset from the epicentre
 * ({@link #x}/{@link #y}/{@link #z}). Each node's distance from the epicentre
 * gives the crawl order, and {@link #reveal(int, int)} fires particles only
 * for nodes the crawl has actually crossed.
 *
 * <p>The glow never re-reads the world: it draws that model with a
 * {@code reach} that grows with age.
 */
public class FissureEffect extends VfxEffect {

    /** Blocks per tick the crevice crawls outward. */
    private static final float SPREAD = 1.6F;
    /** How long the glow lingers as the quake settles. */
    private static final int GLOW_TICKS = 50;
    /**
     * Ticks the glow takes to fade out after GLOW_TICKS have passed.
     */
    private static final int FADE_TICKS = 35;

    private final double x, y, z;

    // ── the snapshotted ground ────────────────────────────────

    /** Node offsets of the polylines, from the epicentre. */
    private final float[][] px, py, pz;
    /** Each node's distance from the epicentre — the crawl order. */
    private final float[][] dist;
    private final float[] widths;
    /** Surface block under each node; {@code null} over a hole. */
    private final BlockState[][] ground;
    private final float maxDist;
    /** The crawl's reach at the last tick processed — reveals happen once. */
    private float lastReach;

    /**
     * Snapshot the pattern onto real ground.
     *
     * @param level     read once, during construction
     * @param epicentre where the quake breaks
     */
    public FissureEffect(ClientLevel level, Vec3 epicentre, long seed, int lines, float length) {
        this.x = epicentre.x;
        this.y = epicentre.y;
        this.z = epicentre.z;

        List<FissurePattern.Line> pattern = FissurePattern.generate(seed, lines, length);
        int n = pattern.size();
        px = new float[n][];
        py = new float[n][];
        pz = new float[n][];
        dist = new float[n][];
        widths = new float[n];
        ground = new BlockState[n][];

        float max = 0.0F;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        for (int i = 0; i < n; i++) {
            FissurePattern.Line line = pattern.get(i);
            int size = line.size();
            px[i] = new float[size];
            py[i] = new float[size];
            pz[i] = new float[size];
            // Cloned so the crawl order is held in this effect's own array.
            dist[i] = line.dist().clone();
            ground[i] = new BlockState[size];
            widths[i] = line.width();

            for (int k = 0; k < size; k++) {
                double wx = x + line.x()[k];
                double wz = z + line.z()[k];
                // A null state means no ground was found under the node; cur's Y is read only when
                // a block was found.
                BlockState s = Fx.groundAt(level, wx, y - 1.0, wz, cur);

                // drape the line onto the surface (nodes without ground stay
                // at the epicentre's height)
                double top = s != null ? cur.getY() + 1.0 : y;
                px[i][k] = (float) (wx - x);
                // Lifted 0.03 above the block top so the glow ribbons don't lie exactly on the
                // block face.
                py[i][k] = (float) (top + 0.03 - y);
                pz[i][k] = (float) (wz - z);

                ground[i][k] = s;
                // maxDist is the furthest node over all lines and sets growTicks() and the taper.
                max = Math.max(max, dist[i][k]);
            }
        }
        this.maxDist = max;
    }

    /** Ticks for the crawl to reach the furthest node. */
    private int growTicks() {
        // For example, a furthest node 16 blocks out gives ceil(10.0) = 10 ticks.
        return Mth.ceil(maxDist / SPREAD);
    }

    // ── tick: reveal nodes as the crawl passes them ───────────

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        float reach = age * SPREAD;
        if (reach > lastReach) {
            for (int i = 0; i < px.length; i++) {
                // Starts at k = 1, so the first node of each line never spawns reveal particles.
                for (int k = 1; k < px[i].length; k++) {
                    // reveal exactly the nodes this tick's crawl crossed
                    if (dist[i][k] > lastReach && dist[i][k] <= reach) {
                        reveal(i, k);
                    }
                }
            }
            lastReach = reach;
        }

        // Total life is the crawl plus the glow hold plus the fade, e.g. 10 + 50 + 35 = 95 ticks.
        if (age > growTicks() + GLOW_TICKS + FADE_TICKS) {
            finish();
        }
    }

    private void reveal(int line, int k) {
        double wx = x + px[line][k];
        double wy = y + py[line][k];
        double wz = z + pz[line][k];
        BlockState state = ground[line][k];

        // ground splitting open: block debris thrown up along the line
        if (state != null) {
            int debris = Fx.count(3);
            for (int i = 0; i < debris; i++) {
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), state),
                        wx + Fx.spread(0.4), wy + 0.1, wz + Fx.spread(0.4),
                        Fx.spread(0.12), 0.25 + Fx.random().nextDouble() * 0.35, Fx.spread(0.12));
            }
        }

        // a curl of dust rising from the fault
        if (Fx.random().nextFloat() < 0.5F * widths[line]) {
            Fx.spawn(DFParticles.DUST_PUFF.get(), wx, wy + 0.2, wz,
                    Fx.spread(0.03), 0.04, Fx.spread(0.03));
        }

        // glow raking out of the shake
        if (Fx.random().nextFloat() < 0.35F) {
            Fx.spawn(GuraParticles.CRACK_SPARK.get(), wx, wy + 0.05, wz, 0, 0.12, 0);
        }
    }

    // ── render: the blue glow, traced over the drawn model ────

    @Override
    public void renderGlow(VfxContext ctx) {
        float t = age + ctx.partialTick;
        float reach = t * SPREAD;
        // Stays at 1 until growTicks + GLOW_TICKS, then falls linearly to 0 over FADE_TICKS; it
        // hits zero just as tick() finishes the effect.
        float alpha = 1.0F - Mth.clamp((t - growTicks() - GLOW_TICKS) / FADE_TICKS, 0.0F, 1.0F);
        if (alpha <= 0.0F) return;

        float ox = ctx.rx(x), oy = ctx.ry(y), oz = ctx.rz(z);

        for (int i = 0; i < px.length; i++) {
            float w = widths[i];
            for (int k = 1; k < px[i].length; k++) {
                // stop at the head of the crawl
                float d0 = dist[i][k - 1];
                // Breaking here relies on dist rising along each line, so every later node is also
                // past the head.
                if (d0 >= reach) break;
                // f is the fraction of the segment the crawl has covered; the 0.01 floor avoids
                // dividing by zero when two nodes share a distance.
                float f = Math.min(1.0F, (reach - d0) / Math.max(0.01F, dist[i][k] - d0));

                A.set(ox + px[i][k - 1], oy + py[i][k - 1], oz + pz[i][k - 1]);
                B.set(ox + Mth.lerp(f, px[i][k - 1], px[i][k]),
                        oy + Mth.lerp(f, py[i][k - 1], py[i][k]),
                        oz + Mth.lerp(f, pz[i][k - 1], pz[i][k]));
                D.set(B).sub(A);
                // W is the horizontal side vector of the segment; a vertical or zero-length
                // segment has none and is skipped.
                W.set(D).cross(UP);
                if (W.lengthSquared() < 1.0e-8F) continue;
                W.normalize();

                // bright close to the epicentre, cooling to a faint tongue at
                // the tips
                float taper = 1.0F - 0.6F * (d0 / Math.max(1.0F, maxDist));
                float flicker = 0.85F + 0.15F * Mth.sin(t * 1.3F + k + i * 2.1F);
                int ga = (int) (alpha * flicker * 0.45F * 255);
                int ca = (int) (alpha * flicker * 255);

                // A wide tinted halo at 45% alpha, then a narrow white core (never under 0.02
                // wide) drawn over it.
                VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.32F * w * taper, 0x78, 0xD6, 0xFF, ga);
                VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.075F * w * taper + 0.02F, 0xFF, 0xFF, 0xFF, ca);
            }
        }
    }

    // render-thread scratch
    private static final Vector3f A = new Vector3f(), B = new Vector3f(), D = new Vector3f(),
            W = new Vector3f(), UP = new Vector3f(0, 1, 0);

    @Override
    public double cullDistance() {
        // A wider range than the epicentre alone would need, since the ribbons reach far from
        // x/y/z.
        return 128.0; // geometry spans the quake field
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }

}
