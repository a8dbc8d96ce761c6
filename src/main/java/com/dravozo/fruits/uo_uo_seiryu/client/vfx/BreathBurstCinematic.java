/*
 * Runs a two-phase dragon-breath effect whose phase is set by the released field, which is -1
 * while charging and the release age afterwards. Each tick re-reads the caster's mouth point.
 * While charging, it spawns gathering particles and post effects, then times out if release never
 * comes. The external caller first calls release to lock the direction and length, then may call
 * impact to supply a hit point. That point triggers one explode once TRAVEL ticks have passed.
 * render picks the charge or burst drawing from the same released field, and x/y/z report the
 * mouth or the beam midpoint.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon breath: a charge gathers at the caster's mouth, then a cone-shaped burst of fire shoots along the
 * locked direction, with an impact burst (or a vapor cloud over fluid) where it hits.
 */
public class BreathBurstCinematic extends HybridCinematic {
    /** Warm color grade laid over the local player's screen while the breath charges. */
    private static final int WARM_GRADE = 0xFFE2BC;

    /**
     * Ticks from release until the beam reaches full length in renderBurst and until a supplied
     * impact may explode.
     */
    private static final int TRAVEL = 2;

    /**
     * At least 1, so the divisions by chargeTicks in tickCharge and renderCharge never divide by
     * zero.
     */
    private final int chargeTicks;
    /**
     * When positive, replaces the height/1.8 scale used to size the charge.
     */
    private final float forced;
    /**
     * Charge progress from 0 to 1, raised to at least 0.35 on release so later puff and flare
     * sizes have a floor.
     */
    private float charge;
    /**
     * Age at release, or -1 while charging; charging, fired, tick, render and x/y/z all branch on
     * its sign.
     */
    private int released = -1;
    private Vec3 from = Vec3.ZERO;
    /**
     * Only dz gets 1; dx and dy start at 0, so the default direction is +z until release
     * overwrites all three.
     */
    private float dx, dy, dz = 1f;
    private float length = 6f, width = 1f;
    @Nullable private Vec3 impactAt;
    private float impactSize;
    /**
     * Latches so explode runs at most once even though tick keeps seeing a non-null impactAt.
     */
    private boolean impactDone;
    /**
     * Mouth position refreshed by mouthPoint on construction and every tick, used as the charge
     * centre.
     */
    private double mx, my, mz;

    public BreathBurstCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Clamped so that extra values of 0 or below still give a one-tick charge.
        this.chargeTicks = Math.max(1, params.extra());
        this.forced = params.power();
        Entity e = caster(level);
        // Sets the mouth point right away so a render before the first tick does not draw at the
        // origin.
        if (e != null) mouthPoint(e, 1f);
    }

    /** The still-charging breath for {@code caster}. */
    @Nullable
    public static BreathBurstCinematic charging(Entity caster) {
        // Matches only effects that follow this caster and have not been released yet.
        return VfxDirector.<BreathBurstCinematic>find(BreathBurstCinematic.class,
                c -> c.follows(caster) && c.released < 0);
    }

    /** The released breath for {@code caster} that has no impact point yet. */
    @Nullable
    public static BreathBurstCinematic fired(Entity caster) {
        // Matches released effects still waiting for impact, so a second impact call cannot find
        // one already given a point.
        return VfxDirector.<BreathBurstCinematic>find(BreathBurstCinematic.class,
                c -> c.follows(caster) && c.released >= 0
                        && c.impactAt == null);
    }

    private void mouthPoint(Entity e, float partial) {
        Vec3 m = BreathEffect.mouth(e, partial);
        // For a first-person caster, pushes the point 1.4 blocks along the view vector.
        if (firstPersonCaster()) m = m.add(e.getViewVector(partial).scale(1.4));
        this.mx = m.x;
        this.my = m.y;
        this.mz = m.z;
    }

    /** The breath is out: lock direction + length. */
    public void release(ClientLevel level, Vec3 mouth, Vec3 dir, float dist) {
        this.released = age;
        this.charge = Math.max(charge, 0.35f);
        // A near-zero direction falls back to +z, avoiding normalizing a zero vector.
        Vec3 d = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        this.dx = (float) d.x;
        this.dy = (float) d.y;
        this.dz = (float) d.z;
        // Minimum length 1.5, and width grows 0.09 per block, e.g. dist 10 gives length 10 and
        // width 1.4, and dist 1 gives length 1.5 and width 0.635.
        this.length = Math.max(1.5f, dist);
        this.width = 0.5f + length * 0.09f;
        // A first-person caster's burst starts 1.2 blocks ahead along the locked direction.
        this.from = firstPersonCaster() ? mouth.add(d.scale(1.2)) : mouth;
        VfxParticles.emit(VfxPresets.FLARE, from.x, from.y, from.z, 0, 0, 0)
                .size(0.6f + 0.35f * charge).rotation(random.nextFloat() * 6.2831855f);
        VfxParticles.emit(VfxPresets.GLOW, from.x, from.y, from.z, 0, 0, 0)
                .size(2.6f).tint(0xE8321E).alpha(0.55f).life(1.5f);
        puffs(level, 30);
        float ex = exposure();
        // Camera effects run only with positive exposure, and a first-person caster gets
        // half-strength blur and chromatic aberration.
        if (ex > 0f) {
            float soft = firstPersonCaster() ? 0.5f : 1f;
            CameraDirector.shake(0.28f * ex, 0.10f, 1.6f, 3f);
            CameraDirector.fovPunch(0.05f * ex);
            // Blur is centred on the beam midpoint.
            VfxPost.radialBlur(from.add(d.scale(length * 0.5)), 0.12f * ex * soft);
            VfxPost.chromatic(0.15f * ex * soft);
        }
    }

    /** Ends the effect right away. */
    public void handOver() {
        finish();
    }

    /** Sets where the beam hits and how big the impact is. */
    public void impact(Vec3 at, float size) {
        this.impactAt = at;
        this.impactSize = size;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        if (e != null) mouthPoint(e, 1f);
        if (released < 0) {
            tickCharge(level);
            // A breath never released is finished 60 ticks after the charge would have completed.
            if (age > chargeTicks + 60) finish(); // held too long and never fired
            return;
        }
        // s counts ticks since release; the puff count falls 14, 11, 8, 5, 2 for s = 0 to 4.
        int s = age - released;
        if (s <= 4) puffs(level, 14 - s * 3);
        // An impact given after TRAVEL still explodes on the next tick, because only impactDone
        // blocks a repeat.
        if (impactAt != null && !impactDone && s >= TRAVEL) {
            impactDone = true;
            explode(level, e);
        }
        // Lifetime after release is 40 ticks, though renderBurst already draws nothing after s =
        // 11.
        if (s > 40) finish();
    }

    private void tickCharge(ClientLevel level) {
        // Linear ramp, e.g. chargeTicks 20 at age 10 gives 0.5.
        charge = Math.min(1f, age / (float) chargeTicks);
        float p = charge;
        // Scale to the caster's height unless the params force a size.
        float sc = forced > 0 ? forced : height / 1.8f;
        // Spawn radius grows with charge, e.g. p = 1 and scale 1 gives 1.3 blocks.
        float reach = (0.7f + 0.6f * p) * sc;
        // Gather: tongues converge onto the mouth, then a bright core forms.
        for (int i = 0; i < VfxSettings.count(2f + 4f * p); i++) {
            double ox = spread(reach), oy = spread(reach), oz = spread(reach);
            // Velocity is the negated offset times 0.2, so each tongue drifts toward the mouth.
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, mx + ox, my + oy, mz + oz,
                    -ox * 0.2, -oy * 0.2, -oz * 0.2).size((0.45f + 0.3f * p) * sc).life(0.6f);
        }
        for (int i = 0; i < VfxSettings.count(1f + 2f * p); i++) {
            // Embers start on a horizontal ring of radius 0.6 to 1.1.
            double a = random.nextDouble() * Mth.TWO_PI, r = 0.6 + random.nextDouble() * 0.5;
            double ox = Math.cos(a) * r, oz = Math.sin(a) * r, oy = spread(0.4);
            // Inward velocity plus a perpendicular x/z term makes embers swirl as they converge.
            VfxParticles.emit(VfxPresets.EMBER, mx + ox, my + oy, mz + oz,
                    -ox * 0.12 - oz * 0.1, -oy * 0.12, -oz * 0.12 + ox * 0.1).life(0.5f);
        }
        VfxParticles.emit(VfxPresets.GLOW, mx, my, mz, 0, 0, 0)
                .size((0.9f + 2.2f * p) * sc).tint(0xFF7A1A).alpha(0.5f + 0.4f * p);
        // Arcs appear only past half charge, with a chance of 0.35·p per tick, e.g. 35% at full
        // charge.
        if (p > 0.5f && random.nextFloat() < 0.35f * p) {
            double a = random.nextDouble() * Mth.TWO_PI;
            Vec3 m = new Vec3(mx, my, mz);
            // An arc skitters along the gathered charge.
            BoltStrike.between(m.add(spread(0.15), spread(0.15), spread(0.15)),
                    m.add(Math.cos(a) * 0.7, spread(0.5), Math.sin(a) * 0.7),
                    seed + age * 29L).width(0.045f).life(2).forks(1).rough(0.35f).endGlow(0.3f).spawn();
        }
        float ex = exposure();
        if (local() && ex > 0f) {
            VfxPost.grade(WARM_GRADE, 0.25f * p * ex);
            // At full charge the local player gets a small shake every fourth tick.
            if (p >= 1f && age % 4 == 0) CameraDirector.shake(0.06f * ex, 0.2f, 0.6f, 6f);
        }
    }

    private void puffs(ClientLevel level, int n) {
        // Puff speed scales with beam length, e.g. length 7 gives speed 1.
        float speed = length / 7f;
        for (int i = 0; i < VfxSettings.count(n); i++) {
            double along = random.nextDouble() * 0.35;
            double sx = spread(1.0), sy = spread(1.0), sz = spread(1.0);
            // Sideways spread is width/length of the forward speed, scaled by 0.9, so the puff
            // cone roughly matches the drawn cone's opening.
            double spreadV = (width / length) * speed * 0.9;
            double v = speed * (0.6 + random.nextDouble() * 0.55);
            // Every third puff is a tongue and the rest are puffs; they start up to 0.35 blocks
            // along the beam.
            VfxParticles.emit(i % 3 == 0 ? VfxPresets.FIRE_TONGUE : VfxPresets.FIRE_PUFF,
                    from.x + dx * along, from.y + dy * along, from.z + dz * along,
                    dx * v + sx * spreadV, dy * v + sy * spreadV, dz * v + sz * spreadV)
                    .size(0.9f + 0.9f * charge + random.nextFloat() * 0.6f)
                    .life(0.75f + random.nextFloat() * 0.35f);
        }
        // Sparks number about 30% of the puffs and fly straight along the beam with a small
        // jitter.
        for (int i = 0; i < VfxSettings.count(n * 0.3f); i++) {
            double v = speed * (0.8 + random.nextDouble() * 0.4);
            VfxParticles.emit(VfxPresets.SPARK, from.x, from.y, from.z,
                    dx * v + spread(0.12), dy * v + spread(0.12), dz * v + spread(0.12));
        }
    }

    private void explode(ClientLevel level, @Nullable Entity e) {
        Vec3 at = impactAt;
        // Impact size is clamped to 0.6–1.6 before scaling every burst element.
        float k = Mth.clamp(impactSize, 0.6f, 1.6f);
        // Hitting fluid: only a vapor cloud, no fire burst.
        if (!level.getFluidState(BlockPos.containing(at.x, at.y - 0.05, at.z)).isEmpty()) {
            for (int i = 0; i < VfxSettings.count(14f); i++) {
                VfxParticles.emit(VfxPresets.SMOKE,
                        at.x + spread(0.8), at.y + 0.2, at.z + spread(0.8),
                        spread(0.05), 0.08 + random.nextDouble() * 0.06, spread(0.05))
                        .tint(0xD8D4D0).size(1.1f).alpha(0.6f);
            }
            return;
        }
        // Pull the burst back along the beam and up a little so it plays in front of the hit surface.
        Vec3 c = at.add(-dx * 0.3, 0.3, -dz * 0.3);
        // The seed is XORed so the impact's randomness differs from other effects using the same
        // seed.
        Impact.at(level, c, seed ^ 0xE1L).caster(e)
                .flash(1.0f * k).glow(0xFF7A1A).wave(1.9f * k, 11, 0xFFF4C2)
                .dust(10).sparks(Math.round(28f * k), 0.5f).embers(Math.round(22f * k))
                .smoke(Math.round(8f * k), 0x2A2420, 1.1f * k).debris(Math.round(4f * k), 0.2f)
                .decal(1.5f * k).trauma(0.32f * k, 0.1f, 2f).fov(0.03f).screenFlash(0.1f).play();
        VfxParticles.emit(VfxPresets.FIREBALL, c.x, c.y + 0.2, c.z, 0, 0.03, 0).size(0.45f * k);
        for (int i = 0; i < VfxSettings.count(12f * k); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, c.x, c.y, c.z,
                    Math.cos(a) * 0.28 * k, 0.04 + random.nextDouble() * 0.12, Math.sin(a) * 0.28 * k)
                    .size(0.9f * k);
        }
        // Electrified breach: short forked arcs out of the burst.
        for (int i = 0; i < 2; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Each arc gets its own seed offset so the two bolts do not share a shape.
            BoltStrike.between(c, c.add(Math.cos(a) * 1.4 * k, 0.3 + random.nextDouble() * 0.9, Math.sin(a) * 1.4 * k),
                    seed + i * 61L).width(0.06f).life(3).forks(1).rough(0.3f).endGlow(0.5f).spawn();
        }
    }

    @Override
    public void render(VfxFrame f) {
        // Adding the partial tick makes the animation interpolate between ticks.
        float t = age + f.partial;
        if (released < 0) {
            renderCharge(f, t);
        } else {
            renderBurst(f, t - released);
        }
    }

    private void renderCharge(VfxFrame f, float t) {
        // Same ramp as charge but frame-interpolated.
        float p = Math.min(1f, t / (float) chargeTicks);
        float cx = f.rx(mx), cy = f.ry(my), cz = f.rz(mz);
        float sc = forced > 0 ? forced : height / 1.8f; // charge core sized to the caster
        // Radius pulses ±4% around 0.96, e.g. p = 1 and scale 1 gives 0.227 to 0.27.
        float r = (0.07f + 0.2f * p) * (0.92f + 0.08f * Mth.sin(t * 1.3f)) * sc;
        if (f.allowMesh()) {
            MeshWriter.sphere(f.mesh(MeshTex.NOISE), cx, cy, cz, r, 8, 12,
                    t * 0.03f, -t * 0.05f, 2.0f, MeshWriter.argb(0xFFFFFF, 0.95f), 1.25f + 0.3f * p,
                    0, 2.4f, 0f, 0.6f);
        }
        // The mouth shimmers with hot air, stronger as the breath gathers.
        BufferBuilder d = f.distortion();
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            MeshWriter.distortQuad(d, cx, cy, cz, (0.6f + 0.7f * p) * sc, 0.35f + 0.4f * p, 1, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.006f, 0.4f);
        }
    }

    private void renderBurst(VfxFrame f, float s) {
        // The burst is drawn only for the first 11 ticks after release.
        if (s > 11f) return;
        float g = Math.min(1f, s / TRAVEL);
        g = 1f - (1f - g) * (1f - g); // ease-out: blasts out fast
        // With TRAVEL 2, s = 1 gives g = 0.5, eased to 0.75, and alpha stays 1 until s = 3, then
        // falls linearly to 0 at s = 11.
        float alpha = s < 3f ? 1f : Math.max(0f, 1f - (s - 3f) / 8f);
        float len = length * g;
        float bx = f.rx(from.x), by = f.ry(from.y), bz = f.rz(from.z);
        // PLUME: the outer body, a wide cone anchored at the mouth that widens as it fades.
        if (f.allowMesh() && alpha > 0.01f) {
            // The outer cone's far radius widens by up to 25% over the fade.
            MeshWriter.cone(f.mesh(MeshTex.NOISE), bx, by, bz, dx, dy, dz, len,
                    0.18f, width * (0.6f + 0.4f * g) * (1f + 0.25f * Math.max(0f, s - 3f) / 8f),
                    28, s * 0.03f, 2.0f, -s * 0.3f, 1.6f, MeshWriter.argb(0xFFFFFF, 0.8f * alpha),
                    MeshWriter.argb(0xFFFFFF, 0.2f * alpha),
                    1.2f, 0.78f, 0, 1.3f, 0f, 0.35f);
            // A narrower, brighter inner cone.
            MeshWriter.cone(f.mesh(MeshTex.NOISE), bx, by, bz, dx, dy, dz, len * 0.9f,
                    0.1f, width * 0.45f * g,
                    20, s * 0.05f, 1.5f, -s * 0.45f, 1.2f, MeshWriter.argb(0xFFFFFF, 0.65f * alpha),
                    MeshWriter.argb(0xFFFFFF, 0.2f * alpha),
                    1.38f, 1.0f, 0, 1.9f, 0f, 0.2f);
        }
        // CORE: a white-hot strip along the beam that fades out over the first five ticks.
        float core = Math.max(0f, 1f - s / 5f);
        if (core > 0.01f && f.allowMesh()) {
            int n = 8;
            // Writes into the preallocated scratch arrays, so n must not exceed their length of 8.
            float[] xs = sx, ys = sy, zs = sz, w = sw, h = sh, a = sa;
            for (int i = 0; i < n; i++) {
                float u = i / (float) (n - 1);
                float dd = u * len * 0.85f;
                xs[i] = bx + dx * dd;
                ys[i] = by + dy * dd;
                zs[i] = bz + dz * dd;
                // Core width tapers to 40% at the tip while alpha drops to 30%.
                w[i] = (0.16f + width * 0.12f) * (1f - 0.6f * u);
                h[i] = 1.5f - 0.3f * u;
                a[i] = core * (1f - u * 0.7f)
                        // fade out close to the camera
                        * VfxWorld.nearFade(xs[i], ys[i], zs[i]);
            }
            MeshWriter.strip(f.mesh(MeshTex.LANCE), n, xs, ys, zs, w, h, a,
                    -s * 0.5f, 0.3f, 0xFFFFFF, 0, 2.2f);
        }
        // HEAT: hot-air shimmer along the beam.
        BufferBuilder d = f.distortion();
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            // The shimmer reaches zero at s = 11, when the rest of the burst also stops drawing.
            float haze = Math.max(0f, 1f - s / 11f);
            for (int k = 1; k <= 3; k++) {
                // Three quads sit at one, two and three thirds of the current grown length.
                float u = (k / 3f) * len;
                MeshWriter.distortQuad(d, bx + dx * u, by + dy * u, bz + dz * u,
                        0.8f + width * 0.8f * k / 3f, 0.8f * haze, 1, false,
                        f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                        glow.u0(), glow.v0(), glow.u1(), glow.v1(), k * 0.27f + f.time * 0.006f, 0.3f);
            }
        }
    }

    // Scratch buffers for the core strip, reused each frame.
    private final float[] sx = new float[8], sy = new float[8], sz = new float[8];
    /**
     * Sized 8 to match the fixed strip point count in renderBurst.
     */
    private final float[] sw = new float[8], sh = new float[8], sa = new float[8];

    @Override
    public double x() {
        // After release the position is the beam midpoint; before release it is the mouth.
        return released >= 0 ? from.x + dx * length * 0.5 : mx;
    }

    @Override
    public double y() {
        return released >= 0 ? from.y + dy * length * 0.5 : my;
    }

    @Override
    public double z() {
        return released >= 0 ? from.z + dz * length * 0.5 : mz;
    }

}
