package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A fireball flight under gravity, trailing flame and smoke, with a telegraph circle on the
 * predicted landing point.
 *
 * <ul>
 *   <li><b>Downward</b> (a meteor): predicts its landing, shows the telegraph, and after the
 *       {@link Impact} keeps a smoke column and ground fire burning for a while.</li>
 *   <li><b>Level/upward</b>: the same flight and impact, but no landing prediction and a short
 *       despawn after hitting.</li>
 * </ul>
 * {@link #of} finds a live flight by its seed so {@link #impact} can be played on it.
 */
public class MeteorCinematic extends HybridCinematic {
    private static final double GRAVITY = 0.025;
    /** Ticks a meteor lingers for its ground-fire aftermath. */
    private static final int AFTER = 50;

    private final float size;
    private final int lifetime;
    private final boolean meteor; // falling downward

    private double px, py, pz, opx, opy, opz, vx, vy, vz;
    @Nullable
    private final Ribbon trail;
    @Nullable
    private Vec3 landing;
    private int landingTick = -1;

    private int hitAge = -1;
    private Vec3 hit = Vec3.ZERO;

    @Nullable
    private VfxSound roar;

    public MeteorCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Size and lifetime floors keep flare and particle scales and the landing search from
        // collapsing to nothing.
        this.size = Math.max(0.5f, params.power());
        this.lifetime = Math.max(2, params.extra());
        Vec3 p = params.pos();
        this.opx = px = p.x;
        this.opy = py = p.y;
        this.opz = pz = p.z;
        this.vx = params.dir().x;
        this.vy = params.dir().y;
        this.vz = params.dir().z;
        // Fixed from the launch velocity; a flight that later turns downward under gravity is
        // still not a meteor.
        this.meteor = vy < 0;
        this.trail = Ribbon.create(20);
        if (trail != null) {
            trail.look(0.42f * size, 10f, 1.4f, 0.40f, 2f, 0).texture(MeshTex.FLAME_RIBBON, 0.3f);
        }
        // Predict the point on the ground, once — for downward flights only.
        if (meteor) {
            // Steps in the same order as tick (move, then apply gravity), so k counts ticks the
            // same way as the flight's age.
            double sx = px, sy = py, sz = pz, svx = vx, svy = vy, svz = vz;
            for (int k = 1; k <= lifetime; k++) {
                sx += svx;
                sy += svy;
                sz += svz;
                svy -= GRAVITY;
                // Probes from one block above the simulated point. NaN means no ground was found,
                // and the search keeps going.
                double g = VfxWorld.ground(level, sx, sy + 1.0, sz, 3);
                if (!Double.isNaN(g) && sy <= g + 0.2) {
                    landing = new Vec3(sx, g, sz);
                    landingTick = k;
                    break;
                }
            }
        }
        // The sound starts at spawn and follows the flight; for a meteor the volume swells and
        // the pitch drops as the fall approaches landing.
        if (meteor || Math.abs(vy) < 1.0) {
            // Volume swells from 0.35 to 1.2 along a 1.5 power curve, e.g. 0.46 a quarter of the
            // way. Pitch drops linearly from 1.25 to 0.85.
            int fall = landingTick > 0 ? landingTick : lifetime;
            this.roar = VfxSound.tracking(SeiryuSounds.METEOR_FALL.get(), () -> new Vec3(px, py, pz),
                    true,
                    elapsed -> meteor
                            ? 0.35f + 0.85f * (float) Math.pow(Math.min(1f, (float) elapsed / fall), 1.5)
                            : 0.8f * Math.min(1f, size),
                    elapsed -> meteor
                            ? 1.25f - 0.4f * Math.min(1f, (float) elapsed / fall)
                            : 1.1f,
                    lifetime + 6, () -> !isDone() && hitAge < 0);
        }
    }

    /** The flight with the given seed, if it hasn't hit yet. */
    @Nullable
    public static MeteorCinematic of(long seed) {
        // Excludes flights that already hit, so one impact message cannot replay the explosion.
        return VfxDirector.find(MeteorCinematic.class, c -> c.seed == seed && c.hitAge < 0);
    }

    /**
     * Ends the flight with an explosion at the given point; the aftermath then runs through the
     * {@link #hitAge} path until the cinematic finishes.
     */
    public void impact(ClientLevel level, Vec3 at, float power) {
        // Set before the fluid early return, so both paths enter the aftermath and the roar's
        // keep-alive check fails.
        this.hitAge = 0;
        if (roar != null) {
            roar.end();
        }
        this.hit = at;
        // Every impact effect scales with power limited to 0.6–3.
        float k = Mth.clamp(power, 0.6f, 3f);

        // Landing in fluid only puffs smoke.
        if (!level.getFluidState(BlockPos.containing(at.x, at.y - 0.05, at.z)).isEmpty()) {
            for (int i = 0; i < VfxSettings.count(16f * k); i++) {
                VfxParticles.emit(VfxPresets.SMOKE, at.x + spread(1.2 * k), at.y + 0.2,
                        at.z + spread(1.2 * k), spread(0.05), 0.1 + random.nextDouble() * 0.08,
                        spread(0.05)).tint(0xD8D4D0).size(1.4f * k).alpha(0.6f);
            }
            return;
        }

        Entity e = caster(level);
        // Heavy shake, debris and screen effects only for a strong falling meteor.
        boolean big = meteor && k >= 1.5f;
        Vec3 c = at.add(0, 0.4, 0);
        Impact.at(level, c, seed ^ 0xF1)
                .caster(e)
                .flash(1.4f * k)
                .glow(0xFF7A1A)
                .wave(2.4f * k, 13, 0xFFF4C2)
                .dust(Math.round(8 * k))
                .sparks(Math.round(20 * k), 0.6f)
                .embers(Math.round(12 * k))
                .smoke(Math.round(5 * k), 0x241C18, 1.6f * k)
                .debris(big ? Math.round(4 * k) : 0, 0.26f)
                .decal(2.2f * k)
                .trauma(big ? 0.3f : 0.15f, 0.1f, 2f)
                .fov(big ? 0.03f : 0f)
                .lens(0.15f)
                .screenFlash(big ? 0.06f : 0f)
                .play();
        VfxParticles.emit(VfxPresets.FIREBALL, c.x, c.y + 0.3, c.z, 0, 0.05, 0).size(0.65f * k);
        for (int i = 0; i < VfxSettings.count(7f * k); i++) {
            // Fire puffs thrown outward in a ring.
            double angle = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, c.x, c.y, c.z, Math.cos(angle) * 0.32 * k,
                    0.06 + random.nextDouble() * 0.16, Math.sin(angle) * 0.32 * k).size(1.2f * k);
        }
        // Flame arcs fanning out over the ground surface below the impact.
        double g = VfxWorld.ground(level, at.x, at.y + 1, at.z, 3);
        if (!Double.isNaN(g)) {
            // Arcs only where ground lies within the probe range below the impact.
            ArcBurst.at(new Vec3(at.x, g + 0.25, at.z), seed ^ 0xF2).arcs(3).radius(0.5f, 2.8f * k)
                    .life(11).spin(0.45f).arc(3.7699115f).look(MeshTex.FLAME_RIBBON, 0, 0.45f * k, 1.35f, 2.2f)
                    .tilt(0, 0.08f).spawn();
        }
        // A couple of short forked bolts leaping up off the burst.
        for (int i = 0; i < 2; i++) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            BoltStrike.between(c, c.add(Math.cos(angle) * 2.0 * k,
                            0.5 + random.nextDouble() * 1.5 * k, Math.sin(angle) * 2.0 * k),
                            seed + i * 17L)
                    .width(0.08f * k).life(4).forks(2).rough(0.28f).endGlow(0.6f).spawn();
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        // After impact the head stops moving. Meteors linger AFTER ticks for ground fire; other
        // flights end after 14.
        if (hitAge >= 0) {
            hitAge++;
            tickAfter(level);
            if (hitAge > (meteor ? AFTER : 14)) {
                finish();
            }
            return;
        }
        // Flights that never receive an impact explode where they are, with their own size as
        // power.
        if (age > lifetime + 4) {
            // Fallback: no impact arrived before the flight ran out.
            impact(level, new Vec3(px, py, pz), size);
            return;
        }

        // The previous position is kept for interpolating the rendered head between ticks.
        opx = px;
        opy = py;
        opz = pz;
        px += vx;
        py += vy;
        pz += vz;
        vy -= GRAVITY;
        float t = VfxClock.time();
        if (trail != null) {
            trail.push(px, py, pz, t);
        }

        // The fireball head.
        VfxParticles.emit(VfxPresets.FIREBALL, px, py, pz, vx * 0.3, vy * 0.3, vz * 0.3)
                .size(0.22f * size).life(0.35f).rotation(random.nextFloat() * Mth.TWO_PI);
        // Fire puffs around the head, drifting back against the motion.
        for (int i = 0; i < VfxSettings.count(1.5f * size); i++) {
            VfxParticles.emit(VfxPresets.FIRE_PUFF, px + spread(0.4 * size), py + spread(0.4 * size),
                            pz + spread(0.4 * size), -vx * 0.15, -vy * 0.15 + 0.02, -vz * 0.15)
                    .size(1.1f * size).life(0.6f);
        }
        // A darker, heavier trail drifting behind.
        for (int i = 0; i < VfxSettings.count(0.8f * size); i++) {
            VfxParticles.emit(VfxPresets.SMOKE, px - vx * 0.8 + spread(0.3), py - vy * 0.8 + spread(0.3),
                            pz - vz * 0.8 + spread(0.3), spread(0.02), 0.02, spread(0.02))
                    .tint(shade(0x1E1814)).size(0.8f * size).alpha(0.75f).life(0.7f);
        }
        // Hot embers bleeding off the head.
        if (random.nextFloat() < 0.6f) {
            VfxParticles.emit(VfxPresets.EMBER, px, py, pz, -vx * 0.2 + spread(0.08),
                    -vy * 0.2 + spread(0.08), -vz * 0.2 + spread(0.08));
        }
        // Warm glow around the head.
        VfxParticles.emit(VfxPresets.GLOW, px, py, pz, 0, 0, 0).size(3.2f * size).tint(0xFF7A1A).alpha(0.7f);

        // The landing ring closes in and brightens as impact nears.
        if (landing != null && age < landingTick) {
            float p = (float) age / landingTick;
            float r = (3.2f - 1.6f * p) * size;
            VfxParticles.emit(VfxPresets.TELEGRAPH, landing.x, landing.y + 0.06, landing.z, 0, 0, 0)
                    .size(r).tint(0xE8321E).alpha(0.4f + 0.5f * p);
            // Ground glow growing as the fall resolves.
            VfxParticles.emit(VfxPresets.GROUND_GLOW, landing.x, landing.y + 0.05, landing.z, 0, 0, 0)
                    .size((1.5f + 3f * p) * size).tint(0xFF7A1A).alpha(0.25f + 0.5f * p);
        }
    }

    private void tickAfter(ClientLevel level) {
        if (!meteor) {
            return;
        }
        // Drops linearly from 1 at impact to 0 at AFTER, thinning fire and dimming smoke together.
        float fade = 1f - hitAge / (float) AFTER;
        // A dark smoke column rising from the impact, one puff every few ticks.
        if (hitAge % 3 == 0 && hitAge < 40) {
            // Each later puff starts higher, 0.12 per aftermath tick, so the column climbs.
            VfxParticles.emit(VfxPresets.SMOKE, hit.x + spread(0.8), hit.y + 1 + hitAge * 0.12,
                            hit.z + spread(0.8), spread(0.03), 0.12, spread(0.03))
                    .tint(shade(0x1C1714)).size(1.7f * size).alpha(0.8f * fade);
        }
        // Lingering ground fire scattered around the impact, thinning out.
        for (int i = 0; i < VfxSettings.count(3f * fade); i++) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            double r = random.nextDouble() * 2.0 * size;
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, hit.x + Math.cos(angle) * r, hit.y + 0.15,
                            hit.z + Math.sin(angle) * r, spread(0.02), 0.07, spread(0.02))
                    .size(1.1f * size * fade);
        }
        // One wide ground glow under the burning site, fading with the rest.
        VfxParticles.emit(VfxPresets.GROUND_GLOW, hit.x, hit.y + 0.05, hit.z, 0, 0, 0)
                .size(4.5f * size).tint(0xFF7A1A).alpha(0.6f * fade);
    }

    @Override
    public void render(VfxFrame f) {
        if (hitAge >= 0) {
            // After impact only the trail lingers briefly, fading out.
            if (trail != null && hitAge < 8) {
                // Drawn at the hit point, fading to nothing over 8 ticks.
                trail.render(f, hit.x, hit.y, hit.z, 1f - hitAge / 8f);
            }
            return;
        }
        // Frames without mesh support skip the body; particles emitted in tick still show it.
        if (!f.allowMesh()) {
            return;
        }
        float p = f.partial;
        double x0 = Mth.lerp(p, opx, px), y0 = Mth.lerp(p, opy, py), z0 = Mth.lerp(p, opz, pz);
        float t = age + p;
        float cx = f.rx(x0), cy = f.ry(y0), cz = f.rz(z0);
        if (trail != null) {
            trail.render(f, x0, y0, z0, 1f);
        }
        // Two counter-scrolling noise spheres: an outer body and a brighter inner core.
        BufferBuilder noise = f.mesh(MeshTex.NOISE);
        MeshWriter.sphere(noise, cx, cy, cz, 0.62f * size, 8, 12,
                t * 0.05f, -t * 0.09f, 2f, MeshWriter.argb(0xFFFFFF, 0.85f), 1.15f, 0, 1.6f, 0f, 0.6f);
        MeshWriter.sphere(noise, cx, cy, cz, 0.36f * size, 8, 12,
                -t * 0.07f, t * 0.05f, 2f, MeshWriter.argb(0xFFFFFF, 0.95f), 1.6f, 0, 3f, 0f, 0.3f);
        // Heat shimmer around the body.
        BufferBuilder d = f.distortion();
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            MeshWriter.distortQuad(d, cx, cy, cz, 1.6f * size, 0.8f, 1, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.008f, 0.3f);
        }
    }

    @Override
    public void removed() {
        // The trail is pooled and must be handed back when the cinematic is removed.
        if (trail != null) {
            trail.release();
        }
    }

    @Override
    public double x() {
        // After impact the reported position is the hit point, so culling and distance checks
        // follow the aftermath.
        return hitAge >= 0 ? hit.x : px;
    }

    @Override
    public double y() {
        return hitAge >= 0 ? hit.y : py;
    }

    @Override
    public double z() {
        return hitAge >= 0 ? hit.z : pz;
    }

    @Override
    public double cullDistance() {
        return 160;
    }
}
