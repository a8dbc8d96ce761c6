/*
 * Spawns the client-side effect bursts for quake strikes. Each public method takes a position,
 * usually a direction, and a seed. It layers glass-crack decals, shock rings, ground waves, glint
 * particles and block debris, and most methods then scale camera shake and post effects by the
 * local viewer's exposure to the point. A RandomSource made from the seed drives the jitter, so
 * the scatter repeats for a given seed. No state is kept between calls; gekishin also releases the
 * caster's FistCrackCinematic along the strike direction before it spawns anything.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.registry.DFParticles;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class QuakeStrikes {

    private QuakeStrikes() {}

    private static final int CRACK = 0xEAF6FF;
    private static final int GLINT = 0xD8F2FF;

    /**
     * Calls VfxWorld.exposure with the fixed arguments 8.0 and 40.0. Every caller treats a result
     * of zero or less as "skip all camera and post effects" and otherwise multiplies its strengths
     * by the result.
     */
    private static float exposure(@Nullable Entity caster, Vec3 at) {
        return VfxWorld.exposure(caster, at, 8.0, 40.0);
    }

    /**
     * Emits VfxSettings.count(n) particles at one point. Every third one (i = 0, 3, 6…) is glass
     * dust and the rest are glints, all tinted GLINT. Each velocity is push plus a jitter of
     * ±speed/2 sideways and 0 to 0.6·speed upward, so speed 0.5 gives up to ±0.25 and 0–0.3.
     */
    private static void glints(RandomSource r, Vec3 at, Vec3 push, int n, float speed) {
        for (int i = 0; i < VfxSettings.count(n); i++) {
            VfxParticles.emit(i % 3 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT, at.x, at.y, at.z,
                push.x + (r.nextFloat() - 0.5f) * speed, push.y + r.nextFloat() * speed * 0.6f,
                push.z + (r.nextFloat() - 0.5f) * speed).tint(GLINT);
        }
    }

    /**
     * target picks the larger variant throughout: crack radius 2.0 vs 1.1, outer ring 4.5 vs 2.6,
     * 30 vs 14 glints, and stronger camera and post values.
     */
    public static void gekishin(ClientLevel level, @Nullable Entity caster, Vec3 hit, Vec3 dir,
                                boolean target, long seed) {
        // A null caster, or one without a fist-crack cinematic, skips the release.
        FistCrackCinematic bubble = caster != null ? FistCrackCinematic.of(caster) : null;
        if (bubble != null) bubble.release(dir);

        RandomSource r = RandomSource.create(seed);
        // The crack faces back along reversed dir, and its shards fly on along dir at 0.55 of its
        // length.
        GlassCrack.at(hit, dir.scale(-1), target ? 2.0f : 1.1f, seed)
            .pattern(target ? 14 : 10, 3).grow(1).hold(target ? 3 : 2)
            .shatter(dir.scale(0.55)).refraction(1.0f).lines(0.022f).tint(CRACK).spawn();

        // Two rings spawn here. The larger one drifts forward along dir and has a rim; the smaller
        // one is shorter-lived and has no rim.
        ShockRing.at(hit, dir).radius(0.3f, target ? 4.5f : 2.6f).life(9)
            .move(dir.scale(0.25)).strength(1.4f).band(0.30f).rim(0.18f, CRACK).spawn();
        ShockRing.at(hit, dir).radius(0.2f, target ? 2.8f : 1.6f).life(6)
            .strength(1.0f).band(0.40f).rim(0.0f, CRACK).spawn();

        VfxParticles.emit(VfxPresets.GLOW, hit.x, hit.y, hit.z, 0, 0, 0)
            .size(target ? 2.6f : 1.6f).tint(CRACK).alpha(0.4f).life(1.2f);
        glints(r, hit, dir.scale(0.3), target ? 30 : 14, 0.5f);

        float ex = exposure(caster, hit);
        if (ex > 0) {
            // When the local player is the caster, soft halves the chromatic, blur and flash
            // strengths. Shake and FOV punch are not softened.
            boolean fp = caster != null && VfxWorld.firstPersonCaster(caster.getId());
            float soft = fp ? 0.5f : 1.0f;
            CameraDirector.shake((target ? 0.5f : 0.3f) * ex, 0.09f, 2.5f, 3.2f);
            CameraDirector.fovPunch((target ? 0.07f : 0.04f) * ex);
            VfxPost.chromatic((target ? 0.4f : 0.2f) * ex * soft);
            VfxPost.radialBlur(hit, (target ? 0.16f : 0.08f) * ex * soft);
            // Hit-stop and flash only fire for a target hit with exposure above 0.5.
            if (target && ex > 0.5f) {
                VfxClock.hitStop(3);
                VfxPost.flash(CRACK, 0.07f * ex * soft);
            }
        }
    }

    /**
     * Takes no direction, so everything is laid flat with an upward normal.
     */
    public static void landing(ClientLevel level, Vec3 at, float radius, long seed) {
        RandomSource r = RandomSource.create(seed);
        // The ground search starts half a block above at. A NaN result, meaning no surface was
        // found, falls back to the raw height, and the crack sits 0.04 above the result.
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        double fy = Double.isNaN(gy) ? at.y : gy;
        Vec3 g = new Vec3(at.x, fy + 0.04, at.z);

        GlassCrack.at(g, new Vec3(0, 1, 0), radius, seed)
            .pattern(11, 3).grow(2).hold(6).shatter(new Vec3(0, 0.16, 0))
            .refraction(0.8f).lines(0.024f).tint(CRACK).spawn();

        // The dust value is read half a block below the found surface and passed into the wave's
        // dust settings.
        int dust = QuakeCinematic.dust(level, at.x, fy - 0.5, at.z);
        GroundWave.at(at.x, fy, at.z, radius * 1.8f, 12).strength(1.3f).ring(CRACK, 0.35f)
            .dust(18, dust, 0.6f, 0.35f, 0.8f, seed).air(fy + 1.0, radius).spawn();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Fx.groundAt works from the unadjusted at and fills pos. Fx.count(14) debris pieces
        // spread over a square of side 2·radius, one block above that position. A null result
        // means no debris.
        BlockState ground = Fx.groundAt(level, at.x, at.y, at.z, pos);
        if (ground != null) {
            for (int i = 0; i < Fx.count(14); i++) {
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                    at.x + (r.nextFloat() - 0.5f) * radius * 2, pos.getY() + 1.05,
                    at.z + (r.nextFloat() - 0.5f) * radius * 2,
                    (r.nextFloat() - 0.5f) * 0.4, 0.3 + r.nextFloat() * 0.4, (r.nextFloat() - 0.5f) * 0.4);
            }
        }
        glints(r, g.add(0, 0.3, 0), new Vec3(0, 0.1, 0), 16, 0.5f);

        // Exposure is taken without a caster, so there is no first-person softening here.
        float ex = exposure(null, at);
        if (ex > 0) CameraDirector.shake(0.35f * ex, 0.10f, 2.0f, 3.0f);
    }

    /**
     * The crack pane sits 2.8 ahead of at along dir for a first-person caster and 1.2 otherwise.
     * It is also smaller in first person, 1.1 vs 1.8.
     */
    public static void kaisho(ClientLevel level, @Nullable Entity caster, Vec3 at, Vec3 dir,
                              boolean water, long seed) {
        boolean fp = caster != null && VfxWorld.firstPersonCaster(caster.getId());
        Vec3 pane = at.add(dir.scale(fp ? 2.8 : 1.2));
        RandomSource r = RandomSource.create(seed);

        GlassCrack.at(pane, dir.scale(-1), fp ? 1.1f : 1.8f, seed)
            .pattern(13, 3).grow(2).hold(3).shatter(dir.scale(0.6))
            .refraction(0.9f).lines(0.022f).tint(CRACK).spawn();

        // Three nested rings grow in radius, life and forward drift with each step k while they
        // weaken. k=0 runs 0.4→3.0 with life 9 at strength 1.2; k=2 runs 1.0→7.4 with life 15 at
        // strength 0.9.
        for (int k = 0; k < 3; k++) {
            ShockRing.at(at.add(dir.scale(0.6)), dir).radius(0.4f + 0.3f * k, 3.0f + 2.2f * k)
                .life(9 + 3 * k).move(dir.scale(0.7 + 0.25 * k)).strength(1.2f - 0.15f * k)
                .band(0.30f).rim(0.15f, CRACK).spawn();
        }
        VfxParticles.emit(VfxPresets.GLOW, pane.x, pane.y, pane.z, 0, 0, 0)
            .size(2.6f).tint(CRACK).alpha(0.35f).life(1.2f);
        glints(r, pane, dir.scale(0.35), 24, 0.5f);

        // Exposure is measured at at, while the radial blur centres on pane.
        float ex = exposure(caster, at);
        if (ex > 0) {
            float soft = fp ? 0.5f : 1.0f;
            CameraDirector.shake(0.45f * ex, 0.08f, 2.5f, 3.0f);
            CameraDirector.fovPunch(0.06f * ex);
            VfxPost.chromatic(0.3f * ex * soft);
            VfxPost.radialBlur(pane, 0.12f * ex * soft);
        }
    }

    /**
     * Spawns only a ground wave and a ring rising 0.3 above the found surface, with no camera or
     * post effects.
     */
    public static void leap(ClientLevel level, @Nullable Entity caster, Vec3 at, long seed) {
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        double fy = Double.isNaN(gy) ? at.y : gy;
        int dust = QuakeCinematic.dust(level, at.x, fy - 0.5, at.z);
        GroundWave.at(at.x, fy, at.z, 3.0f, 9).strength(1.0f)
            .dust(12, dust, 0.5f, 0.3f, 0.7f, seed).spawn();
        ShockRing.at(new Vec3(at.x, fy + 0.3, at.z), new Vec3(0, 1, 0)).radius(0.4f, 2.6f).life(8)
            .move(new Vec3(0, 0.12, 0)).strength(0.9f).band(0.35f).rim(0.12f, CRACK).spawn();
    }

    public static void deflect(ClientLevel level, Vec3 at, Vec3 velocity, long seed) {
        // A near-zero velocity (squared length at most 1e-6) cannot be normalised, so the rings
        // then face +Z.
        Vec3 dir = velocity.lengthSqr() > 1.0e-6 ? velocity.normalize() : new Vec3(0, 0, 1);
        ShockRing.at(at, dir).radius(0.15f, 1.8f).life(8).strength(1.5f).band(0.5f)
            .rim(0.0f, CRACK).spawn();
        // Only this inner ring twists.
        ShockRing.at(at, dir).radius(0.1f, 1.0f).life(6).strength(1.2f).band(0.6f).twist(1.2f)
            .rim(0.0f, CRACK).spawn();
    }

    /**
     * Same two-ring shape as deflect, but dir is used as given, the outer ring drifts along it and
     * the inner ring twists the other way.
     */
    public static void auraHit(ClientLevel level, Vec3 at, Vec3 dir, long seed) {
        ShockRing.at(at, dir).radius(0.2f, 2.2f).life(8).move(dir.scale(0.18))
            .strength(1.5f).band(0.45f).rim(0.0f, CRACK).spawn();
        ShockRing.at(at, dir).radius(0.1f, 1.2f).life(6).strength(1.1f).band(0.6f).twist(-1.0f)
            .rim(0.0f, CRACK).spawn();
    }

    /**
     * A light cast burst: one forward ring, ten glints, and a small shake and FOV punch scaled by
     * exposure.
     */
    public static void slashCast(ClientLevel level, @Nullable Entity caster, Vec3 at, Vec3 dir, long seed) {
        ShockRing.at(at, dir).radius(0.4f, 2.4f).life(7).move(dir.scale(0.3))
            .strength(1.0f).band(0.35f).rim(0.12f, CRACK).spawn();
        glints(RandomSource.create(seed), at, dir.scale(0.3), 10, 0.3f);
        float ex = exposure(caster, at);
        if (ex > 0) {
            CameraDirector.shake(0.15f * ex, 0.12f, 1.0f, 3.0f);
            CameraDirector.fovPunch(0.03f * ex);
        }
    }

    public static void slashImpact(ClientLevel level, Vec3 at, Vec3 dir, float width, long seed) {
        // The crack radius is 0.55 of the slash width but at least 0.9, so width 4 gives 2.2 and
        // width 1 gives 0.9. The ring spans twice that radius.
        float r = Math.max(0.9f, width * 0.55f);
        // The crack is pulled 0.05 back against dir, and its shards fly back along reversed dir.
        GlassCrack.at(at.subtract(dir.scale(0.05)), dir.scale(-1), r, seed)
            .pattern(12, 3).grow(1).hold(4).shatter(dir.scale(-0.2))
            .refraction(0.9f).lines(0.024f).tint(CRACK).spawn();
        ShockRing.at(at, dir).radius(0.3f, r * 2.0f).life(8).strength(1.1f).band(0.30f)
            .rim(0.15f, CRACK).spawn();

        RandomSource rs = RandomSource.create(seed);
        glints(rs, at, dir.scale(-0.2), 18, 0.5f);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The block 0.2 past the impact along dir is taken as the wall, and air means no debris.
        // Debris moves back against dir in x and z only.
        BlockState wall = level.getBlockState(BlockPos.containing(at.add(dir.scale(0.2))));
        if (!wall.isAir()) {
            for (int i = 0; i < Fx.count(10); i++) {
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), wall),
                    at.x, at.y, at.z,
                    -dir.x * 0.2 + (rs.nextFloat() - 0.5f) * 0.3, 0.1 + rs.nextFloat() * 0.2,
                    -dir.z * 0.2 + (rs.nextFloat() - 0.5f) * 0.3);
            }
        }

        float ex = exposure(null, at);
        if (ex > 0) CameraDirector.shake(0.2f * ex, 0.12f, 1.2f, 3.0f);
    }
}
