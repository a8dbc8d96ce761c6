/*
 * Plays a client-side dragon dash in phases keyed on `age`. During the dash (`age <= dash + 1`)
 * each tick copies the caster position into `cx/cy/cz`, keeps the previous one in `pcx/pcy/pcz`,
 * samples a head circling that position into two ribbons, and strikes living entities near the
 * movement segment. For the next `COIL` ticks the head spirals upward around the now frozen caster
 * position; a one-time arc burst opens this phase and a final impact closes it. Storm bolts hit
 * the `start`–`end` route for 13 ticks after the dash. `render` draws the ribbons at the last head
 * sample `hx/hy/hz` and fades them out, and `removed` releases them.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon dash: a thunderclap at the caster, then a bolt-dragon ribbon spirals around the caster as they dash,
 * coils upward once the dash ends and bursts at its last head position. Living entities passed during the
 * dash get an impact and an arc coil once each, and bolts keep striking along the route for a short while.
 */
public class DragonDashCinematic extends HybridCinematic {
    /**
     * Length in ticks of the upward spiral after the dash; it also sets when the final burst
     * fires, when `render` starts fading and when `finish` is called.
     */
    private static final int COIL = 9;
    /**
     * Head samples pushed per tick; more samples give smoother ribbons but cost more points and
     * particles per tick.
     */
    private static final int SUB = 3;

    /**
     * Dash length in ticks, taken as `params.extra() - 8` and clamped to at least 1, so extra 20
     * gives 12 and extra 5 gives 1.
     */
    private final int dash;
    /**
     * `end` comes from `params.dir()` but is used as the route's end point: it is subtracted from
     * `start` and interpolated against it.
     */
    private final Vec3 start;
    private final Vec3 end;
    /**
     * Unit dash direction. It offsets the head forward, aims the speed lines and horns, and pushes
     * the thunderclap bolts backward.
     */
    private final float dx;
    private final float dy;
    private final float dz;
    /**
     * Two unit vectors perpendicular to the dash direction and to each other. The head circle, the
     * speed-line ring and the horn spread are all built from them.
     */
    private final float p1x, p1y, p1z;
    private final float p2x, p2y, p2z;

    /**
     * Both ribbons may be null when `Ribbon.create` returns null, and every use checks for this.
     * They share a size argument but get different looks and textures.
     */
    @Nullable private final Ribbon body;
    @Nullable private final Ribbon core;

    /** Entities already struck during the lunge, so each is hit only once. */
    private final IntSet struck = new IntOpenHashSet();

    /** Caster position (current and previous tick), tracked during the dash. */
    private double cx;
    private double cy;
    private double cz;
    private double pcx;
    private double pcy;
    private double pcz;

    /** Latest sampled dragon head position. */
    private double hx;
    private double hy;
    private double hz;

    private boolean coiled;

    public DragonDashCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.dash = Math.max(1, params.extra() - 8);
        this.start = params.pos();
        this.end = params.dir();

        Vec3 d = end.subtract(start);
        // When `start` and `end` coincide, the direction falls back to +Z so that `normalize` and
        // the cross products stay defined.
        if (d.lengthSqr() < 1.0E-4) {
            d = new Vec3(0, 0, 1);
        }
        d = d.normalize();
        this.dx = (float) d.x;
        this.dy = (float) d.y;
        this.dz = (float) d.z;
        // Crossing a near-vertical direction with world up would degenerate, so it is crossed
        // with X instead; p1 and p2 span the circle the head traces across the dash direction.
        Vec3 first = Math.abs(d.y) > 0.95 ? d.cross(new Vec3(1, 0, 0)).normalize() : d.cross(new Vec3(0, 1, 0)).normalize();
        // Because `first` is perpendicular to `d`, `first × d` gives a third axis. Together `d`,
        // `first` and `second` form an orthonormal frame.
        Vec3 second = first.cross(d).normalize();
        this.p1x = (float) first.x;
        this.p1y = (float) first.y;
        this.p1z = (float) first.z;
        this.p2x = (float) second.x;
        this.p2y = (float) second.y;
        this.p2z = (float) second.z;

        this.body = Ribbon.create(36);
        if (body != null) {
            body.look(0.90F, 12F, 1.35F, 0.55F, 2.2F, 1).texture(MeshTex.CRACKLE, 0.30F);
        }
        this.core = Ribbon.create(36);
        if (core != null) {
            core.look(0.22F, 10F, 1.70F, 0.90F, 3.6F, 1).texture(MeshTex.FLAME_RIBBON, 0.35F);
        }

        // Previous and current positions start equal, so the first lunge segment has zero length
        // and no bridging bolt is drawn.
        this.cx = this.pcx = start.x;
        this.cy = this.pcy = start.y + height * 0.55;
        this.cz = this.pcz = start.z;

        // Opening thunderclap around the caster.
        thunderclap(level);
    }

    /**
     * Called once from the constructor. It plays an impact, a ground wave, three bolts and camera
     * and post effects at the caster's start point.
     */
    private void thunderclap(ClientLevel level) {
        Vec3 at = start.add(0, height * 0.55, 0);
        Entity caster = caster(level);
        Impact.at(level, at, seed ^ 0xD1L)
                .caster(caster)
                .thunder()
                .flash(0.65F)
                .glow(0xB66CFF)
                .sparks(22, 0.5F)
                .embers(14)
                .play();
        // A NaN result means no ground was found. The wave then sits at `start.y` and skips the
        // ring and dust.
        double gy = VfxWorld.ground(level, start.x, start.y + 0.5, start.z, 4);

        GroundWave w = GroundWave.at(start.x, Double.isNaN(gy) ? start.y : gy, start.z, 2.8F, 10)
                .strength(1.1F)
                .air(at.y, 2.2F);
        // The ring and the ground-coloured dust are added only when ground exists and the start
        // point is less than 2.5 blocks above it.
        if (!Double.isNaN(gy) && start.y - gy < 2.5) {
            w.ring(0xB66CFF, 0.45F)
                    .dust(12, shade(VfxWorld.groundColour(level, start.x, gy - 0.5, start.z)), 0.6F, 0.32F, 0.55F, seed ^ 0xD2L);
        }
        w.spawn();

        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Each bolt ends on a 1.6-block ring around the chest, shifted one block against the
            // horizontal dash direction, with random height jitter.
            Vec3 to = at.add(Math.cos(a) * 1.6 - dx, spread(1.0), Math.sin(a) * 1.6 - dz);
            BoltStrike.between(at, to, seed + i * 71L).width(0.08F).life(4).forks(2).rough(0.25F).endGlow(0.6F).spawn();
        }
        // All camera and post effects are scaled by `exposure()`, and nothing is applied when it
        // is zero.
        float ex = exposure();
        if (ex > 0) {
            // Soften the post effects when the caster is watching in first person.
            float soft = firstPersonCaster() ? 0.5F : 1F;
            CameraDirector.snapDolly();
            CameraDirector.fovPunch(0.11F * ex);
            CameraDirector.shake(0.22F * ex, 0.12F, 1.4F, 3.0F);
            VfxPost.radialBlur(end.add(0, 1, 0), 0.20F * ex * soft);
            VfxPost.chromatic(0.25F * ex * soft);
            VfxPost.flash(0xB66CFF, 0.10F * ex * soft);
        }
    }

    /**
     * Head position for a fractional tick {@code t}. During the dash the head circles around the caster's
     * interpolated position, slightly ahead in the dash direction; afterwards it spirals upward above the
     * caster over the coil ticks.
     */
    private void headAt(float t, float partial, double[] out) {
        // This threshold matches the one in `tick`, so the head circles the caster for exactly as
        // long as the caster position is still being tracked.
        if (t <= dash + 1) {
            double ax = Mth.lerp(partial, pcx, cx);
            double ay = Mth.lerp(partial, pcy, cy);
            double az = Mth.lerp(partial, pcz, cz);
            float ang = t * 1.7F;
            // The circle radius scales with height and equals 1.0 at height 1.8, so a 0.9-tall
            // caster gets 0.5.
            float r = 1.0F * height / 1.8F;
            float co = Mth.cos(ang) * r;
            float si = Mth.sin(ang) * r;
            out[0] = ax + dx * 0.9 + p1x * co + p2x * si;
            out[1] = ay + dy * 0.9 + p1y * co + p2y * si;
            out[2] = az + dz * 0.9 + p1z * co + p2z * si;
        } else {
            // `k` ramps from 0 to 1 over the coil. With `dash = 12`, `t = 17.5` gives k = (17.5 −
            // 13) / 9 = 0.5; at height 1.8 this puts the head at radius 1.4 and at `cy + 1.4`. The
            // centre is the unlerped `cx`, which no longer changes after the dash.
            float k = Math.min(1.0F, (t - dash - 1.0F) / COIL);
            float ang = t * 1.25F;
            float r = (0.9F + k * 1.0F) * height / 1.8F;
            out[0] = cx + Mth.cos(ang) * r;
            out[1] = cy - 0.2 + k * 3.2 * height / 1.8;
            out[2] = cz + Mth.sin(ang) * r;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);
        // The previous position is saved before updating. After the dash `cx` stops changing, so
        // previous and current stay equal.
        pcx = cx;
        pcy = cy;
        pcz = cz;
        if (caster != null && age <= dash + 1) {
            cx = caster.getX();
            cy = caster.getY() + height * 0.55;
            cz = caster.getZ();
        }

        // Clock time stamps each ribbon point, offset back by one tick so that the final substep
        // lands on `t`.
        float t = VfxClock.time();
        // Sample the head path at SUB substeps per tick so the ribbons stay smooth.
        double[] h = new double[3];
        // Head sampling, ribbon growth and head particles run only through the dash and coil
        // ticks.
        boolean alive = age <= dash + 1 + COIL;
        if (alive) {
            // Substep `s` evaluates the head at `age - 1 + s`, using `s` as the interpolation
            // factor between the previous and current caster position. The last substep (s = 1)
            // therefore lies on the current position, and `h` keeps that sample for `hx/hy/hz`.
            for (int k = 1; k <= SUB; k++) {
                float s = k / (float) SUB;
                headAt(age - 1 + s, s, h);
                if (body != null) body.push(h[0], h[1], h[2], t - 1F + s);
                if (core != null) core.push(h[0], h[1], h[2], t - 1F + s);
                // Trail cloud riding the body.
                VfxParticles.emit(VfxPresets.THUNDER_PUFF, h[0], h[1], h[2],
                        spread(0.03), spread(0.03), spread(0.03)).size(1.5F).life(1.3F);
                if (random.nextFloat() < 0.5F) {
                    VfxParticles.emit(VfxPresets.THUNDER_SHARD, h[0], h[1], h[2],
                            spread(0.25), spread(0.25), spread(0.25));
                }
            }
            hx = h[0];
            hy = h[1];
            hz = h[2];
            head(level, t);
        }

        // After the dash, the `coiled` flag makes the coil burst and sparks fire on a single tick
        // only.
        if (age <= dash + 1) {
            tickLunge(level, caster);
        } else if (!coiled) {
            coiled = true;
            // Coil: an arc burst around the caster once the dash ends.
            ArcBurst.at(new Vec3(cx, cy - height * 0.2, cz), seed ^ 0xD3L)
                    .follow(caster, 0.45F)
                    .arcs(3).radius(0.9F, 1.8F).life(14).spin(0.9F).arc((float) (Math.PI * 1.4))
                    .look(MeshTex.CRACKLE, 1, 0.30F, 1.35F, 2.6F).tilt(0.1F, 0.5F)
                    .spawn();
            for (int i = 0; i < VfxSettings.count(16.0F); i++) {
                VfxParticles.emit(VfxPresets.THUNDER_SPARK, cx, cy, cz,
                        spread(0.4) + dx * 0.2, random.nextDouble() * 0.3, spread(0.4) + dz * 0.2);
            }
        }

        // The equality holds on exactly one tick, the last sampled one, so the burst lands where
        // the head ended.
        if (age == dash + 1 + COIL) {
            // Final burst at the head's last position.
            Vec3 top = new Vec3(hx, hy, hz);
            Impact.at(level, top, seed ^ 0xD4L)
                    .thunder()
                    .flash(1.2F)
                    .glow(0xB66CFF)
                    .sparks(26, 0.55F)
                    .embers(18)
                    .play();
            for (int i = 0; i < 3; i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                BoltStrike.between(top, top.add(Math.cos(a) * 2.0, -0.5 - random.nextDouble() * 1.5, Math.sin(a) * 2.0), seed + i * 83L)
                        .width(0.09F).life(4).forks(2).endGlow(0.6F).spawn();
            }
        }

        // Storm bolts strike the route, thinning out over time.
        int after = age - dash - 1;
        // Only the 13 ticks with `after` between 1 and 13 can spawn a bolt, and the chance falls
        // linearly: `after = 7` gives 0.8 × 0.5 = 0.4.
        if (after > 0 && after < 14 && random.nextFloat() < 0.8F * (1.0F - after / 14.0F)) {
            double u0 = random.nextDouble();
            // The bolt's far end is 0.12 to 0.27 of the route beyond the near end, capped at the
            // route's end.
            double u1 = Math.min(1.0, u0 + 0.12 + random.nextDouble() * 0.15);
            Vec3 a = start.lerp(end, u0).add(spread(0.5), height * 0.5 + spread(0.5), spread(0.5));
            Vec3 b = start.lerp(end, u1).add(spread(0.5), height * 0.5 + spread(0.5), spread(0.5));
            BoltStrike.between(a, b, seed + age * 59L).width(0.06F).life(3).forks(1).rough(0.25F).endGlow(0.3F).spawn();
        }
        // Finishes 16 ticks after the final burst. That leaves room for the four-tick ribbon fade,
        // which ends earlier.
        if (age > dash + 1 + COIL + 16) {
            finish();
        }
    }

    /**
     * Called once per sampled tick with the head position already stored in `hx/hy/hz`.
     */
    private void head(ClientLevel level, float t) {
        Vec3 h = new Vec3(hx, hy, hz);
        // Dragon head: a flare with a soft glow around it.
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, h.x, h.y, h.z, 0, 0, 0)
                .size(0.8F).rotation(random.nextFloat() * 6.2831855F).life(0.5F);
        VfxParticles.emit(VfxPresets.GLOW, h.x, h.y, h.z, 0, 0, 0)
                .size(3.2F).tint(0xB66CFF).alpha(0.75F);

        // Two short bolts form the horns, pointing back from the head.
        double bx = -dx;
        double by = -dy;
        double bz = -dz;
        // `side` takes the values −1 and +1, mirroring the two horns across `p1`. Both horns lean
        // along `p2` and are raised by 0.25.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 horn = h.add(
                    bx * 0.6 + p1x * side * 0.35 + p2x * 0.55,
                    by * 0.6 + p1y * side * 0.35 + p2y * 0.55 + 0.25,
                    bz * 0.6 + p1z * side * 0.35 + p2z * 0.55);
            BoltStrike.between(h, horn, seed + age * 7L + side)
                    .width(0.05F).life(1).forks(1).rough(0.2F).endGlow(0.0F).spawn();
        }
        for (int i = 0; i < VfxSettings.count(4.0F); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, h.x, h.y, h.z,
                    bx * 0.3 + spread(0.15), by * 0.3 + spread(0.15), bz * 0.3 + spread(0.15));
        }
        VfxParticles.emit(VfxPresets.THUNDER_PUFF, h.x, h.y, h.z, bx * 0.08, by * 0.08, bz * 0.08).size(0.9F);
    }

    /**
     * Runs on each dash tick, using the segment from the previous to the current caster position.
     */
    private void tickLunge(ClientLevel level, @Nullable Entity caster) {
        Vec3 lastBody = new Vec3(pcx, pcy, pcz);
        Vec3 curBody = new Vec3(cx, cy, cz);

        // Bolt bridging the caster's previous and current position.
        if (age > 1 && lastBody.distanceToSqr(curBody) > 0.25) {
            // Reached only after the first tick, and only when the caster moved more than 0.5
            // blocks (0.25 squared) this tick.
            BoltStrike.between(lastBody.add(spread(0.3), spread(0.3), spread(0.3)),
                            curBody.add(spread(0.3), spread(0.3), spread(0.3)), seed + age * 97L)
                    .width(0.13F).life(5).forks(2).rough(0.16F).endGlow(0.0F).spawn();
        }

        // Motes scattered along the caster's path this tick.
        for (int i = 0; i < VfxSettings.count(6.0F); i++) {
            double u = random.nextDouble();
            VfxParticles.emit(VfxPresets.THUNDER_MOTE,
                    Mth.lerp(u, lastBody.x, curBody.x) + spread(0.5),
                    Mth.lerp(u, lastBody.y, curBody.y) + spread(0.6),
                    Mth.lerp(u, lastBody.z, curBody.z) + spread(0.5),
                    spread(0.04), spread(0.04), spread(0.04));
        }

        // The speed lines spawn on a 1.7-block ring three blocks ahead along the dash direction
        // and move back along it at speed 1.6.
        if (local()) {
            // Speed lines streaming past the caster.
            for (int i = 0; i < VfxSettings.count(6.0F); i++) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                double px = cx + dx * 3.0F + (p1x * Math.cos(ang) + p2x * Math.sin(ang)) * 1.7;
                double py = cy + dy * 3.0F + (p1y * Math.cos(ang) + p2y * Math.sin(ang)) * 1.7;
                double pz = cz + dz * 3.0F + (p1z * Math.cos(ang) + p2z * Math.sin(ang)) * 1.7;
                VfxParticles.emit(VfxPresets.SPEED_LINE, px, py, pz, -dx * 1.6, -dy * 1.6, -dz * 1.6)
                        .tint(0xD8C8FF).alpha(0.35F);
            }
            float ex = exposure();
            // Tint the screen during the lunge.
            if (ex > 0) {
                VfxPost.grade(0x9C8CD0, 0.18F * ex);
            }
        }

        if (caster == null) return;
        // Strike reach grows with height but never drops below 1.4; a 3.6-tall caster gets 2.8.
        double r = 1.4 * Math.max(1.0F, height / 1.8F);
        // The box around the segment is padded more than `r` as a broad query. The exact check
        // against the segment follows below.
        for (Entity e : level.getEntities(caster, new AABB(lastBody.x, lastBody.y, lastBody.z,
                curBody.x, curBody.y, curBody.z).inflate(r + 1.5, r + 1.0, r + 1.5))) {
            if (!(e instanceof LivingEntity) || struck.contains(e.getId())) continue;
            // Only targets within reach of this tick's movement segment are struck.
            Vec3 at = e.getBoundingBox().getCenter();
            double seg = segmentDistanceSqr(at, lastBody, curBody);
            if (seg > r * r) continue;
            // The id is recorded before the effects play, so a target found again on a later tick
            // is skipped.
            struck.add(e.getId());
            Impact.at(level, at, seed ^ e.getId())
                    .caster(caster)
                    .thunder()
                    .flash(0.9F)
                    .glow(0xB66CFF)
                    .sparks(26, 0.55F)
                    .embers(14)
                    .trauma(0.36F, 0.11F, 2.2F)
                    .hitStop(2)
                    .lens(0.30F)
                    .play();
            // A second, smaller orange impact layered on the same point uses a different seed.
            Impact.at(level, at, seed ^ e.getId() ^ 0x5AL).flash(0.4F).glow(0xFF7A1A).sparks(10, 0.45F).play();
            // A thunder coil around the struck target.
            ArcBurst.at(at, seed ^ e.getId() ^ 0x77L)
                    .follow(e, 0.5F)
                    .arcs(3).radius(0.9F, 1.7F).life(12).spin(1.0F).arc((float) (Math.PI * 1.5))
                    .look(MeshTex.CRACKLE, 1, 0.22F, 1.35F, 2.6F).tilt(0.6F, 1.4F)
                    .spawn();
        }
    }

    /**
     * Squared distance from `p` to the segment `a`–`b`. The projection factor is clamped to [0,
     * 1], and a near-zero-length segment measures from `a`. Example: a=(0,0,0), b=(2,0,0),
     * p=(3,1,0) gives u = 6/4 clamped to 1, so the result is 2.
     */
    private static double segmentDistanceSqr(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l2 = ab.lengthSqr();
        double u = l2 < 1.0E-6 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / l2, 0.0, 1.0);
        return p.distanceToSqr(a.add(ab.scale(u)));
    }

    @Override
    public void render(VfxFrame f) {
        // Fully visible through the dash and coil, then fades out over four ticks.
        float t = age + f.partial;
        // Example with `dash = 12`: for `t` up to 22 the fade is 1; at `t = 24` it is 1 − (24 − 13
        // − 9) / 4 = 0.5, and at 26 it reaches 0.
        float fade = t <= dash + 1 + COIL ? 1F : Math.max(0F, 1F - (t - dash - 1.0F - COIL) / 4.0F);
        if (fade <= 0.01F) return;
        // Both ribbons receive the last head sample, which no longer moves after the coil,
        // together with the shared fade.
        if (body != null) body.render(f, hx, hy, hz, fade);
        if (core != null) core.render(f, hx, hy, hz, fade);
    }

    @Override
    public void removed() {
        // Releasing here pairs each `Ribbon.create` from the constructor with one release when the
        // effect is removed.
        if (body != null) body.release();
        if (core != null) core.release();
    }

    @Override
    public double x() {
        // Reports the tracked caster position, which stays at its last dash value afterwards.
        return cx;
    }

    @Override
    public double y() {
        return cy;
    }

    @Override
    public double z() {
        return cz;
    }
}
