package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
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
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridGhosts;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client cinematic for the rush: a crouch charge in both hands, the dash with
 * its two live streaks, the claw strikes (fire burst, vortex, smash) and the
 * finisher (falling bolt column, dome, blast and a short darkening grade).
 *
 * <p>Under the Veil the fire effects gain lightning layers.
 */
public class RushCinematic extends HybridCinematic {

    /** Fire-form palette: white core -> orange -> deep red. */
    public static final int FIRE_WHITE  = 0xFFF4C2;
    public static final int FIRE_ORANGE = 0xFF7A1A;
    public static final int FIRE_RED    = 0xE8321E;

    /** The finisher's muted violet grade. */
    private static final int DARK_GRADE = 0x7A6C9E;

    /** How long after the last event to keep ticking before self-terminating. */
    private static final int LINGER = 50;

    private final boolean veiled;
    private float facingX, facingZ;

    /** Dash ticks remaining (one more than the dash length), -1 when not dashing. */
    private int dashLeft = -1;
    private int dashTicks;
    private int lastEvent;

    private boolean anticipating = true;

    /** Finisher dome: age in ticks, -1 idle. */
    private int sphere = -1;
    private double sx, sy, sz;
    private float sphereRadius;

    /** Finisher grade surge: age, -1 idle. */
    private int darken = -1;

    @Nullable
    private Ribbon streakA;
    @Nullable
    private Ribbon streakB;
    private final double[] headA = new double[3];
    private final double[] headB = new double[3];
    /** Live-render scratch (so render never clobbers the tick buffers). */
    private final double[] liveA = new double[3];
    private final double[] liveB = new double[3];

    public RushCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Any positive power selects the veiled look; zero or negative power uses the plain fire
        // palette.
        this.veiled = params.power() > 0f;
        Vec3 d = params.dir();
        // Facing uses only the horizontal part of dir. A straight-up or zero dir falls back to +Z
        // (0, 1), so facing is always a unit vector.
        double dl = Math.sqrt(d.x * d.x + d.z * d.z);
        this.facingX = dl > 1.0e-4 ? (float) (d.x / dl) : 0f;
        this.facingZ = dl > 1.0e-4 ? (float) (d.z / dl) : 1f;

        // two live flame ribbons, pushed every dash tick and rendered at the
        // moving body; the second uses the veiled palette under the Veil
        streakA = Ribbon.create(20);
        // Ribbon.create can return null, so every later use of streakA and streakB is
        // null-guarded.
        if (streakA != null) streakA.look(0.5f, 9f, 1.25f, 0.45f, 1.6f, 0)
                .texture(MeshTex.FLAME_RIBBON, 0.22f);
        streakB = Ribbon.create(20);
        if (streakB != null) streakB.look(0.36f, 8f, 1.25f, 0.5f, 2.2f, veiled ? 1 : 0)
                .texture(MeshTex.FLAME_RIBBON, 0.26f);

        // With no positive extra value there is no crouch charge, so tickCrouch never runs.
        if (params.extra() <= 0) anticipating = false;
    }

    public boolean veiled() { return veiled; }

    // ── Choreography (driven by the ability) ───────────────────────────────

    /**
     * The dash: ghosts for the run, a launch ring at the start, camera kick
     * scaled by exposure, and the dash sound layers.
     */
    public void dash(ClientLevel level, Vec3 from, Vec3 to, int ticks) {
        anticipating = false;
        // At least one tick, so dashTicks > 0 also marks that a dash has happened, which render
        // relies on.
        dashTicks = Math.max(1, ticks);
        // tick pushes while dashLeft is 0 or more, then decrements. Dashing runs ticks + 2 tick
        // calls, e.g. ticks = 5 gives values 6 down to 0, seven calls, matching the ticks + 2
        // ghost length.
        dashLeft = dashTicks + 1;
        // Resets the linger countdown in tick and the streak fade in render.
        lastEvent = age;

        Vec3 d = to.subtract(from);
        double dl = Math.sqrt(d.x * d.x + d.z * d.z);
        // A nearly vertical dash keeps the previous facing instead of dividing by a tiny length.
        if (dl > 1.0e-3) {
            facingX = (float) (d.x / dl);
            facingZ = (float) (d.z / dl);
        }

        Entity e = caster(level);
        if (e != null) {
            // ARGB ghost tints with alpha 0x99: violet under the Veil, orange otherwise.
            HybridGhosts.start(e, ticks + 2, veiled ? 0x99B66CFF : 0x99FF9A3A);
        }

        // launch ring + ground dust over the start point
        double gy = VfxWorld.ground(level, from.x, from.y + 0.5, from.z, 4);
        // A NaN ground height skips the launch ring and its dust entirely.
        if (!Double.isNaN(gy)) {
            GroundWave.at(from.x, gy, from.z, 2.4f, 9)
                    .strength(1f)
                    .ring(0xFFFFFF, 0.6f)
                    .dust(12, shade(VfxWorld.groundColour(level, from.x, gy - 0.5, from.z)),
                            0.6f, 0.3f, 0.55f, seed ^ 0xd5L)
                    .spawn();
        }

        // camera effects, scaled by exposure
        float ex = exposure();
        // Zero exposure skips every camera effect. For a first-person caster the radial blur is
        // halved.
        if (ex > 0) {
            CameraDirector.snapDolly();
            CameraDirector.fovPunch(0.06f * ex);
            VfxPost.radialBlur(to.add(0, height * 0.5, 0), 0.16f * ex * (firstPersonCaster() ? 0.5f : 1f));
            CameraDirector.shake(0.2f * ex, 0.1f, 1.2f, 3f);
        }

        SoundDesign.play(from, SeiryuSounds.RUSH_DASH, 1.2f, 1f,
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.8f, 1.3f),
                SoundDesign.layer(veiled ? SeiryuSounds.LAYER_CRACKLE : SeiryuSounds.LAYER_FLAME, 0.6f, 1.2f));
    }

    /**
     * Claw strike {@code n}: 1 is the fire burst, 2 the vortex, anything else
     * the smash.
     */
    public void claw(ClientLevel level, int n, Vec3 at, Vec3 dir, @Nullable Entity target) {
        anticipating = false;
        lastEvent = age;
        Entity e = caster(level);
        switch (n) {
            case 1 -> clawFire(level, at, e);
            case 2 -> clawVortex(level, at, target, e);
            default -> clawSmash(level, at, dir, e);
        }
    }

    private void clawFire(ClientLevel level, Vec3 at, @Nullable Entity e) {
        // the white heat of the fire claw: core flare + surging glow
        VfxParticles.emit(VfxPresets.FLARE, at.x, at.y, at.z, 0, 0, 0)
                .size(1.25f).heat(1.15f).rotation(random.nextFloat() * 6.28f);
        VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0)
                .size(5.5f).tint(FIRE_ORANGE).alpha(0.8f).life(1.8f);
        // a few fireballs over the hit point
        int balls = VfxSettings.count(3) + 1;
        for (int i = 0; i < balls; i++) {
            VfxParticles.emit(VfxPresets.FIREBALL,
                    at.x + spread(0.4), at.y + spread(0.4), at.z + spread(0.4),
                    spread(0.06), 0.03, spread(0.06))
                    .size(0.85f + random.nextFloat() * 0.35f).life(0.42f);
        }
        // hot sparks, biased upward
        int sparks = VfxSettings.count(24);
        for (int i = 0; i < sparks; i++) {
            // bU spans about -0.56 to 0.84 rad, so most sparks leave above the horizon. Their
            // vertical speed factor runs from about -0.53 to 0.74.
            double a = random.nextDouble() * Mth.TWO_PI, bU = (random.nextDouble() - 0.4) * 1.4;
            double sp = 0.7 + random.nextDouble() * 0.6;
            VfxParticles.emit(VfxPresets.SPARK, at.x, at.y, at.z,
                    Math.cos(a) * Math.cos(bU) * sp, Math.sin(bU) * sp, Math.sin(a) * Math.cos(bU) * sp)
                    .heat(0.62f).size(2.3f).life(0.6f);
        }
        int tongues = VfxSettings.count(20);
        for (int i = 0; i < tongues; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, at.x, at.y, at.z,
                    Math.cos(a) * 0.4, spread(0.3), Math.sin(a) * 0.4).size(1.7f);
        }
        Impact.at(level, at, seed ^ 0x11L).caster(e)
                .wave(2.8f, 10, 0xFFFFFF)
                .sparks(veiled ? 6 : 0, 0.4f)
                .embers(10)
                .trauma(0.42f, 0.1f, 2.6f)
                .hitStop(2).fov(0.04f).lens(0.35f)
                .play();
        // a tight white-smoke ring hugging the ground below
        whiteSmokeRing(level, at);
        // a small ground wave opening upward from just below the impact
        GroundWave.at(at.x, at.y - 0.6, at.z, 0.1f, 8).air(at.y, 1.8f).spawn();
        VeilAuraCinematic.pulseOf(e);
        SoundDesign.play(at, SeiryuSounds.RUSH_CLAW, 1.2f, 1f,
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.8f, 1.2f),
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.7f, 1.1f));
    }

    /** A low ring of white smoke on the ground below the hit. */
    private void whiteSmokeRing(ClientLevel level, Vec3 at) {
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 5);
        if (Double.isNaN(gy)) return;
        int n = VfxSettings.count(16);
        for (int i = 0; i < n; i++) {
            // Angles step by an nth of a turn, plus up to 0.3 rad of jitter.
            double a = Mth.TWO_PI * i / n + random.nextDouble() * 0.3;
            VfxParticles.emit(VfxPresets.DUST, at.x + Math.cos(a) * 0.9, gy + 0.25,
                    at.z + Math.sin(a) * 0.9, Math.cos(a) * 0.48, 0.015, Math.sin(a) * 0.48)
                    .tint(shade(0xE4E0EA)).size(0.7f).alpha(0.75f);
        }
    }

    private void clawVortex(ClientLevel level, Vec3 at, @Nullable Entity target, @Nullable Entity e) {
        // Texture row 1 is the veiled palette, 0 the fire one, matching the second streak.
        int tex = veiled ? 1 : 0;
        // the tornado: three flame arcs spinning around the target
        ArcBurst.at(at, seed ^ 0x22L).follow(target, 0.5f)
                .arcs(3)
                .radius(1.1f, 2f)
                .life(16)
                .spin(veiled ? 0.95f : 0.8f)
                .arc(5.0265484f)
                .tilt(1.05f, 1.5f)
                .look(MeshTex.FLAME_RIBBON, tex, 0.62f, 1.45f, veiled ? 3.6f : 2.2f)
                .spawn();
        if (veiled) {
            // counter-spinning crackle arcs
            ArcBurst.at(at, seed ^ 0x23L).follow(target, 0.5f)
                    .arcs(2).radius(1.5f, 2.3f).life(13).spin(-1.2f).arc(3.4557521f).tilt(1.15f, 1.5f)
                    .look(MeshTex.CRACKLE, 1, 0.7f, 1.35f, 3f)
                    .spawn();
            // short bolts flicking out around the vortex
            for (int i = 0; i < 3; i++) {
                // Three bolts a third of a turn apart with up to 1 rad of jitter. Each end is
                // turned 1.4 rad further round and 1.3 out.
                double a = i * Mth.TWO_PI / 3 + random.nextDouble();
                Vec3 from = at.add(Math.cos(a) * 0.7, spread(0.5), Math.sin(a) * 0.7);
                BoltStrike.between(from,
                        from.add(Math.cos(a + 1.4) * 1.3, spread(0.8), Math.sin(a + 1.4) * 1.3),
                        seed + i * 37L).width(0.08f).life(4).forks(2).spawn();
            }
        } else {
            ArcBurst.at(at, seed ^ 0x24L).follow(target, 0.5f)
                    .arcs(2).radius(1f, 1.6f).life(12).spin(-1f).arc(Mth.PI).tilt(1f, 1.4f)
                    .colour(MeshTex.FLAME_RIBBON, 0xF0F0F4, 0.4f).alpha(0.7f)
                    .spawn();
        }
        Impact.at(level, at, seed ^ 0x25L).caster(e)
                .flash(0.45f).glow(veiled ? 0xB66CFF : FIRE_ORANGE)
                .sparks(16, 0.5f)
                .trauma(0.3f, 0.1f, 1.8f).lens(0.3f)
                .play();
        // A second impact with its own seed layers the thunder on top of the glow impact.
        if (veiled) Impact.at(level, at, seed ^ 0x26L).thunder().sparks(14, 0.55f).play();
        VeilAuraCinematic.pulseOf(e);
        SoundDesign.play(at, SeiryuSounds.RUSH_CLAW, 1.2f, 1.15f,
                SoundDesign.layer(veiled ? DFSounds.LAYER_THUNDER : SeiryuSounds.LAYER_FLAME, 0.6f, 1.6f),
                SoundDesign.layer(DFSounds.LAYER_SONIC, 0.3f, 1.6f));
    }

    private void clawSmash(ClientLevel level, Vec3 at, Vec3 dir, @Nullable Entity e) {
        // A near-zero dir (length below 0.01) falls back to the dash facing.
        Vec3 d = dir.lengthSqr() < 1.0e-4 ? new Vec3(facingX, 0, facingZ) : dir.normalize();

        // dark smoke pushed out along the blow direction
        int n = VfxSettings.count(30);
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Mth.TWO_PI, sp = 0.1 + random.nextDouble() * 0.16;
            // The radial part is 0.8 × sp and the forward part is sp, so every puff drifts forward
            // along the blow.
            double ox = Math.cos(a) * sp * 0.8 + d.x * sp;
            double oz = Math.sin(a) * sp * 0.8 + d.z * sp;
            VfxParticles.emit(VfxPresets.SMOKE, at.x + spread(0.8), at.y + spread(0.9), at.z + spread(0.8),
                    ox, 0.02 + random.nextDouble() * 0.06, oz)
                    .tint(shade(0x120C1A)).size(1.2f + random.nextFloat() * 0.7f).life(0.6f);
        }

        Impact.at(level, at, seed ^ 0x31L).caster(e)
                .flash(0.35f).glow(FIRE_ORANGE)
                .sparks(18, 0.55f).embers(12)
                .debris(6, 0.18f)
                .trauma(0.5f, 0.1f, 3.2f)
                .hitStop(2).fov(0.05f).lens(0.4f)
                .wave(2.6f, 10, -1)
                .play();
        if (veiled) Impact.at(level, at, seed ^ 0x32L).thunder().sparks(16, 0.55f).play();

        // the claw scores the ground along the blow: soot + glowing slash decals
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 6);
        if (!Double.isNaN(gy)) {
            double cx = at.x + d.x * 0.8, cz = at.z + d.z * 0.8;
            // The slash decals sit 0.8 rad off the blow direction. The soot and glow share size
            // and rotation so the glow lines up with the soot.
            float slRot = (float) Math.atan2(d.z, d.x) + 0.8f;
            VfxParticles.emit(VfxPresets.CLAW_SOOT, cx, gy + 0.03, cz, 0, 0, 0).size(3.4f).rotation(slRot);
            // Decals are stacked at slightly different heights (0.03, 0.035) so each layer draws
            // over the one below.
            VfxParticles.emit(VfxPresets.CLAW_GLOW, cx, gy + 0.035, cz, 0, 0, 0).size(3.4f).rotation(slRot);
        }

        VeilAuraCinematic.pulseOf(e);
        SoundDesign.play(at, SeiryuSounds.RUSH_SMASH, 1.3f, 1f,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6f, 1.3f),
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.8f, 0.9f));
    }

    /**
     * The finisher: a bolt column falls from high above, the dome forms, the
     * blast goes out and the screen darkens for a moment.
     */
    public void finisher(ClientLevel level, Vec3 at, float radius) {
        anticipating = false;
        lastEvent = age;
        // tick increments before use, so the first grade frame already has k = 1/3.
        darken = 0;
        Entity e = caster(level);

        // the main column from far above, branched and rough
        Vec3 top = at.add(spread(1.2), 26, spread(1.2));
        BoltStrike.between(top, at, seed ^ 0xf1L)
                .width(0.62f).life(11).forks(5).rough(0.09f).heat(1.2f).endGlow(2.2f)
                .spawn();
        // two thinner side bolts
        BoltStrike.between(top.add(spread(3), -2, spread(3)), at.add(spread(1.2), 0, spread(1.2)),
                seed ^ 0xf2L).width(0.22f).life(7).forks(3).spawn();
        BoltStrike.between(top.add(spread(4), -4, spread(4)), at.add(spread(2), 0, spread(2)),
                seed ^ 0xf3L).width(0.14f).life(5).forks(2).spawn();
        // start the dome at the blast centre
        Vec3 mid = at.add(0, 1.1, 0);
        // Dome state lives in fields because tick ages it and render draws it. The finisher only
        // arms it here.
        sphere = 0;
        sx = mid.x;
        sy = mid.y;
        sz = mid.z;
        // Render grows the dome from 0.5 to 1.1 × sphereRadius. For radius 4 that is 1.5 to 3.3.
        sphereRadius = radius * 0.75f;

        // six bolts radiating out from the blast centre
        for (int i = 0; i < 6; i++) {
            double a = i * Mth.TWO_PI / 6 + random.nextDouble() * 0.5;
            BoltStrike.between(mid, mid.add(Math.cos(a) * radius * 1.2, spread(radius * 0.5), Math.sin(a) * radius * 1.2),
                    seed + i * 53L).width(0.09f).life(6).forks(2).spawn();
        }

        Impact.at(level, mid, seed ^ 0xf4L).caster(e)
                .thunder()
                .flash(1.3f).sparks(36, 0.7f).embers(30)
                .smoke(12, 0x1A1030, 1.3f).debris(16, 0.24f)
                .trauma(0.95f, 0.12f, 5f)
                .hitStop(3).fov(0.1f).lens(1f)
                .screenFlash(0.3f)
                .play();
        GroundWave.at(at.x, at.y, at.z, radius * 2.6f, 14)
                .strength(1.4f).ring(0xF3E8FF, 0.9f)
                .air(mid.y, radius * 1.8f)
                .dust(18, shade(VfxWorld.groundColour(level, at.x, at.y - 0.5, at.z)), radius * 0.6f, 0.34f,
                        seed ^ 0xf5L)
                .spawn();
        // the scar: scorch, a dark scorch ring and violet cracks on the ground
        float rot = random.nextFloat() * (float) Math.PI * 2;
        // Scorch, ring and cracks sit at 0.03, 0.032 and 0.036 so they layer in that order. The
        // scorch and cracks share one rotation.
        VfxParticles.emit(VfxPresets.SCORCH, at.x, at.y + 0.03, at.z, 0, 0, 0).size(radius * 2.4f).rotation(rot).life(1.8f);
        VfxParticles.emit(VfxPresets.SCORCH_RING, at.x, at.y + 0.032, at.z, 0, 0, 0)
                .size(radius * 2.2f).tint(0x07050C).alpha(0.95f);
        VfxParticles.emit(VfxPresets.CRACKS_VIOLET, at.x, at.y + 0.036, at.z, 0, 0, 0)
                .size(radius * 2.4f).rotation(rot).life(1.4f);
        int embers = VfxSettings.count(14);
        for (int i = 0; i < embers; i++) {
            VfxParticles.emit(VfxPresets.EMBER, at.x + spread(radius), at.y + 0.3, at.z + spread(radius),
                    spread(0.06), 0.06 + random.nextDouble() * 0.1, spread(0.06)).life(1.4f);
        }
        // ground chunks flung by the wave, skipped for the first-person caster
        if (!firstPersonCaster()) {
            // Chunks would fly through the first-person camera, so only other views get them.
            VfxManager.add(new FloorDebrisEffect(level, at, 8, 0.3f, 0.7f, 80, seed ^ 0xf6L));
        }
        VeilAuraCinematic.pulseOf(e);
        SoundDesign.play(at, SeiryuSounds.RUSH_FINISHER, 2.2f, 0.95f, true,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 0.9f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.9f, 0.8f));
    }

    // ── Tick ───────────────────────────────────────────────────────────────

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // Fades particles near the camera so the caster's own effects don't fill the screen.
        if (firstPersonCaster()) VfxParticles.nearFade(3f);

        // The crouch only plays until the first event or until age passes max(1, extra) + 2.
        if (anticipating && age <= Math.max(1, params.extra()) + 2) tickCrouch(e);

        // trails follow the root at the body
        if (dashLeft >= 0) {
            float t = VfxClock.time();
            // The heads must be filled before tickDash, which emits its puffs and sparks from
            // headA and headB.
            streakHead(x, y, z, headA, headB);
            if (streakA != null) streakA.push(headA[0], headA[1], headA[2], t);
            if (streakB != null) streakB.push(headB[0], headB[1], headB[2], t);
        }
        if (dashLeft >= 0) {
            tickDash(level);
            dashLeft--;
        }

        // The dome lives ages 0 to 12 and goes idle at 13. Render clamps p, so at 12 it is fully
        // transparent.
        if (sphere >= 0) {
            sphere++;
            if (sphere > 12) sphere = -1;
        }

        if (darken >= 0) {
            darken++;
            float ex = exposure();
            if (ex > 0) {
                // k ramps up over 3 ticks and then fades over 12. darken 1 gives 0.33, 3 gives 1,
                // 9 gives 0.5, 15 gives 0.
                float k = darken < 3 ? darken / 3f : Math.max(0, 1f - (darken - 3) / 12f);
                VfxPost.grade(DARK_GRADE, 0.55f * k * ex);
                VfxPost.vignette(0.35f * k * ex);
            }
            if (darken > 16) darken = -1;
        }

        // The cinematic ends LINGER ticks after the last dash, claw or finisher, or after the
        // constructor's age if none came.
        if (age - lastEvent > LINGER) finish();
    }

    /** Streak emitter points on either side of the body, at two heights. */
    private void streakHead(double bx, double by, double bz, double[] a, double[] b) {
        // A and B sit on opposite sides of the body along the perpendicular (-facingZ, facingX). A
        // is 0.35 out at 45% height, B is 0.3 out at 28%.
        a[0] = bx - facingZ * 0.35; a[1] = by + height * 0.45; a[2] = bz + facingX * 0.35;
        b[0] = bx + facingZ * 0.3;  b[1] = by + height * 0.28; b[2] = bz - facingX * 0.3;
    }

    private void tickCrouch(@Nullable Entity e) {
        if (e == null) return;
        // live hand anchors of the caster
        HybridAnchors.get(e, 0, 1f, anchor3); Vec3 right = new Vec3(anchor3.x, anchor3.y, anchor3.z);
        HybridAnchors.get(e, 1, 1f, anchor3); Vec3 left  = new Vec3(anchor3.x, anchor3.y, anchor3.z);
        if (veiled) {
            // crackling bolts between the hands, with sparks at each hand
            BoltStrike.between(right, left, seed + age * 11L)
                    .width(0.1f).life(2).forks(2).rough(0.3f).rejitter(1)
                    .endGlow(0.8f)
                    .spawn();
            if (age % 2 == 0) {
                BoltStrike.between(left, right.add(spread(0.4), spread(0.4), spread(0.4)),
                                seed + age * 13L)
                        .width(0.05f).life(2).forks(1).rough(0.35f).endGlow(0f)
                        .spawn();
            }
            for (Vec3 w : new Vec3[]{right, left}) {
                VfxParticles.emit(VfxPresets.GLOW, w.x, w.y, w.z, 0, 0, 0).size(1.1f).tint(0xB66CFF).alpha(0.7f);
                VfxParticles.emit(VfxPresets.THUNDER_SPARK, w.x, w.y, w.z,
                        spread(0.15), 0.1, spread(0.15));
            }
        } else {
            // flame tongues and an orange glow in each hand
            for (Vec3 w : new Vec3[]{right, left}) {
                VfxParticles.emit(VfxPresets.FIRE_TONGUE, w.x + spread(0.1), w.y + spread(0.1), w.z + spread(0.1),
                        spread(0.03), 0.05, spread(0.03)).size(1.1f);
                VfxParticles.emit(VfxPresets.GLOW, w.x, w.y, w.z, 0, 0, 0)
                        .size(1f).tint(FIRE_ORANGE).alpha(0.6f);
            }
        }
        // the local player's camera closes in during the charge
        if (local()) CameraDirector.dolly(0.93f, 0.4f);
    }

    private void tickDash(ClientLevel level) {
        // Trailing dust only while the body is within 2.5 blocks above a found ground height.
        if (!Double.isNaN(groundY) && y - groundY < 2.5) {
            int dust = VfxSettings.count(2);
            for (int i = 0; i < dust; i++) {
                VfxParticles.emit(VfxPresets.DUST, x + spread(0.5), groundY + 0.2, z + spread(0.5),
                        -facingX * 0.08 + spread(0.04), 0.03, -facingZ * 0.08 + spread(0.04))
                        .tint(shade(VfxWorld.groundColour(level, x, groundY - 0.5, z)))
                        .size(0.8f);
            }
        }
        // exhaust puff at the upper streak head
        VfxParticles.emit(veiled ? VfxPresets.THUNDER_PUFF : VfxPresets.FIRE_PUFF,
                headA[0], headA[1], headA[2], -facingX * 0.1, 0.02, -facingZ * 0.1).size(0.8f);
        if (veiled) {
            // sparks trailing from the lower streak head
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, headB[0], headB[1], headB[2],
                    -facingX * 0.3 + spread(0.1), 0.1, -facingZ * 0.3 + spread(0.1));
        }
        // speed lines ahead of the local camera, flowing backward
        if (local()) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            int n = VfxSettings.count(3);
            for (int i = 0; i < n; i++) {
                // Lines spawn 2.2 to 4.4 to either side and 4 to 7 ahead of the camera, moving
                // backward past it.
                double side = (random.nextBoolean() ? 1 : -1) * (2.2 + random.nextDouble() * 2.2);
                double px = cam.x + facingX * (4 + random.nextDouble() * 3) - facingZ * side;
                double pz = cam.z + facingZ * (4 + random.nextDouble() * 3) + facingX * side;
                double py = cam.y + spread(2.2);
                VfxParticles.emit(VfxPresets.SPEED_LINE, px, py, pz,
                        -facingX * 1.2, 0, -facingZ * 1.2)
                        .tint(veiled ? 0xD8C8FF : 0xFFE8D0).alpha(0.3f);
            }
        }
    }

    // ── Render ─────────────────────────────────────────────────────────────

    @Override
    public void render(VfxFrame f) {
        // The fade counts from the last event, so a claw right after the dash restarts the
        // six-tick streak fade.
        float since = age - lastEvent + f.partial;
        float fade = dashLeft >= 0 ? 1f : Math.max(0f, 1f - since / 6f);

        // After the dash ends, the ribbons keep drawing at the last interpolated head left in
        // liveA and liveB.
        if (fade > 0.01f && !firstPersonCaster() && dashTicks > 0) {
            // pushed in tick(); the head position is interpolated here into
            // separate buffers
            if (dashLeft >= 0) {
                float p = f.entityPartial;
                streakHead(rx(p), ry(p), rz(p), liveA, liveB);
            }
            if (streakA != null) streakA.render(f, liveA[0], liveA[1], liveA[2], fade);
            if (streakB != null) streakB.render(f, liveB[0], liveB[1], liveB[2], fade);
        }

        if (sphere >= 0 && f.allowMesh()) {
            float p = Mth.clamp((sphere + f.partial) / 12f, 0f, 1f);
            // ease-out growth
            float r = sphereRadius * (0.5f + 0.6f * (1f - (1f - p) * (1f - p)));
            // full alpha for the first 20%, then fading out
            float a = p < 0.2f ? 1f : (1f - p) / 0.8f;
            float cx = f.rx(sx), cy = f.ry(sy), cz = f.rz(sz);
            // The tiny offset keeps the division finite when the camera sits at the dome centre.
            float d = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1.0e-4f;
            // inside the dome: full sphere around up; outside: hemisphere facing the camera
            boolean inside = d < r * 1.05f;
            float ax = inside ? 0 : -cx / d, ay = inside ? 1 : -cy / d, az = inside ? 0 : -cz / d;
            float cap = inside ? Mth.PI : Mth.PI * 0.5f;
            MeshWriter.dome(f.mesh(MeshTex.NOISE), cx, cy, cz, ax, ay, az, r, cap,
                    8, 24, f.time * 0.02f, 0f, 2f, 1f, MeshWriter.argb(0xFFFFFF, a), 1.2f, 1,
                    2.6f, 0f, 1f);
            // crackling shell just inside, with a random texture offset every frame
            if (f.allowMesh()) MeshWriter.dome(f.mesh(MeshTex.CRACKLE), cx, cy, cz, ax, ay, az, r * 0.97f, cap, 8, 24,
                    random.nextFloat(), random.nextFloat(), 2f, 1f,
                    MeshWriter.argb(0xFFFFFF, a), 1.3f, 1, 3f, 0f, 0f);
        }
    }

    @Override
    public void removed() {
        // Returns the ribbons' buffers. Either may be null if create failed.
        if (streakA != null) streakA.release();
        if (streakB != null) streakB.release();
    }
}
