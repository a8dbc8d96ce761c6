package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side presentation that follows the disc radius of the matching
 * {@link DryGroundEffect}: pale dust drawn from the disc toward the caster,
 * earth thrown off the growing edge, and a warm screen grade for the local
 * player. {@link #lastShown} carries across ticks so the growth rate can be read.
 */
public class SeccoCinematic extends SandCinematic {

    /** Pale dust tint. */
    private static final int VAPOUR = 0xEEF3F6;
    private final Vec3 centre;
    /** The disc radius now / last tick — lerped for rendering, its delta = growth rate. */
    private float shown, lastShown;
    /** Age at which {@link #close} was called; -1 while still open. */
    private int closedAt = -1;

    public SeccoCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.centre = params.pos();
    }

    @Nullable
    private DryGroundEffect patch() {
        return VfxManager.find(DryGroundEffect.class, e -> e.seed == seed);
    }

    /** Starts the fade-out of the cinematic with the given seed. */
    public static void close(long seed) {
        SeccoCinematic c = VfxDirector.find(SeccoCinematic.class, s -> s.seed == seed);
        // Only the first close sets closedAt, so repeated calls do not restart the fade.
        if (c != null && c.closedAt < 0) {
            c.closedAt = c.age;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        DryGroundEffect patch = patch();
        // Render fades out completely 20 ticks after close. Finishing at 30 leaves a margin past
        // that. A vanished patch ends the cinematic at once.
        if (patch == null || (closedAt >= 0 && age - closedAt > 30)) {
            finish();
            return;
        }
        // Save the previous radius before updating, so render interpolates between consecutive
        // ticks.
        lastShown = shown;
        // Taking the max keeps shown from ever decreasing, so the render lerp never shrinks and
        // the growth test below never sees a negative delta.
        shown = Math.max(shown, patch.shown()); // never shrinks while the effect lives
        // Nothing is emitted once closed, nor before the disc has grown a little.
        if (closedAt >= 0 || shown < 0.3F) {
            return;
        }
        int tint = lit(level, centre.x, centre.y + 0.5, centre.z);
        Entity e = caster(level);
        // Point just in front of the caster that the dust drifts toward.
        Vec3 hand = e != null
                ? new Vec3(e.getX(), e.getY() + 0.25, e.getZ()).add(e.getLookAngle().multiply(0.6, 0, 0.6))
                : centre;
        // Pale dust rising from across the disc and drifting toward the caster.
        int n = VfxSettings.count(3 + shown * 0.6F);
        for (int i = 0; i < n; i++) {
            // The square root spreads points evenly over the disc's area rather than bunching them
            // at the centre. For example, a draw of 0.25 lands at half the radius.
            double ang = random.nextDouble() * (float) (Math.PI * 2), d = Math.sqrt(random.nextDouble()) * shown;
            double px = centre.x + Math.cos(ang) * d, pz = centre.z + Math.sin(ang) * d;
            double py = ground(px, pz) + 0.1;
            double k = 0.03 + 0.02 * random.nextDouble();
            VfxParticles.emit(VfxPresets.SMOKE, px, py, pz,
                            (hand.x - px) * k, 0.03 + random.nextDouble() * 0.02, (hand.z - pz) * k)
                    .tint(VAPOUR).alpha(0.3F).size(0.7F).life(0.5F);
            // Glass dust riding along with every other smoke puff.
            if (i % 2 == 0) {
                VfxParticles.emit(VfxPresets.GLASS_DUST, px, py + 0.2, pz,
                                (hand.x - px) * k * 1.5, 0.04, (hand.z - pz) * k * 1.5)
                        .tint(0xDCEFFF).alpha(0.6F);
            }
        }
        // Earth thrown outward off the disc edge; heavier while the disc is still growing.
        boolean spreading = shown > lastShown + 0.01F;
        // Once the disc stops growing, a trickle of about 0.8 remains. At shown = 5 while growing,
        // the count is 8.5.
        int front = VfxSettings.count(spreading ? 4 + shown * 0.9F : 0.8F);
        for (int i = 0; i < front; i++) {
            // Distances of 0.92 to 1.02 times the radius straddle the disc edge.
            double ang = random.nextDouble() * (float) (Math.PI * 2), d = shown * (0.92 + random.nextDouble() * 0.1);
            double px = centre.x + Math.cos(ang) * d, pz = centre.z + Math.sin(ang) * d;
            double py = ground(px, pz);
            puff(random, px, py + 0.12, pz, Math.cos(ang) * 0.06, 0.03, Math.sin(ang) * 0.06, tint).size(1.25F);
            if (i % 2 == 0) {
                grains(random, px, py + 0.05, pz, Math.cos(ang) * 0.03 + spread(0.03), 0.12 + random.nextDouble() * 0.12,
                        Math.sin(ang) * 0.03 + spread(0.03), tint).life(0.6F);
            }
        }
        // A few puffs and grains rising from inside the disc.
        for (int i = 0; i < VfxSettings.count(1.5F); i++) {
            double ang = random.nextDouble() * (float) (Math.PI * 2), d = Math.sqrt(random.nextDouble()) * shown;
            double px = centre.x + Math.cos(ang) * d, pz = centre.z + Math.sin(ang) * d;
            double py = ground(px, pz);
            puff(random, px, py + 0.1, pz, spread(0.02), 0.07 + random.nextDouble() * 0.04, spread(0.02),
                    tint).size(0.7F);
            grains(random, px, py + 0.05, pz, spread(0.04), 0.18 + random.nextDouble() * 0.1, spread(0.04),
                    tint).life(0.5F);
        }
        // Swirl of dust around the caster's hand.
        if (e != null) {
            for (int i = 0; i < VfxSettings.count(2); i++) {
                double b = random.nextDouble() * (float) (Math.PI * 2);
                // The velocity is tangential (0.1) plus a small inward pull (0.04), so the puffs
                // circle the hand and close in on it.
                puff(random, hand.x + Math.cos(b) * 0.6, hand.y + random.nextDouble() * 0.3, hand.z + Math.sin(b) * 0.6,
                        -Math.sin(b) * 0.1 - Math.cos(b) * 0.04, 0.02, Math.cos(b) * 0.1 - Math.sin(b) * 0.04, tint)
                        .size(0.6F).alpha(0.8F);
            }
        }
        // Every 9 ticks on a large disc: a small rising spiral of puffs somewhere inside it.
        if (age % 9 == 3 && shown > 2) {
            // The spot stays at least 1 block from the centre. Requiring shown > 2 keeps the range
            // at least 1 wide.
            double ang = random.nextDouble() * (float) (Math.PI * 2), d = 1 + random.nextDouble() * (shown - 1);
            double px = centre.x + Math.cos(ang) * d, pz = centre.z + Math.sin(ang) * d;
            double py = ground(px, pz);
            for (int i = 0; i < VfxSettings.count(6); i++) {
                // Steps of 1.05 rad over 6 puffs make about one full turn, each puff 0.12 higher.
                double b = i * 1.05;
                puff(random, px + Math.cos(b) * 0.3, py + 0.1 + i * 0.12, pz + Math.sin(b) * 0.3,
                        -Math.sin(b) * 0.1, 0.06, Math.cos(b) * 0.1, tint).size(0.55F).alpha(0.7F);
            }
        }
        // Slow, darker grains every other tick.
        if (age % 2 == 0) {
            double ang = random.nextDouble() * (float) (Math.PI * 2), d = Math.sqrt(random.nextDouble()) * shown;
            double px = centre.x + Math.cos(ang) * d, pz = centre.z + Math.sin(ang) * d;
            grains(random, px, ground(px, pz) + 0.05, pz, spread(0.02), 0.05, spread(0.02),
                            scale(tint, 0.85F)).life(0.8F);
        }
        if (local()) {
            VfxPost.grade(0xFFE3B8, 0.22F);
        }
    }

    /** The surface height under a point of the patch, or the centre's height when unknown. */
    private double ground(double wx, double wz) {
        DryGroundEffect patch = patch();
        float s = patch != null ? patch.surfaceAt(wx, wz) : Float.NaN;
        // A NaN from surfaceAt means no height is known there.
        return Float.isNaN(s) ? centre.y : s;
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float r = Mth.lerp(f.partial, lastShown, shown);
        // Fade in over 10 ticks; once closed, fade out over 20.
        float fade = closedAt < 0 ? Math.min(1, t / 10)
                : Math.max(0, 1 - (age - closedAt + f.partial) / 20F);
        if (r < 0.5F || fade <= 0.01F) {
            return;
        }
        // Heat-shimmer distortion quads laid on a grid over the disc, following the terrain.
        BufferBuilder d = f.distortion();
        if (d != null) {
            var glow = VfxSprites.GLOW;
            // This gives one cell per roughly 2.2 blocks of radius, from 1 to 4. For r = 5, cells
            // = 3 and cell ≈ 1.67, so 6×6 quads span -r to r. Quads whose centre lies outside the
            // disc are skipped.
            int cells = Mth.clamp(Mth.ceil(r / 2.2F), 1, 4);
            float cell = r / cells;
            for (int i = -cells; i < cells; i++) {
                for (int j = -cells; j < cells; j++) {
                    double wx = centre.x + (i + 0.5) * cell, wz = centre.z + (j + 0.5) * cell;
                    double dd = Math.sqrt(Mth.square(wx - centre.x) + Mth.square(wz - centre.z));
                    if (dd > r) {
                        continue;
                    }
                    MeshWriter.distortQuad(d, f.rx(wx), f.ry(ground(wx, wz) + 0.45), f.rz(wz), cell * 0.85F,
                            0.55F * fade, 1, true, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                            glow.u0(), glow.v0(), glow.u1(), glow.v1(), t * 0.02F + i * 0.13F, t * 0.035F + j * 0.17F);
                }
            }
        }
    }

    @Override
    public double x() {
        return centre.x;
    }

    @Override
    public double y() {
        return centre.y;
    }

    @Override
    public double z() {
        return centre.z;
    }

    @Override
    public double cullDistance() {
        return 96;
    }
}
