package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.gura_gura.quake.FissurePattern;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Kabutowari fissure: branching fissure lines from {@code FissurePattern} grow outward from the
 * impact along the ground, each drawn as an energy lance strip that follows the terrain height of
 * every sample ({@code ly[i][k]}).
 *
 * <p>{@link #tick} kicks up dust and glints at each sample as the growth front ({@code age * SPREAD})
 * passes it; {@link #render} draws each line up to the front, lerping a partial tip vertex so the
 * crack creeps instead of popping in a sample at a time. The constructor fires the slam itself:
 * a glass crack, ground wave, shock ring, glow burst and camera/post effects.
 */
public class KabutowariCinematic extends QuakeCinematic {

    /** Fissure growth, blocks/tick. */
    private static final float SPREAD = 1.6F;
    /** Ticks the lance glow takes to die down after the fissures reach full extent. */
    private static final int GLOW = 26;
    /** Ticks the lance takes to fade out after the glow has died down. */
    private static final int FADE = 40;

    private final double ex;
    private final double ey;
    private final double ez;

    /** Stroke samples, offset from the epicenter and already sitting on the local ground surface. */
    private final float[][] lx;
    private final float[][] ly;
    private final float[][] lz;
    /** Distance from the epicenter per sample - the growth front sweeps strokes by comparing it to age. */
    private final float[][] dist;
    private final float[] widths;
    private final int[] dust;
    private float maxDist;

    private final float[] sx = new float[64];
    private final float[] sy = new float[64];
    private final float[] sz = new float[64];
    private final float[] sw = new float[64];
    private final float[] sh = new float[64];
    private final float[] sa = new float[64];

    /**
     * Lines past 64 samples are cut short so that every stroke fits the 64-entry scratch arrays
     * that render shares.
     */
    public KabutowariCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        Vec3 at = params.pos();
        this.ex = at.x;
        this.ey = at.y;
        this.ez = at.z;
        // The fissure length is at least 2 blocks, and extra is passed to the generator as at
        // least 1.
        float length = Math.max(2.0F, params.power());
        List<FissurePattern.Line> pattern = FissurePattern.generate(
                params.seed(), Math.max(1, params.extra()), length);
        int n = pattern.size();
        this.lx = new float[n][];
        this.ly = new float[n][];
        this.lz = new float[n][];
        this.dist = new float[n][];
        this.widths = new float[n];
        this.dust = new int[n];

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            FissurePattern.Line line = pattern.get(i);
            // This cap keeps render within sx..sa. The tip vertex replaces a sample instead of
            // adding one, so a stroke never needs more than size entries.
            int size = Math.min(64, line.size());
            lx[i] = new float[size];
            ly[i] = new float[size];
            lz[i] = new float[size];
            dist[i] = new float[size];
            widths[i] = line.width();
            for (int k = 0; k < size; k++) {
                double wx = ex + line.x()[k];
                double wz = ez + line.z()[k];
                // pos is read after this call, so the block that was found comes back through it.
                // The search starts one block below the epicenter height at every sample.
                BlockState state = Fx.groundAt(level, wx, ey - 1.0, wz, pos);
                // Where no ground is found, the sample falls back to the epicenter height. The
                // extra 0.04 lifts the strip just above the block top.
                double top = state != null ? pos.getY() + 1.0 : ey;
                lx[i][k] = (float) (wx - ex);
                ly[i][k] = (float) (top + 0.04 - ey);
                lz[i][k] = (float) (wz - ez);
                dist[i][k] = line.dist()[k];
                maxDist = Math.max(maxDist, dist[i][k]);
            }
            // The dust tint is taken once per line, from its first sample, so every line must have
            // at least one sample.
            dust[i] = dust(level, ex + lx[i][0], ey - 1.0, ez + lz[i][0]);
        }
        slam(level, length);
    }

    private void slam(ClientLevel level, float length) {
        caster(level);
        Vec3 g = new Vec3(ex, ey + 0.05, ez);
        // The cinematic seed is XORed with a different constant for each effect, so the crack and
        // the wave dust each draw their own pattern.
        GlassCrack.at(g, new Vec3(0, 1, 0), 3.4F, seed ^ 0x51L)
                .pattern(15, 4).grow(2).hold(6).shatter(new Vec3(0, 0.24, 0)).refraction(1.0F)
                .lines(0.02F).tint(0xEAF6FF).spawn();
        int floor = dust(level, ex, ey - 1.0, ez);
        GroundWave.at(ex, ey, ez, length * 0.95F, 16)
                .strength(1.4F).ring(0xEAF6FF, 0.35F)
                .dust(22, floor, 0.4F, 0.55F, 0.9F, seed ^ 0x52L)
                .air(ey + 1.5, length * 0.6F).spawn();
        ShockRing.at(g.add(0, 0.6, 0), new Vec3(0, 1, 0))
                .radius(0.5F, 5.0F).life(9).move(new Vec3(0, 0.25, 0)).strength(1.2F)
                .band(0.35F).rim(0.2F, 0xEAF6FF)
                .spawn();

        // glow burst and glass shards at the epicenter
        VfxParticles.emit(VfxPresets.GLOW, ex, ey + 0.5, ez, 0, 0, 0)
                .size(4.0F).tint(0xEAF6FF).alpha(0.4F).life(1.3F);
        for (int i = 0; i < VfxSettings.count(30.0F); i++) {
            VfxParticles.emit(i % 3 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT,
                    ex + spread(1.5), ey + 0.3, ez + spread(1.5),
                    spread(0.35), 0.15 + random.nextDouble() * 0.35, spread(0.35)).tint(0xd8f2ff);
        }

        float x0 = exposure(g);
        // With no exposure the camera and post effects are skipped. Hit-stop also needs exposure
        // above 0.5.
        if (x0 > 0) {
            // A first-person caster gets half-strength post effects, but shake and FOV punch stay
            // at full strength.
            float soft = firstPersonCaster() ? 0.5F : 1.0F;
            CameraDirector.shake(0.8F * x0, 0.06F, 4.0F, 3.0F);
            CameraDirector.fovPunch(0.09F * x0);
            VfxPost.chromatic(0.45F * x0 * soft);
            VfxPost.radialBlur(g, 0.18F * x0 * soft);
            VfxPost.flash(0xEAF6FF, 0.15F * x0 * soft);
            // hit-stop only when close to the impact
            if (x0 > 0.5F) {
                VfxClock.hitStop(3);
            }
        }
    }

    private int growTicks() {
        // This is the number of ticks for the front to reach the farthest sample, rounded up. For
        // example, maxDist 16 gives ceil(16 / 1.6) = 10.
        return Mth.ceil(maxDist / SPREAD);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The cinematic lives growTicks + GLOW + FADE ticks. With maxDist 16 it finishes once age
        // passes 76.
        if (age > growTicks() + GLOW + FADE) {
            finish();
            return;
        }
        float reach = age * SPREAD;
        // Each sample sits in exactly one window (last, reach], so it emits dust and glints once,
        // on the tick the front first covers it.
        float last = (age - 1) * SPREAD;
        // Past this point last > maxDist, so no sample can fall in the window. The loops are
        // skipped.
        if (reach > maxDist + SPREAD) {
            return; // fully grown; only the lance fades from here
        }
        for (int i = 0; i < lx.length; i++) {
            for (int k = 0; k < lx[i].length; k++) {
                if (dist[i][k] <= last || dist[i][k] > reach) {
                    continue;
                }
                double wx = ex + lx[i][k];
                double wy = ey + ly[i][k];
                double wz = ez + lz[i][k];
                // dust kicked up as the crack lurches forward
                for (int q = 0; q < VfxSettings.count(1.2F); q++) {
                    VfxParticles.emit(VfxPresets.DUST,
                            wx + spread(0.4), wy + 0.2, wz + spread(0.4),
                            spread(0.04), 0.06 + random.nextDouble() * 0.05, spread(0.04))
                            .tint(dust[i]).size(0.6F * widths[i] + 0.35F).alpha(0.7F);
                }
                // glints spurting out of the fresh crack
                if (random.nextFloat() < 0.4F) {
                    VfxParticles.emit(VfxPresets.GLASS_GLINT, wx, wy + 0.1, wz,
                            spread(0.1), 0.15 + random.nextDouble() * 0.15, spread(0.1))
                            .tint(0xd8f2ff);
                }
            }
        }
    }

    @Override
    public void render(VfxFrame f) {
        if (!f.allowMesh()) {
            return;
        }
        float t = age + f.partial;
        float reach = t * SPREAD;
        // the lance stays bright while the crack is still growing, then dies down and fades
        float glow = 1.0F - Mth.clamp((t - growTicks()) / (float) GLOW, 0.0F, 1.0F);
        float alpha = 1.0F - Mth.clamp((t - growTicks() - GLOW) / (float) FADE, 0.0F, 1.0F);
        if (alpha <= 0.01F) {
            return;
        }

        float ox = f.rx(ex);
        float oy = f.ry(ey);
        float oz = f.rz(ez);
        BufferBuilder lance = f.mesh(MeshTex.LANCE);
        BufferBuilder d = f.distortion();
        VfxSprites.Sprite haze = VfxSprites.GLOW;
        for (int i = 0; i < lx.length; i++) {
            // the living front of the crack: only samples the growth sweep has reached
            int n = 0;
            for (int k = 0; k < lx[i].length; k++) {
                float dk = dist[i][k];
                // Samples are taken in order of distance, and the loop stops at the first one the
                // front has not reached.
                if (dk > reach) {
                    // a partial tip vertex, lerped along the open segment so the crack creeps
                    // instead of popping in a sample at a time
                    if (k > 0) {
                        float d0 = dist[i][k - 1];
                        // The previous sample was within reach, so e lies in [0, 1). The 0.01
                        // floor avoids dividing by zero when two samples share a distance.
                        float e = (reach - d0) / Math.max(0.01F, dk - d0);
                        sx[n] = ox + Mth.lerp(e, lx[i][k - 1], lx[i][k]);
                        sy[n] = oy + Mth.lerp(e, ly[i][k - 1], ly[i][k]);
                        sz[n] = oz + Mth.lerp(e, lz[i][k - 1], lz[i][k]);
                        n++;
                    }
                    break;
                }
                sx[n] = ox + lx[i][k];
                sy[n] = oy + ly[i][k];
                sz[n] = oz + lz[i][k];
                n++;
            }
            // A strip needs at least two points.
            if (n < 2) {
                continue;
            }
            float w = 0.22F + widths[i] * 0.3F; // wider lines get a wider lance
            for (int q = 0; q < n; q++) {
                // The taper is measured against the full line, not against n, so a sample's width
                // stays fixed as the crack grows. The first sample gets w and the last gets w / 2.
                float tip = 1.0F - q / (float) Math.max(1, lx[i].length - 1);
                sw[q] = w * (0.5F + 0.5F * tip);
                sh[q] = -1;
                sa[q] = 0.88F * alpha;
            }
            // dark outer wash, then the bright core
            MeshWriter.strip(lance, n, sx, sy, sz, sw, sh, sa, 0, 0.4F, 0x07090C, 0, 0.0F);
            // The core overwrites sw and sa in place, so it must come after the outer strip has
            // been written. The core is 35% as wide, and its alpha falls from full to 35% as the
            // glow dies.
            for (int q = 0; q < n; q++) {
                sw[q] *= 0.35F;
                sa[q] = alpha * (0.35F + 0.65F * glow);
            }
            MeshWriter.strip(lance, n, sx, sy, sz, sw, sh, sa, 0, 0.4F, 0xEAF6FF, 0,
                    0.6F + 2.0F * glow);

            // heat haze along the glowing spine
            if (d != null && glow > 0.05F) {
                // Haze is drawn on every fifth point starting at 2, so a stroke with n <= 2 gets
                // none.
                for (int q = 2; q < n; q += 5) {
                    MeshWriter.distortQuad(d, sx[q], sy[q] + 0.7F, sz[q], 0.7F + w,
                            0.22F * glow, 1, false, f.left.x, f.left.y, f.left.z,
                            f.up.x, f.up.y, f.up.z,
                            haze.u0(), haze.v0(), haze.u1(), haze.v1(),
                            (i * 7 + q) * 0.13F + f.time * 0.01F, 0.4F);
                }
            }
        }
    }

    @Override
    public double x() {
        return ex;
    }

    @Override
    public double y() {
        // The anchor sits one block above the epicenter.
        return ey + 1.0;
    }

    @Override
    public double z() {
        return ez;
    }

    @Override
    public double cullDistance() {
        return 128.0;
    }
}
