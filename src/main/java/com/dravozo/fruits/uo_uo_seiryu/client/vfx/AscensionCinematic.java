package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draconic Ascension cinematic, in four parts.
 *
 * <ol>
 *   <li><b>Charge.</b> While the dragon crouches, flames pulse at the flaring anchors, embers drift
 *       in, the ground glows beneath it and a dolly zoom deepens for the local view.</li>
 *   <li><b>Launch.</b> A ground wave and fire puffs at take-off, with a camera punch.</li>
 *   <li><b>Flight.</b> Fire ribbons stream off the body and tail under a warm colour grade.</li>
 *   <li><b>Strike.</b> On impact, an explosion, flame arcs, a ground wave and a column of fire.</li>
 * </ol>
 */
public class AscensionCinematic extends HybridCinematic {

    /** Where the dragon flares (it pulses during the crouch). */
    private static final int[] FLARING = {0, 1, 2};

    /** Warm colour grade applied during the flight. */
    private static final int WARM_GRADE = 0xFFE2BC;

    private final int launchAt;
    /** Ticks of flight left, or {@code -1} before launch. */
    private int flightLeft = -1;
    /** Ticks since landing, or {@code -1}. */
    private int landed = -1;
    private Vec3 pillar = Vec3.ZERO;
    /**
     * Only facingZ is initialised, so facing is (0, 1) until a launch with horizontal travel sets
     * it.
     */
    private float facingX, facingZ = 1F;

    @Nullable
    private final Ribbon trail;
    @Nullable
    private final Ribbon tailTrail;
    @Nullable
    private VfxSound swell;

    /** Ticks after landing before the cinematic finishes. */
    private static final int AFTER = 50;

    public AscensionCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Launch tick from the clip's "launch" marker, falling back to the supplied value.
        GeoAnimation clip = GeoResources.animation(UoUoSeiryu.anim("hybrid/draconic_ascension"));
        // At least 1, so the charge ratios a / launchAt and age / launchAt stay finite.
        this.launchAt = Math.max(1, Math.round(
                clip != null ? clip.marker("launch", params.extra()) : params.extra()));
        // The flight trail, scaled with the dragon's size.
        trail = Ribbon.create(36);
        if (trail != null) {
            // Width follows the dragon's height. A height of 3.6 gives 0.7.
            trail.look(0.6F * height / 3.6F + 0.1F, 16F, 1.35F, 0.30F, 1.7F, 0)
                    .texture(MeshTex.FLAME_RIBBON, 0.20F);
        }
        tailTrail = Ribbon.create(24);
        if (tailTrail != null) {
            tailTrail.look(0.3F, 10F, 1.3F, 0.40F, 2.0F, 0).texture(MeshTex.FLAME_RIBBON, 0.26F);
        }
        // The rising charge hum, drawn out over the crouch and ending once flight or landing begins.
        Entity e = anchor.entity(level);
        // Without an entity or a positive charge time, the crouch is skipped. flightLeft 0 makes
        // tickCrouch never run, and swell stays null.
        if (e != null && params.extra() > 0) {
            // Volume ramps from 0.3 to 1.0 and pitch from 0.8 to 1.1 over the crouch. The sound
            // lasts launchAt + 4 ticks and stops early once the effect is done, flight starts or
            // the strike lands.
            swell = VfxSound.play(SeiryuSounds.ASCENSION_CHARGE.get(), e, e.position(), false,
                    a -> 0.3F + 0.7F * Math.min(1F, a / (float) launchAt),
                    a -> 0.8F + 0.3F * Math.min(1F, a / (float) launchAt),
                    launchAt + 4, () -> !isDone() && flightLeft < 0 && landed < 0);
        } else {
            // 0 means neither crouching nor flying, so tick runs no trail work until an impact
            // arrives.
            flightLeft = 0;
        }
    }

    /**
     * Starts the flight from {@code from} towards {@code to}, burning the trails for
     * {@code flight} ticks.
     */
    public void launch(ClientLevel level, Vec3 from, Vec3 to, int flight) {
        if (swell != null) {
            swell.end();
        }
        // Even a flight of 0 or less burns the trails for at least 3 ticks.
        flightLeft = Math.max(1, flight) + 2; // two extra ticks of trail
        Vec3 d = to.subtract(from);
        // Facing uses horizontal travel only. Under 0.001 blocks the previous facing is kept
        // rather than dividing by a near-zero length.
        double dl = Math.sqrt(d.x * d.x + d.z * d.z);
        if (dl > 0.001) {
            facingX = (float) (d.x / dl);
            facingZ = (float) (d.z / dl);
        }
        // A dust ring and fire puffs kick off the ground at take-off.
        double gy = VfxWorld.ground(level, from.x, from.y + 0.5, from.z, 4);
        // A NaN ground height skips the take-off dust ring and fire puffs.
        if (!Double.isNaN(gy)) {
            GroundWave.at(from.x, gy, from.z, 3F, 10).strength(1.1F).ring(0xFFFFFF, 0.7F)
                    .dust(14, shade(VfxWorld.groundColour(level, from.x, gy - 0.5, from.z)),
                            0.7F, 0.32F, 0.7F, seed ^ 0xa5L)
                    .spawn();
            int puffs = VfxSettings.count(14);
            for (int i = 0; i < puffs; i++) { // a ring of fire puffs around the take-off
                // Puffs are spaced evenly around the circle with up to 0.3 radians of jitter.
                double a = Mth.TWO_PI * i / puffs + random.nextDouble() * 0.3;
                VfxParticles.emit(VfxPresets.FIRE_PUFF, from.x + Math.cos(a) * 0.6,
                        gy + 0.3, from.z + Math.sin(a) * 0.6,
                        Math.cos(a) * 0.3, 0.04, Math.sin(a) * 0.3).size(0.9F);
            }
        }
        // The take-off punch, scaled by exposure: a dolly snap, an FOV pop, a shake and a radial
        // blur (weaker in first person).
        float ex = exposure();
        if (ex > 0F) {
            float lens = firstPersonCaster() ? 0.4F : 1F;
            CameraDirector.snapDolly();
            CameraDirector.fovPunch(0.08F * ex);
            CameraDirector.shake(0.3F * ex, 0.1F, 1.8F, 3.0F);
            VfxPost.radialBlur(to.add(0, 1, 0), 0.14F * ex * lens);
        }
        SoundDesign.play(from, SeiryuSounds.ASCENSION_LAUNCH,
                1.3F, 1F, SoundDesign.layer(DFSounds.LAYER_WIND, 0.9F, 1.1F),
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.7F, 1.2F));
    }

    /** Lands the strike at {@code at}: impact burst, flame arcs, ground wave and the fire pillar. */
    public void impact(ClientLevel level, Vec3 at, float radius) {
        if (swell != null) {
            swell.end(); // the charge hum hands off to the strike
        }
        // Ends the flight and starts the landing countdown. With landed at 0 or above, the crouch
        // cannot resume.
        flightLeft = -1;
        landed = 0;
        pillar = at;
        Entity e = caster(level);
        Vec3 mid = at.add(0, 1, 0);
        Impact.at(level, mid, seed ^ 0x1aL)
                .caster(e)
                .flash(1F).glow(0xFFF4C2).sparks(20, 0.55F).embers(14).debris(14, 0.22F)
                .decal(radius * 2.1F)
                .trauma(0.72F, 0.1F, 4F).hitStop(2).fov(0.1F).lens(0.55F)
                .play();
        // A spark starburst so the strike bursts rather than just flashing.
        for (int i = 0; i < VfxSettings.count(22); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double sp = 0.8 + random.nextDouble() * 0.6;
            VfxParticles.emit(VfxPresets.SPARK, mid.x, mid.y, mid.z, Math.cos(a) * sp,
                    0.05 + random.nextDouble() * 0.2, Math.sin(a) * sp).heat(1.5F).size(2F).life(0.5F);
        }
        // Flame arcs doming over the blast.
        ArcBurst.at(at.add(0, 0.12, 0), seed ^ 0x51L)
                .arcs(5).radius(0.7F, radius * 2.6F).life(16).spin(0.6F)
                .arc(Mth.PI * 1.6F).tilt(0F, 0.1F)
                .colour(MeshTex.FLAME_RIBBON, 0xFFFFFF, 0.55F).alpha(1F).points(48).spawn();
        ArcBurst.at(at.add(0, 0.7, 0), seed ^ 0x52L) // a second, weaker counter-arc for asymmetry
                .arcs(2).radius(0.6F, radius * 1.4F).life(12).spin(-0.75F)
                .arc(Mth.PI * 1.1F).tilt(0.18F, 0.35F)
                .colour(MeshTex.FLAME_RIBBON, 0xFFFFFF, 0.30F).alpha(0.75F).spawn();
        GroundWave.at(at.x, at.y, at.z, radius * 2.6F, 14).strength(1.5F)
                .ring(0xFFFFFF, 0.3F).air(mid.y, radius * 1.4F)
                .dust(12, shade(0xE6E2EA), 1F, 0.5F, 0.5F, seed ^ 0x53L).spawn();
        // The impact sound, layered with a boom and an impact thud.
        SoundDesign.play(at, SeiryuSounds.ASCENSION_IMPACT,
                1.8F, 0.9F, SoundDesign.layer(DFSounds.LAYER_BOOM, 1F, 0.9F),
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.9F, 0.8F));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // In first person, fade particles near the camera so the fire doesn't fill the screen.
        if (firstPersonCaster()) {
            VfxParticles.nearFade(3.5F);
        }
        float t = VfxClock.time();

        // State by field: both at -1 means crouching, flightLeft > 0 means flying, and landed >= 0
        // means the strike has landed.
        if (flightLeft < 0 && landed < 0) {
            tickCrouch(e);
        }
        if (flightLeft > 0 && e != null) {
            flightLeft--;
            // anchor3 is a shared scratch vector. Each trail and its particles must use it before
            // it is overwritten by the next anchor lookup.
            HybridAnchors.get(e, 4, 1F, anchor3); // main trail anchor
            if (trail != null) {
                trail.push(anchor3.x, anchor3.y, anchor3.z, t);
            }
            // Fire and embers streaming back against the flight direction.
            VfxParticles.emit(VfxPresets.FIRE_TONGUE,
                    anchor3.x + spread(0.2), anchor3.y + spread(0.2), anchor3.z + spread(0.2),
                    -facingX * 0.1, 0.02, -facingZ * 0.1).size(1.2F);
            VfxParticles.emit(VfxPresets.EMBER, anchor3.x, anchor3.y, anchor3.z,
                    spread(0.08), spread(0.05), spread(0.08));
            HybridAnchors.get(e, 2, 1F, anchor3); // tail trail anchor
            if (tailTrail != null) {
                tailTrail.push(anchor3.x, anchor3.y, anchor3.z, t);
            }
            float ex = exposure();
            if (ex > 0F) {
                VfxPost.grade(WARM_GRADE, 0.2F * ex);
            }
        }
        // landed counts from 1. The pillar grows over 12 ticks to 6.5 blocks above its 0.4 base,
        // the glow fades over 30 ticks, and the cinematic finishes at landed 51.
        if (landed >= 0) {
            landed++;
            if (landed <= 12) { // a column of fire growing up from the strike
                float grow = landed / 12F;
                for (int i = 0; i < VfxSettings.count(3); i++) {
                    double h = random.nextDouble() * 6.5 * grow;
                    VfxParticles.emit(VfxPresets.FIRE_TONGUE, pillar.x + spread(0.12), pillar.y + 0.4 + h,
                            pillar.z + spread(0.12), spread(0.02), 0.32 + random.nextDouble() * 0.2, spread(0.02))
                            .size(0.9F).heat(1.1F);
                }
                VfxParticles.emit(VfxPresets.FIRE_PUFF, pillar.x, pillar.y + 0.4, pillar.z,
                        spread(0.02), 0.4, spread(0.02)).size(0.6F).heat(1.2F);
            }
            if (landed < 30) { // a ground glow fading out on the strike
                VfxParticles.emit(VfxPresets.GROUND_GLOW, pillar.x, pillar.y + 0.04, pillar.z, 0, 0, 0)
                        .size(5.0f).tint(0xFF7A1A).alpha(0.6f * (1F - landed / 30F));
            }
            if (landed > AFTER) {
                finish();
            }
        }
        // Timeout when no impact arrives within 60 ticks after the expected launch tick.
        if (age > launchAt + 60 && landed < 0) {
            finish(); // no landing arrived in time
        }
    }

    private void tickCrouch(@Nullable Entity e) {
        // Charge progress: 0 at the start of the crouch, 1 from the launch tick on.
        float p = Math.min(1F, age / (float) launchAt);
        if (e != null) {
            for (int id : FLARING) { // a pulsing fire at each flaring joint
                HybridAnchors.get(e, id, 1F, anchor3);
                for (int i = 0; i < VfxSettings.count(1 + 2 * p); i++) {
                    VfxParticles.emit(VfxPresets.FIRE_TONGUE, anchor3.x + spread(0.15),
                            anchor3.y + spread(0.15), anchor3.z + spread(0.15),
                            spread(0.03), 0.04 + 0.05 * p, spread(0.03)).size(0.7F + 0.6F * p);
                }
                VfxParticles.emit(VfxPresets.GLOW, anchor3.x, anchor3.y, anchor3.z,
                        0, 0, 0).size(0.8f + 1.3f * p).tint(0xFF7A1A).alpha(0.6f + 0.4f * p);
            }
        }
        // Embers drifting in from around the caster.
        for (int i = 0; i < VfxSettings.count(2 + 3 * p); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Embers start 0.3 to 0.55 of the dragon's height from its centre. Each tick they move
            // 8% of their offset back toward it.
            double r = height * (0.3 + random.nextDouble() * 0.25);
            double px = x + Math.cos(a) * r;
            double pz = z + Math.sin(a) * r;
            double py = y + 0.2 + random.nextDouble() * height * 0.6;
            VfxParticles.emit(VfxPresets.EMBER, px, py, pz, (x - px) * 0.08, 0.02, (z - pz) * 0.08)
                    .heat(1.1F);
        }
        // A ground glow under the caster while near the floor.
        if (onFloor(2)) {
            VfxParticles.emit(VfxPresets.GROUND_GLOW, x, groundY + 0.04, z, 0, 0, 0)
                    .size(height * (0.9f + 0.6f * p)).tint(0xFF7A1A).alpha(0.3f + 0.35f * p);
        }
        // A dolly zoom for the local view, deepening with the charge.
        if (local()) {
            // Zooms to a factor of 0.94 at full charge.
            CameraDirector.dolly(1F - 0.06F * p, 0.3F);
        }
    }

    @Override
    public void render(VfxFrame f) {
        // Ribbons are not drawn for the caster's own first-person view.
        if (firstPersonCaster()) {
            return;
        }
        Entity e = caster();
        if (e == null) {
            return;
        }
        boolean flying = flightLeft > 0;
        // Fade is 1 while flying and drops linearly to 0 over 14 ticks after landing (0.5 at
        // landed 7). It is 0 while crouching, or once a flight runs out without landing, so
        // nothing is drawn then.
        float fade = flying ? 1F : (landed >= 0 ? Math.max(0F, 1F - (landed + f.partial) / 14F) : 0F);
        if (fade <= 0.01F) {
            return;
        }
        if (trail != null) {
            // Uses the entity's render partial so the ribbon head matches the drawn pose. Anchors
            // 4 and 2 are the same ones sampled in tick.
            HybridAnchors.get(e, 4, f.entityPartial, anchor3);
            trail.render(f, anchor3.x, anchor3.y, anchor3.z, fade);
        }
        if (tailTrail != null) {
            HybridAnchors.get(e, 2, f.entityPartial, anchor3);
            tailTrail.render(f, anchor3.x, anchor3.y, anchor3.z, fade);
        }
    }

    @Override
    public void removed() {
        // Releases both ribbons and ends the charge hum, whichever state the cinematic ended in.
        if (trail != null) {
            trail.release();
        }
        if (tailTrail != null) {
            tailTrail.release();
        }
        if (swell != null) {
            swell.end(); // never leave the charge hum ringing after the VFX is gone
        }
    }
}
