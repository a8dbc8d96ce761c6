package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/// Draconic Cataclysm: the hybrid form crouches, leaps on the `leap` marker of the
/// `hybrid/draconic_cataclysm` clip and slams down. While airborne a target mark grows on the floor
/// under the caster and flame ribbons trail its anchors; the landing throws fire, bolts, a ground
/// wave, scorch decals and floor debris. The veiled (empowered) cast adds violet cracks, a bolt from
/// the sky and thunder.
public class CataclysmCinematic extends HybridCinematic {

    /// Anchor ids that flare during the crouch and carry the leap trails.
    private static final int[] FLARING = {0, 1, 2};

    private static final int WARM_GRADE = 0xFFDCB4;
    private static final int AFTER = 70;

    private final boolean veiled;
    private final int leapAt;
    private final int slamAt;
    private final float radius;

    /// Ticks since landing (-1 = not landed yet) and the landing point.
    private int landed = -1;
    private double landX, landY, landZ;
    /// Floor sampled under the caster in tickMark(); render() draws the target ring there.
    /// NaN until the floor has been found once.
    private double markX, markY = Double.NaN, markZ;

    private final Ribbon[] trails = new Ribbon[3];

    public CataclysmCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Any positive power makes the cast veiled.
        veiled = params.power() > 0;
        /// Leap and slam ticks come from the clip's markers; without the clip the leap falls back
        /// to the cast's extra value and the slam to tick 29.
        GeoAnimation anim = GeoResources.animation(UoUoSeiryu.anim("hybrid/draconic_cataclysm"));
        // Markers are fractional, but the tick logic compares whole ticks, so both are rounded to
        // the nearest tick.
        leapAt = Math.round(anim != null ? anim.marker("leap", params.extra()) : params.extra());
        slamAt = Math.round(anim != null ? anim.marker("slam", 29F) : 29F);
        radius = 8F;
        /// Flame ribbons that follow the FLARING anchors from the leap to the slam.
        for (int i = 0; i < 3; i++) {
            // create may return null; every use of trails checks for it.
            trails[i] = Ribbon.create(20);
            if (trails[i] != null) {
                trails[i].look(i == 2 ? 0.42F : 0.36F, 9, 1.3F, 0.45F, 1.8F, 0)
                        .texture(MeshTex.FLAME_RIBBON, 0.22F);
            }
        }
    }

    public void impact(ClientLevel level, Vec3 pos, float power) {
        // Switches tick() to the landing phase; the first landing tick sees landed = 1.
        landed = 0;
        landX = pos.x;
        landY = pos.y;
        landZ = pos.z;
        Entity caster = caster(level);
        Vec3 core = pos.add(0, 1.2, 0);
        // Each sub-effect xors the seed with its own constant, so they draw different random
        // streams from one cast seed.
        Impact.at(level, core, seed ^ 0xC1L).caster(caster).flash(1.7F).glow(0xFF7A1A)
                .sparks(30, 0.75F).embers(24).smoke(12, 0x2A2026, 1.6F).debris(18, 0.3F)
                .trauma(1F, 0.035F, 5).hitStop(3).fov(0.16F).lens(1F).screenFlash(0.25F).play();
        // Two fireballs are added on top of the settings-scaled count.
        int fireballs = VfxSettings.count(4) + 2;
        for (int i = 0; i < fireballs; i++) {
            VfxParticles.emit(VfxPresets.FIREBALL, core.x + spread(1.4), core.y + spread(0.8),
                    core.z + spread(1.4), spread(0.12), 0.05 + random.nextDouble() * 0.08, spread(0.12))
                    .size(1.3F + random.nextFloat() * 0.6F);
        }
        int ring = VfxSettings.count(36);
        for (int i = 0; i < ring; i++) {
            double a = Mth.TWO_PI * i / ring + random.nextDouble() * 0.2;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, pos.x + Math.cos(a) * 0.8, pos.y + 0.4,
                    pos.z + Math.sin(a) * 0.8, Math.cos(a) * 0.55, 0.03, Math.sin(a) * 0.55).size(1.5F).life(1.3F);
        }
        int strikes = veiled ? 8 : 5;
        for (int i = 0; i < strikes; i++) {
            double a = Mth.TWO_PI * i / strikes + random.nextDouble() * 0.5;
            // Strike length scales with power, between 0.6 and 1.05 times it; strikes are spaced
            // evenly around the circle with up to 0.5 rad of jitter.
            double strikeR = power * (0.6 + random.nextDouble() * 0.45);
            BoltStrike.between(pos.add(0, 0.4, 0), pos.add(Math.cos(a) * strikeR, 0.25, Math.sin(a) * strikeR),
                    seed + i * 17L).width(veiled ? 0.14F : 0.1F).life(7).forks(3).rough(0.16F).spawn();
        }
        if (veiled) {
            BoltStrike.between(pos.add(spread(2), 26, spread(2)), pos, seed ^ 0x5EEDL)
                    .width(0.55F).life(10).forks(5).heat(1.2F).endGlow(2F).spawn();
            Impact.at(level, core, seed ^ 0xC2L).thunder().flash(1.1F).sparks(30, 0.7F).play();
        }
        GroundWave.at(pos.x, pos.y, pos.z, power * 2.2F, 18)
                .strength(1.4F).air(core.y, power * 1F)
                /// The wave's dust takes the colour of the ground it lands on.
                .dust(16, shade(VfxWorld.groundColour(level, pos.x, pos.y - 0.5, pos.z)), 1.2F, 0.3F, 0.65F, seed ^ 0xC3L)
                .spawn();

        /// Scorch, ring and glow (or violet cracks) decals on the landing spot, plus floor debris
        /// unless the caster is in first person.
        float sitRot = random.nextFloat() * Mth.TWO_PI;
        VfxParticles.emit(VfxPresets.SCORCH, pos.x, pos.y + 0.03, pos.z, 0, 0, 0)
                .size(power * 2.2F).rotation(sitRot).life(2.6F);
        VfxParticles.emit(VfxPresets.SCORCH_RING, pos.x, pos.y + 0.032, pos.z, 0, 0, 0)
                .size(power * 2.4F).tint(0x0A0806).alpha(0.9F).life(1.6F);
        VfxParticles.emit(veiled ? VfxPresets.CRACKS_VIOLET : VfxPresets.SCORCH_GLOW,
                        pos.x, pos.y + 0.036, pos.z, 0, 0, 0)
                .size(power * 2.2F).rotation(sitRot).life(1.8F);
        // Floor debris is left out when the caster is in first person.
        if (!firstPersonCaster()) {
            VfxManager.add(new FloorDebrisEffect(level, pos, 12, 0.12F, 0.95F, 90, seed ^ 0xC4L));
        }

        /// Dust cloud tinted by the ground under the impact.
        int groundTint = shade(VfxWorld.groundColour(level, pos.x, pos.y - 0.5, pos.z));
        int dust = VfxSettings.count(16);
        for (int i = 0; i < dust; i++) {
            VfxParticles.emit(VfxPresets.DUST, pos.x + spread(1.2), pos.y + 0.5,
                            pos.z + spread(1.2), spread(0.06), 0.35 + random.nextDouble() * 0.35, spread(0.06))
                    .tint(groundTint).size(1.4F).life(1.4F);
        }

        SoundDesign.play(pos, SeiryuSounds.RAGNARAKU_SLAM, 2.2F, 0.8F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.2F, 0.7F),
                SoundDesign.layer(veiled ? DFSounds.LAYER_THUNDER : SeiryuSounds.LAYER_BLAST, 1.2F, 0.9F),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.7F, 0.8F));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);
        if (firstPersonCaster()) {
            VfxParticles.nearFade(3.5F);
        }
        /// Clock time stamped onto the ribbon points.
        float t = VfxClock.time();

        if (landed < 0) {
            /// Crouch until the leap tick, then the leap burst.
            if (age < leapAt) {
                tickCrouch(caster);
            } else if (age == leapAt) {
                // Runs only on the single tick where age equals leapAt exactly.
                leap(level);
            }
            if (age > slamAt && caster != null) {
                /// Past the slam beat, flames run along the caster's path between its last and
                /// current position.
                int surge = VfxSettings.count(4);
                for (int i = 0; i < surge; i++) {
                    double f = random.nextDouble();
                    double px = Mth.lerp(f, ox, x), py = Mth.lerp(f, oy, y) + height * 0.5, pz = Mth.lerp(f, oz, z);
                    VfxParticles.emit(VfxPresets.FIRE_TONGUE, px + spread(0.3), py + spread(0.3), pz + spread(0.3),
                            spread(0.03), 0.06, spread(0.03)).size(1.6F);
                }
                VfxParticles.emit(VfxPresets.FIRE_PUFF, x, y + height * 0.4, z, 0, 0.05, 0).size(1.2F).heat(1.2F);
            }
            /// From leap to slam the ribbons follow the flaring anchors.
            if (age >= leapAt && age <= slamAt && caster != null) {
                for (int r = 0; r < 3; r++) {
                    if (trails[r] == null) {
                        continue;
                    }
                    // anchor3 is overwritten by every call and read right away, before the next
                    // anchor is fetched.
                    HybridAnchors.get(caster, FLARING[r], 1F, anchor3);
                    trails[r].push(anchor3.x, anchor3.y, anchor3.z, t);
                    /// Flames shed along the arc.
                    if (random.nextFloat() < 0.6F * VfxSettings.spawnScale()) {
                        VfxParticles.emit(VfxPresets.FIRE_TONGUE, anchor3.x, anchor3.y, anchor3.z,
                                spread(0.03), 0.02, spread(0.03)).size(0.9F);
                    }
                }
            }
            /// A couple of ticks after the leap, track the floor under the caster.
            if (age > leapAt + 2) {
                tickMark(level);
            }
            // Without an impact() call the cinematic still ends, 60 ticks after the slam beat.
            if (age > slamAt + 60) {
                finish();
            }
            // Keeps the landing-phase code below from running until impact() has set the landing
            // point.
            return;
        }

        landed++;
        // Landing progress over AFTER ticks, capped at 1; landed = 35 gives p = 0.5.
        float p = Math.min(1F, landed / (float) AFTER);

        /// Smoke and embers over the first ticks after landing.
        if (landed < 40) {
            // Counts shrink as the landing settles; at p = 0.5 the smoke rate is half its start.
            int smoke = VfxSettings.count(1.5F * (1F - p));
            for (int i = 0; i < smoke; i++) {
                VfxParticles.emit(VfxPresets.SMOKE, landX + spread(1.5), landY + 0.6 + random.nextDouble() * 2.0,
                                landZ + spread(1.5), spread(0.03), 0.08, spread(0.03))
                        .tint(shade(0x2E2420)).size(1.2F).life(1.1F);
            }
            int embers = VfxSettings.count(2.5F * (1F - p));
            for (int i = 0; i < embers; i++) {
                VfxParticles.emit(VfxPresets.EMBER, landX + spread(radius * 0.6), landY + 0.3,
                        landZ + spread(radius * 0.6), spread(0.03), 0.05 + random.nextDouble() * 0.05, spread(0.03));
            }
        }
        /// Fading glow on the landing spot.
        VfxParticles.emit(VfxPresets.GROUND_GLOW, landX, landY + 0.04, landZ, 0, 0, 0)
                .size(radius * 1.6F).tint(veiled ? 0x7A3CFF : 0xFF7A1A).alpha(0.55F * (1F - p));

        float exposure = exposure();
        // The warm grade is applied only when this cast's exposure is above zero.
        if (exposure > 0) {
            VfxPost.grade(WARM_GRADE, 0.3F * (1F - p) * exposure);
        }

        // Ends on the first tick after AFTER, once every fade driven by p has reached zero.
        if (landed > AFTER) {
            finish();
        }
    }

    /// Crouch: flames and a glow on each flaring anchor grow toward the leap, with thunder sparks
    /// when veiled; the local camera dollies in slightly.
    private void tickCrouch(@Nullable Entity caster) {
        // max(1, …) avoids dividing by zero when leapAt is zero or negative; p is computed before
        // the null check but only used after it.
        float p = Math.min(1F, age / (float) Math.max(1, leapAt));
        if (caster == null) {
            return;
        }
        for (int idx : FLARING) {
            HybridAnchors.get(caster, idx, 1F, anchor3);
            int wreath = VfxSettings.count(1 + 2 * p);
            for (int i = 0; i < wreath; i++) {
                VfxParticles.emit(VfxPresets.FIRE_TONGUE, anchor3.x + spread(0.15), anchor3.y + spread(0.15),
                                anchor3.z + spread(0.15), spread(0.03), 0.04 + 0.05 * p, spread(0.03))
                        .size(0.7F + 0.6F * p);
            }
            VfxParticles.emit(VfxPresets.GLOW, anchor3.x, anchor3.y, anchor3.z, 0, 0, 0)
                    .size(0.8F + 1.2F * p).tint(0xFF7A1A).alpha(0.5F + 0.4F * p);
            if (veiled) {
                VfxParticles.emit(VfxPresets.THUNDER_SPARK, anchor3.x, anchor3.y, anchor3.z,
                        spread(0.2), 0.1, spread(0.2));
            }
        }
        if (local()) {
            // The dolly tightens with crouch progress; at p = 1 it reaches 0.94.
            CameraDirector.dolly(1F - 0.06F * p, 0.3F);
        }
    }

    /// Leap: a ground wave and a ring of fire when standing on the floor, then a camera snap,
    /// shake and FOV punch.
    private void leap(ClientLevel level) {
        // The leap burst touches the ground only when the caster is near the floor.
        if (onFloor(2)) {
            GroundWave.at(x, groundY, z, 3.4F, 10)
                    .strength(1.2F).ring(0xFFFFFF, 0.6F)
                    .dust(16, shade(VfxWorld.groundColour(level, x, groundY - 0.5, z)), 0.8F, 0.36F, 0.7F, seed ^ 0xC5L)
                    .spawn();
            int ring = VfxSettings.count(16);
            for (int i = 0; i < ring; i++) {
                double a = Mth.TWO_PI * i / ring;
                VfxParticles.emit(VfxPresets.FIRE_PUFF, x + Math.cos(a) * 0.7, groundY + 0.3, z + Math.sin(a) * 0.7,
                        Math.cos(a) * 0.32, 0.05, Math.sin(a) * 0.32).size(1F);
            }
        }
        float exposure = exposure();
        // Camera reactions are skipped when exposure is zero.
        if (exposure > 0) {
            CameraDirector.snapDolly();
            CameraDirector.shake(0.35F * exposure, 0.09F, 2, 3);
            CameraDirector.fovPunch(0.06F * exposure);
        }
    }

    /// Glowing target mark on the floor under the airborne caster, growing toward the slam.
    private void tickMark(ClientLevel level) {
        // NaN means no floor was found; the mark then keeps its last sampled position.
        double mgy = VfxWorld.ground(level, x, y, z, 24);
        if (Double.isNaN(mgy)) {
            return;
        }
        markX = x;
        markY = mgy;
        markZ = z;
        // Same progress as the rendered ring but on whole ticks, clamped so ticks past the slam
        // keep p at 1.
        float p = Mth.clamp((age - leapAt) / (float) Math.max(1, slamAt - leapAt), 0, 1);
        // A short-lived decal is laid every fourth tick, so the cracks flicker and reorient as
        // they grow.
        if (age % 4 == 0) {
            float rot = random.nextFloat() * Mth.TWO_PI;
            VfxParticles.emit(veiled ? VfxPresets.CRACKS_VIOLET : VfxPresets.SCORCH_GLOW,
                            markX, mgy + 0.03, markZ, 0, 0, 0)
                    .size(radius * (0.5F + 1.3F * p)).rotation(rot).life(0.25F).heat(0.8F + 0.4F * p);
        }
        VfxParticles.emit(VfxPresets.GROUND_GLOW, markX, mgy + 0.04, markZ, 0, 0, 0)
                .size(radius * (0.8F + 1.4F * p)).tint(veiled ? 0x7A3CFF : 0xFF7A1A).alpha(0.25F + 0.4F * p);
        if (random.nextFloat() < 0.5F) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Sparks appear on a circle that widens with p, reaching the full radius at the slam.
            double dist = radius * p;
            VfxParticles.emit(veiled ? VfxPresets.THUNDER_MOTE : VfxPresets.EMBER,
                    markX + Math.cos(a) * dist, mgy + 0.1, markZ + Math.sin(a) * dist, 0, 0.08, 0);
        }
    }

    @Override
    public void render(VfxFrame frame) {
        /// Target ring on the marked floor while airborne, growing and brightening toward the slam.
        if (landed < 0 && age > leapAt + 2 && !Double.isNaN(markY)) {
            if (frame.allowMesh()) {
                // Uses the partial tick so the ring grows smoothly between ticks; the max(1, …)
                // keeps the division defined when the slam marker falls on or before the leap.
                float p = Mth.clamp((age + frame.partial - leapAt) / (float) Math.max(1, slamAt - leapAt), 0, 1);
                // Ease-out growth, fast at first and slowing toward the slam; at p = 0.5 grow is
                // 0.75, so r = 8 * (0.25 + 0.5625) = 6.5.
                float grow = 1F - (1F - p) * (1F - p);
                float r = radius * (0.25F + 0.75F * grow);
                float pulse = 0.85F + 0.15F * Mth.sin(frame.time * 1.3F);
                MeshWriter.ring(frame.mesh(veiled ? MeshTex.CRACKLE : MeshTex.FLAME_RIBBON),
                        frame.rx(markX), frame.ry(markY + 0.06), frame.rz(markZ),
                        1, 0, 0, 0, 0, 1,
                        r, 0.55F, 48, -frame.time * 0.03F, Math.max(2F, r * 1.2F),
                        MeshWriter.argb(0xFFFFFF, (0.5F + 0.5F * p) * pulse),
                        1.1F + 0.2F * p, veiled ? 1 : 0, 2F, 0);
            }
        }
        // In first person the target ring is still drawn, but the anchor trails are not.
        if (firstPersonCaster()) {
            return;
        }
        Entity caster = caster();
        if (caster == null || age < leapAt) {
            return;
        }
        // Trails stay at full strength until the slam tick, then fade linearly to zero over 4
        // ticks; two ticks past the slam gives 0.5, and below 0.01 they are no longer drawn.
        float fade = Math.max(0, 1F - Math.max(0, age + frame.partial - slamAt) / 4F);
        for (int i = 0; i < 3; i++) {
            if (trails[i] != null && fade > 0.01F) {
                // Uses the entity's partial tick so each trail head sits on the anchor as the
                // model is drawn this frame.
                HybridAnchors.get(caster, FLARING[i], frame.entityPartial, anchor3);
                trails[i].render(frame, anchor3.x, anchor3.y, anchor3.z, fade);
            }
        }
    }

    @Override
    public void removed() {
        // Null ribbons were never created and have nothing to release.
        for (Ribbon r : trails) {
            if (r != null) {
                r.release();
            }
        }
    }

    @Override
    public double cullDistance() {
        return 128;
    }
}
