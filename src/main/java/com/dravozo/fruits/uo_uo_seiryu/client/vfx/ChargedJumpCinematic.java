/*
 * Runs a client-side charged-jump effect bound to an anchored entity, driven by three counters,
 * launched, landed and cancelled, each -1 until its event happens. Each tick, tick() picks one
 * branch in priority order: cancelled lingers then finishes, landed counts down and fades the
 * trails, launched runs flight(), otherwise coil() builds the charge. Outside code finds the live
 * instance through of() and then calls launch(), land() or cancel(). land() also works without a
 * prior launch(). render() draws the charge band or the trails from the same counters, and
 * removed() stops the charge sound and releases the ribbons.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The charged jump.
 *
 * Phases: **COIL** (following the rider): thunder gathering under the feet —
 * a swelling GROUND_GLOW, CRACKS_VIOLET laid at each third of the charge,
 * bolts arcing from the legs to the ground, puffs/sparks/motes, a band ring,
 * a swelling charge sound, the camera pulling in and a creeping vignette.
 * A full charge adds a flare, a glow, a ring and a crackle.
 *
 * Then **LAUNCH**: an impact burst with ground bolts, streamers along the
 * launch direction, shock rings, a dust fan, a camera punch and layered sound.
 *
 * Then **FLIGHT**: flame ribbons at the feet and shoulders, speed lines and
 * an occasional thunder mote.
 *
 * Then **LAND**: a smaller impact scaled by the fall, ground bolts, a shock
 * ring, dust and layered sound.
 */
public class ChargedJumpCinematic extends HybridCinematic {

    /**
     * Tag passed to every coil camera shake call.
     */
    private static final int TAG_COIL = 0x7E41;
    private static final int GRADE = 0x9A8CC8; // overloaded violet

    /**
     * Charge window in ticks, taken from params.power() rounded and kept at least 1, so every
     * division by it is safe; a power of 0.3 rounds to 0 and becomes 1.
     */
    private final int chargeTicks;
    /**
     * -1 before launch; launch() or land() sets it to 0, and flight() then counts it up once per
     * tick as the flight age.
     */
    private int launched = -1;
    /**
     * -1 until land(); afterwards counts ticks since landing, and the effect finishes once it
     * passes 30.
     */
    private int landed = -1;
    /**
     * Holds the age at which cancel() was called, or -1 if it was not.
     */
    private int cancelled = -1;
    /**
     * Set once, when charge progress first reaches 1. It then makes the glow pulse, doubles the
     * leg bolts, adds ground sparks and brightens the band ring.
     */
    private boolean full;
    /**
     * Number of crack decals laid so far, from 0 to 3.
     */
    private int cracks;
    private float charge;

    /**
     * Ribbon.create may return null, so every use of the three trails checks for null first.
     */
    @Nullable private final Ribbon feetTrail;
    @Nullable private final Ribbon leftTrail;
    @Nullable private final Ribbon rightTrail;
    /**
     * The rising charge sound; endSwell() clears it so end() is called on it at most once.
     */
    @Nullable private VfxSound swell;
    /**
     * One band drawer, reused on every coil frame in render().
     */
    private final ShockRing.Band band = new ShockRing.Band();
    /**
     * Scratch position filled by Fx.groundAt; its Y is read right after the call to set debris
     * just above the found block.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * Trail intensity from 0 to 1. It is set to 1 at launch and eased toward a speed target in
     * flight. After landing it drops 0.25 per tick, reaching 0 four ticks after landing.
     */
    private float trailFade;

    public ChargedJumpCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Math.round and the floor of 1 keep chargeTicks positive.
        this.chargeTicks = Math.max(1, Math.round(params.power()));
        this.feetTrail = Ribbon.create(28);
        if (feetTrail != null) {
            // Trail width grows with scale(); a height of 1.8 gives scale 0.5 and a width of 0.33.
            feetTrail.look(0.5f * scale() + 0.08f, 7.0f, 1.25f, 0.6f, 2.0f, 1)
                    .texture(MeshTex.FLAME_RIBBON, 0.3f);
        }
        // The shoulder ribbons get fewer points than the feet ribbon and share one look, texture
        // and tint in the loop below.
        this.leftTrail = Ribbon.create(18);
        this.rightTrail = Ribbon.create(18);
        for (Ribbon r : new Ribbon[]{leftTrail, rightTrail}) {
            if (r != null) {
                r.look(0.07f * scale() + 0.02f, 8.0f, -1.0f, -1.0f, 0.6f, 0)
                        .texture(MeshTex.FLAME_RIBBON, 0.35f)
                        .tint(0xF0ECF8);
            }
        }
        // The charge sound starts only if the anchor resolves to an entity; otherwise swell stays
        // null.
        Entity e = anchor.entity(level);
        if (e != null) {
            // As the argument a goes from 0 to chargeTicks, volume rises from 0.3 to 1.0 and pitch
            // from 0.8 to 1.15, then both hold. The sound is capped at eight times the charge
            // window and stops once the effect is done, launched or cancelled.
            this.swell = VfxSound.play(SeiryuSounds.ASCENSION_CHARGE.get(), e, e.position(), false,
                    a -> 0.3f + 0.7f * Math.min(1.0f, a / (float) chargeTicks),
                    a -> 0.8f + 0.35f * Math.min(1.0f, a / (float) chargeTicks),
                    chargeTicks * 8,
                    () -> !isDone() && launched < 0 && cancelled < 0);
        }
    }

    /** The rider's active charged-jump cinematic, if any. */
    @Nullable
    public static ChargedJumpCinematic of(Entity e) {
        // Matches on followed entity with no landing and no cancel, so a launched instance that is
        // still airborne is found; this is how land() reaches it.
        return VfxDirector.find(ChargedJumpCinematic.class,
                c -> c.follows(e) && c.landed < 0
                        && c.cancelled < 0);
    }

    /**
     * Size factor from the body height; 3.6 gives 1.0, 1.8 gives 0.5, and 0.9 gives 0.25, which is
     * raised to the 0.3 floor.
     */
    private float scale() {
        return Math.max(0.3f, this.height / 3.6f);
    }

    /**
     * Uses the detected ground height when grounded within 2, else the entity's own y.
     */
    private double floor() {
        return onFloor(2) ? this.groundY : this.y;
    }

    /**
     * Idempotent: a second call finds swell null and does nothing.
     */
    private void endSwell() {
        if (swell != null) {
            swell.end();
            swell = null;
        }
    }

    /** Abandons the charge before launch. */
    public void cancel() {
        // The sound always ends, but the cancel time is recorded only once and only before launch,
        // so a launched jump ignores cancel().
        endSwell();
        if (launched < 0 && cancelled < 0) {
            cancelled = age;
        }
    }

    /** Plays the launch burst. */
    public void launch(ClientLevel level, Vec3 feet, Vec3 v, float charge) {
        // Stops the charge sound now rather than waiting for its keep-alive check.
        endSwell();
        // Resetting to 0 makes the next tick() run flight() instead of coil().
        this.launched = 0;
        this.charge = charge;
        this.trailFade = 1f;
        // Maps charge to a strength from 0.4 to 1.0, assuming charge runs 0 to 1; charge 0.5 gives
        // s = 0.7, which scales every burst below.
        float s = 0.4f + 0.6f * charge;
        float sc = scale();
        Entity e = caster(level);
        // Searches down for ground near the feet. A NaN result means none was found: the base
        // falls back to feet.y and the dust fan is skipped.
        double gy = VfxWorld.ground(level, feet.x, feet.y + 0.5, feet.z, 3);
        Vec3 base = new Vec3(feet.x, Double.isNaN(gy) ? feet.y : gy, feet.z);

        // The boom rig: flash + wave + thunder + dust + sparks + debris +
        // decal + trauma + FOV + lens + screen flash all in one call.
        Impact.at(level, base.add(0, 0.3, 0), seed ^ 0x3AL)
                .caster(e)
                .thunder()
                .flash(0.8f + 0.8f * s)
                .wave((3f + 5f * s) * sc, 12, 0xF3E8FF)
                .dust(Math.round(10 + 14 * s))
                .sparks(Math.round(14 + 18 * s), 0.5f)
                .debris(Math.round(6 + 10 * s), 0.25f)
                .decal((2.4f + 2.0f * s) * sc)
                .trauma(0.20f + 0.4f * s, 0.09f, 3f)
                .fov(0.10f * s)
                .lens(0.6f * s)
                .screenFlash(0.12f * s)
                .play();

        // Ground bolt crown: a star of thunder arcs.
        int arcs = 4 + Math.round(4 * s);
        // Random start angle, then arcs spaced a full turn apart evenly with jitter. With s = 0.7,
        // arcs = 4 + round(2.8) = 7.
        double turn = random.nextDouble() * 6.2831855f;
        for (int k = 0; k < arcs; k++) {
            double a = turn + (k * 6.2831855f / arcs) + spread(0.3);
            // Arc reach is 1.5 to 3.5 blocks, scaled by 0.6 + 0.6s and by the body scale.
            double d = (1.5 + random.nextDouble() * 2.0) * (0.6 + 0.6 * s) * sc;
            // Each arc gets its own seed, seed + 11k, so the arcs differ while staying tied to
            // this effect's seed.
            BoltStrike.between(base.add(0, 0.05, 0),
                            base.add(Math.cos(a) * d, 0.05, Math.sin(a) * d),
                            seed + 11L * k)
                    .width(0.08f * sc).life(6).forks(1).rough(0.22f)
                    .endGlow(0.4f).spawn();
        }
        // A couple of streamers along the launch direction.
        Vec3 dir = v.lengthSqr() > 1.0e-4 ? v.normalize() : new Vec3(0, 1, 0);
        // Two streamers end 2.5 and 4.0 scale units along the launch direction, with horizontal
        // jitter. The direction falls back to straight up when v is near zero, which avoids
        // normalizing a zero vector.
        for (int k = 0; k < 2; k++) {
            Vec3 to = base.add(dir.scale((2.5 + 1.5 * k) * sc))
                    .add(spread(0.6), 0, spread(0.6));
            // XOR with 31(k+3) keeps the streamer seeds apart from the arc seeds.
            BoltStrike.between(base.add(0, 0.1, 0), to, seed ^ (31L * (k + 3)))
                    .width(0.10f * sc).life(5).forks(2).rough(0.18f).endGlow(0.0f).spawn();
        }

        // A ground shock ring + a double ring along the launch direction.
        ShockRing.at(base.add(0, 0.4, 0), new Vec3(0, 1, 0))
                .radius(0.6f * sc, (4f + 4f * s) * sc).life(9)
                .strength(1.5f).band(0.3f).rim(0.2f, 0xF3E8FF).spawn();
        // The launch speed sets the drift of the direction rings, which move at 55% of the launch
        // velocity.
        double speed = v.length();
        for (int k = 0; k < 2; k++) {
            // Rings sit 1.0 and 2.2 scale units along dir; the second is wider, lasts longer and
            // is weaker.
            ShockRing.at(base.add(dir.scale((1.0 + 1.2 * k) * sc)), dir)
                    .radius((1.0f + 0.3f * k) * sc, (2.0f + 0.5f * k) * sc)
                    .life(7 + 2 * k).move(dir.scale(speed * 0.55))
                    .strength(1.1f - 0.2f * k).band(0.35f)
                    .rim(0.12f, 0xF3E8FF).spawn();
        }

        // A ground-scrape fan of material particles kicked back against the rider's track.
        double hl = Math.sqrt(v.x * v.x + v.z * v.z);
        // Needs a horizontal speed above 0.2, which also keeps the division by hl below away from
        // tiny values, and needs found ground.
        if (hl > 0.2 && !Double.isNaN(gy)) {
            // Dust is tinted from the colour of the ground block under the base.
            int dust = shade(VfxWorld.groundColour(level, base.x, base.y - 0.5, base.z));
            for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(10); i++) {
                // The horizontal velocity points opposite the rider's horizontal track, at 0.25 to
                // 0.55 blocks per tick plus jitter.
                VfxParticles.emit(VfxPresets.DUST,
                                base.x + spread(0.6), base.y + 0.2, base.z + spread(0.6),
                                -v.x / hl * (0.25 + random.nextDouble() * 0.3) + spread(0.08),
                                0.06 + random.nextDouble() * 0.08,
                                -v.z / hl * (0.25 + random.nextDouble() * 0.3) + spread(0.08))
                        .tint(dust).size(1.2f * sc);
            }
        }

        // Camera punch for the local rider.
        float ex = exposure();
        // Only the local rider's camera is touched, and only when exposure is positive; the punch
        // scales with both s and exposure.
        if (ex > 0f && local()) {
            CameraDirector.snapDolly();
            CameraDirector.fovPunch(0.06f * s * ex);
        }
        // A thunder launch: boom + thunder + wind layers.
        SoundDesign.play(base, SeiryuSounds.ASCENSION_LAUNCH, 1.4f, 0.95f,
                new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6f + 0.6f * s, 0.8f),
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.5f + 0.5f * s, 1.1f),
                SoundDesign.layer(DFSounds.LAYER_WIND, 1.0f, 1.0f)});
    }

    /** Fired when the rider lands with an accumulated fall distance. */
    public void land(ClientLevel level, Vec3 feet, float fall) {
        // Ending the sound here covers landing straight from the coil.
        endSwell();
        // A landing without a launch still marks launched, so render() stops drawing the coil
        // band.
        if (launched < 0) {
            launched = 0;
        }
        this.landed = 0;
        // Fall strength reaches full at 30 blocks. A fall of 9 gives 0.3, and a fall of 2 gives
        // 0.067, which is raised to 0.15.
        float s = Mth.clamp(fall / 30f, 0.15f, 1f);
        float sc = scale();
        Entity e = caster(level);
        double gy = VfxWorld.ground(level, feet.x, feet.y + 0.5, feet.z, 3);
        Vec3 base = new Vec3(feet.x, Double.isNaN(gy) ? feet.y : gy, feet.z);

        // hitStop applies only when s is above 0.6, that is falls over 18 blocks.
        Impact.at(level, base.add(0, 0.3, 0), seed ^ 0x4BL)
                .caster(e).thunder()
                .flash(0.6f + 0.9f * s)
                .wave((3f + 6f * s) * sc, 12 + Math.round(4 * s), 0xF3E8FF)
                .dust(Math.round(8 + 16 * s))
                .sparks(Math.round(10 + 20 * s), 0.5f)
                .debris(Math.round(4 + 12 * s), 0.20f + 0.1f * s)
                .decal((2f + 3f * s) * sc)
                .trauma(0.20f + 0.55f * s, 0.08f, 2f + 3f * s)
                .fov(0.04f + 0.10f * s)
                .lens(0.3f + 0.5f * s)
                .hitStop(s > 0.6f ? 2 : 0)
                .screenFlash(0.08f * s)
                .play();

        // A short crown of ground bolts.
        int arcs = 3 + Math.round(5 * s);
        // arcs = 3 + round(5s): s = 0.15 gives 4 and s = 1 gives 8. The seeds step by 17 so they
        // differ from the launch arcs.
        double turn = random.nextDouble() * 6.2831855f;
        for (int k = 0; k < arcs; k++) {
            double a = turn + (k * 6.2831855f / arcs) + spread(0.3);
            double d = (1.5 + random.nextDouble() * 2.5) * (0.6 + 0.6 * s) * sc;
            BoltStrike.between(base.add(0, 0.05, 0),
                            base.add(Math.cos(a) * d, 0.05, Math.sin(a) * d),
                            seed + 17L * k)
                    .width(0.09f * sc).life(7).forks(1).rough(0.22f)
                    .endGlow(0.5f).spawn();
        }
        // One upward ring whose outer radius grows with the fall.
        ShockRing.at(base.add(0, 0.35, 0), new Vec3(0, 1, 0))
                .radius(0.8f * sc, (3f + 5f * s) * sc).life(10)
                .strength(1.4f).band(0.3f).rim(0.18f, 0xF3E8FF).spawn();
        // The scattered ground material of the drop.
        if (!Double.isNaN(gy)) {
            int dust = shade(VfxWorld.groundColour(level, base.x, base.y - 0.5, base.z));
            // Dust count grows from 12 to 30 with s. Particles start on a ring 0.8 scale units out
            // and move outward along the same angle.
            for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(12 + 18 * s); i++) {
                double a = random.nextDouble() * 6.2831855f;
                double sp = 0.2 + random.nextDouble() * (0.25 + 0.3 * s);
                VfxParticles.emit(VfxPresets.DUST,
                                base.x + Math.cos(a) * 0.8 * sc, base.y + 0.2,
                                base.z + Math.sin(a) * 0.8 * sc,
                                Math.cos(a) * sp, 0.03, Math.sin(a) * sp)
                        .tint(dust).size((1.0f + 0.6f * s) * sc);
            }
        }
        // Volume rises and pitch drops as the fall grows; at s = 1 they are 1.8 and 0.85.
        SoundDesign.play(base, SeiryuSounds.ASCENSION_IMPACT,
                1.2f + 0.6f * s, 1.0f - 0.15f * s,
                new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5f + 0.8f * s, 0.8f),
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.4f + 0.5f * s, 1.0f),
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.8f, 0.9f)});
    }

    @Override
    public void tick(ClientLevel level) {
        // The base class updates age and position before the phase checks read them.
        super.tick(level);
        // A cancelled effect emits nothing more and finishes once more than 6 ticks have passed
        // since cancel().
        if (cancelled >= 0) {
            if (age - cancelled > 6) {
                finish();
            }
            return;
        }
        // Checked before launched because land() sets both counters.
        if (landed >= 0) {
            landed++;
            // Trails fade out over four ticks while the post-landing timer runs to 30.
            trailFade = Math.max(0f, trailFade - 0.25f);
            if (landed > 30) {
                finish();
            }
            return;
        }
        // Airborne: no coil work once launched.
        if (launched >= 0) {
            flight(level);
            return;
        }
        coil(level);
    }

    /** Phase 1: the charge under the feet. */
    private void coil(ClientLevel level) {
        // Ends a charge that was never launched or cancelled once age passes twenty charge
        // windows.
        if (age > chargeTicks * 20) {
            // Safety: give up far past the charge window.
            finish();
            return;
        }
        // Charge progress from 0 to 1; with chargeTicks 10, age 5 gives 0.5.
        float p = Math.min(1f, age / (float) chargeTicks);
        float sc = scale();
        double gy = floor();
        boolean floor = onFloor(2);
        // At full charge the glow alpha oscillates between 0.7 and 1.0; before that it stays
        // steady.
        float pulse = full ? 0.85f + 0.15f * Mth.sin(age * 1.3f) : 1f;

        // The grounded underfoot charge: the GROUND_GLOW swells, cracks
        // appear at each third of the charge.
        if (floor) {
            VfxParticles.emit(VfxPresets.GROUND_GLOW, x, gy + 0.04, z, 0, 0, 0)
                    .size((1.8f + 2.8f * p) * sc).tint(0xB66CFF)
                    .alpha((0.50f + 0.45f * p) * pulse);
            // A while loop so one tick can lay several cracks if progress jumps. The -0.01
            // tolerance puts the thresholds at about 0.323, 0.657 and 0.99; with chargeTicks 1,
            // all three appear on the first grounded tick.
            while (cracks < 3 && p >= (cracks + 1) / 3f - 0.01f) {
                cracks++;
                VfxParticles.emit(VfxPresets.CRACKS_VIOLET, x, gy + 0.035, z, 0, 0, 0)
                        .size((1.6f + 1.2f * cracks) * sc)
                        .rotation(random.nextFloat() * 6.2831855f)
                        .life(1.2f);
                SoundDesign.layerOnly(new Vec3(x, gy, z),
                        SeiryuSounds.LAYER_CRACKLE, 0.5f + 0.2f * cracks, 0.8f + 0.15f * cracks);
            }

            // Block debris in the material of the block underfoot, thrown up
            // around the charge disc — rising as p grows.
            if (age % 2 == 0) {
                // On even ticks, 1 to 4 debris pieces (before Fx.count scaling) land on a ring 0.8
                // to 2.2 scale units out.
                for (int i = 0; i < Fx.count(1 + Math.round(3 * p)); i++) {
                    double a = random.nextDouble() * 6.2831855f;
                    double d = (0.8 + random.nextDouble() * 1.4) * sc;
                    double px = x + Math.cos(a) * d;
                    double pz = z + Math.sin(a) * d;
                    BlockState ground = Fx.groundAt(level, px, gy - 0.5, pz, pos);
                    // Spots with no solid ground found are skipped.
                    if (ground == null) {
                        continue;
                    }
                    Fx.spawn(new BlockParticleOption(
                                    DFParticles.BLOCK_DEBRIS.get(), ground),
                            px, pos.getY() + 1.02, pz,
                            spread(0.03), 0.08 + random.nextDouble() * 0.10 * (0.5 + p), spread(0.03));
                }
            }

            // Ground dust drawn inward (ground material tint).
            int dust = shade(VfxWorld.groundColour(level, x, gy - 0.5, z));
            // Dust spawns 2.4 to 3.4 scale units out and moves inward toward the feet.
            for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(0.6f + p); i++) {
                double a = random.nextDouble() * 6.2831855f;
                double d = (2.4 + random.nextDouble()) * sc;
                VfxParticles.emit(VfxPresets.DUST,
                                x + Math.cos(a) * d, gy + 0.12, z + Math.sin(a) * d,
                                -Math.cos(a) * 0.09 * sc, 0.005, -Math.sin(a) * 0.09 * sc)
                        .tint(dust).size(0.6f * sc).alpha(0.5f).life(0.8f);
            }
            // A ring every seventh tick, at ages 3, 10, 17 and so on, growing stronger with
            // progress.
            if (age % 7 == 3) {
                ShockRing.at(new Vec3(x, gy + 0.3, z), new Vec3(0, 1, 0))
                        .radius(2.6f * sc, 0.5f * sc).life(7)
                        .strength(0.8f + 0.5f * p).band(0.4f)
                        .rim(0.08f, 0xB66CFF).spawn();
            }
        }

        // Forked bolts from the legs down to the ground around the feet.
        for (int k = 0; k < (full ? 2 : 1); k++) {
            // Cadence gate: bolts fire every tick once full or past half charge, otherwise on even
            // ticks; break skips the whole loop.
            if (age % (full || p > 0.5f ? 1 : 2) != 0) break;
            double a = random.nextDouble() * 6.2831855f;
            double b = random.nextDouble() * 6.2831855f;
            // Each bolt starts within 0.25 scale units of the centre, in the lower 35% of the
            // body, and ends 1.2 to 2.6 scale units out on the ground.
            Vec3 leg = new Vec3(x + Math.cos(a) * 0.25 * sc,
                    y + random.nextDouble() * height * 0.35,
                    z + Math.sin(a) * 0.25 * sc);
            double d = (1.2 + random.nextDouble() * 1.4) * sc;
            BoltStrike.between(leg,
                            new Vec3(x + Math.cos(b) * d, gy + 0.03, z + Math.sin(b) * d),
                            random.nextLong())
                    .width((0.07f + 0.06f * p) * sc).life(3).forks(1).rough(0.28f)
                    .endGlow(0.3f).spawn();
        }

        // Thunder puffs, sparks and motes around the body.
        for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(0.5f + p); i++) {
            double a = random.nextDouble() * 6.2831855f;
            double d = (0.5 + random.nextDouble() * 0.4) * sc;
            VfxParticles.emit(VfxPresets.THUNDER_PUFF,
                            x + Math.cos(a) * d,
                            gy + 0.1 + random.nextDouble() * 0.4 * sc,
                            z + Math.sin(a) * d,
                            -Math.sin(a) * 0.08 - Math.cos(a) * 0.02, 0.05 + 0.05 * p,
                            Math.cos(a) * 0.08 - Math.sin(a) * 0.02)
                    .size((0.35f + 0.25f * p) * sc).life(0.7f);
        }
        // Spark count runs from 1 to 3 with progress before VfxSettings scaling.
        for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(1f + 2f * p); i++) {
            double a = random.nextDouble() * 6.2831855f;
            double d = (0.6 + random.nextDouble() * 0.6) * sc;
            VfxParticles.emit(VfxPresets.THUNDER_SPARK,
                    x + Math.cos(a) * d, y + random.nextDouble() * height * 0.7,
                    z + Math.sin(a) * d, spread(0.05), 0.15 + random.nextDouble() * 0.2, spread(0.05));
        }
        if (full) {
            // Extra ground sparks appear only once the charge is full.
            for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(2f); i++) {
                VfxParticles.emit(VfxPresets.THUNDER_SPARK,
                        x + spread(0.8 * sc), gy + 0.1, z + spread(0.8 * sc),
                        spread(0.15), 0.10 + random.nextDouble() * 0.2, spread(0.15));
            }
        }
        for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count(1f + 2f * p); i++) {
            double a = random.nextDouble() * 6.2831855f;
            double d = height * (0.1 + random.nextDouble() * 0.15);
            // Motes rise close to the body, within a radius of 10% to 25% of its height.
            VfxParticles.emit(VfxPresets.THUNDER_MOTE,
                    x + Math.cos(a) * d, y + random.nextDouble() * height * 0.5,
                    z + Math.sin(a) * d, spread(0.02), 0.05 + random.nextDouble() * 0.06, spread(0.02));
        }

        // The overload threshold crossing — fires exactly once.
        if (!full && p >= 1f) {
            // Setting full inside the check makes this burst fire once. Progress reaches 1 when
            // age reaches chargeTicks.
            full = true;
            Vec3 mid = new Vec3(x, gy + 0.6 * sc, z);
            VfxParticles.emit(VfxPresets.THUNDER_FLARE, mid.x, mid.y, mid.z, 0, 0, 0)
                    .size(0.55f * sc).rotation(random.nextFloat() * 6.2831855f);
            VfxParticles.emit(VfxPresets.GLOW, mid.x, mid.y, mid.z, 0, 0, 0)
                    .size(3f * sc).tint(0xB66CFF).alpha(0.8f).life(0.6f);
            ShockRing.at(mid, new Vec3(0, 1, 0))
                    .radius(0.5f * sc, 2.6f * sc).life(7)
                    .strength(1f).band(0.35f).rim(0.15f, 0xF3E8FF).spawn();
            SoundDesign.play(mid, SeiryuSounds.LAYER_CRACKLE,
                    0.9f, 1.5f,
                    new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.35f, 1.6f)});
        }

        // The camera pulls in; vignette and grade creep; the shake grows with the charge.
        float ex = exposure();
        if (local()) {
            // The dolly is set every tick, with a target from 1.0 down to 0.85 as progress reaches
            // 1.
            CameraDirector.dolly(1f - 0.15f * p, 0.15f); // pulls IN
        }
        if (ex > 0f) {
            // Vignette and grade scale with both progress and exposure, so they are 0 at the start
            // of the charge.
            VfxPost.vignette(0.30f * p * ex);
            VfxPost.grade(GRADE, 0.18f * p * ex);
            if (age % 3 == 0) {
                // The shake is called every third tick; its strength and frequency rise with
                // progress.
                CameraDirector.shake(TAG_COIL, (0.04f + 0.14f * p) * ex, 0.06f, 0.6f + 1.2f * p, 3.5f);
            }
        }
    }

    /** Phase 2: flight — the flame trail + the speed lines. */
    private void flight(ClientLevel level) {
        // Counts flight ticks and ends the effect after 200 of them, even if the rider never
        // lands.
        this.launched = this.launched + 1;
        if (this.launched > 200) {
            finish(); // safety cap on the flight phase
            return;
        }
        // Drive the trail intensity from the actual speed.
        double vx = this.x - this.ox;
        double vy = this.y - this.oy;
        double vz = this.z - this.oz;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Maps speed 0.25 to 0 and 0.75 to 1; 0.5 gives 0.5.
        float target = (float) Mth.clamp((speed - 0.25) / 0.5, 0.0, 1.0);
        // Eases 30% of the gap per tick; going from 1 toward a target of 0.5 gives 0.85.
        this.trailFade = this.trailFade + (target - this.trailFade) * 0.3f;

        // The feet and shoulder trails.
        float t = VfxClock.time();
        float sc = scale();
        Entity e = caster(level);
        // From the yaw, (rx, rz) is a horizontal axis perpendicular to the facing direction, used
        // to set the two shoulder points apart.
        float yaw = e != null ? e.getYRot() * Mth.DEG_TO_RAD : 0f;
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        if (feetTrail != null) {
            // The trails take positions each tick stamped with the shared VFX clock time.
            feetTrail.push(x, y + 0.2 * sc, z, t);
        }
        if (leftTrail != null) {
            leftTrail.push(x - rx * 0.55 * sc, y + height * 0.72, z - rz * 0.55 * sc, t);
        }
        if (rightTrail != null) {
            rightTrail.push(x + rx * 0.55 * sc, y + height * 0.72, z + rz * 0.55 * sc, t);
        }

        // The speed lines streaming past.
        if (speed > 0.4) {
            // A first-person rider gets more lines, set farther out around eye height and three
            // ticks of motion ahead, so they stream past the view.
            boolean fp = this.firstPersonCaster();
            for (int i = 0; i < com.dravozo.client.vfx.VfxSettings.count((fp ? 5f : 3.5f) * trailFade); i++) {
                double a = random.nextDouble() * 6.2831855f;
                double d = (fp ? 1.5 + random.nextDouble() * 2.0 : 1.0 + random.nextDouble() * 1.5) * sc;
                double h = fp ? height * 0.9 + spread(1.5) : random.nextDouble() * height;
                VfxParticles.emit(VfxPresets.SPEED_LINE,
                                x + Math.cos(a) * d + vx * (fp ? 3 : 0), y + h + vy * (fp ? 3 : 0),
                                z + Math.sin(a) * d + vz * (fp ? 3 : 0),
                                -vx * 0.8, -vy * 0.8, -vz * 0.8)
                        .tint(0xE8E0FF).alpha(0.75f);
            }
            // An occasional thunder mote in the wake.
            if (random.nextFloat() < trailFade) {
                // Motes appear with probability equal to trailFade, so they thin out as the rider
                // slows.
                VfxParticles.emit(VfxPresets.THUNDER_MOTE,
                        x + spread(0.4 * sc), y + random.nextDouble() * height,
                        z + spread(0.4 * sc), spread(0.03), -0.02, spread(0.03));
            }
        }
    }

    @Override
    public void render(VfxFrame f) {
        // Fractional age gives smooth animation between ticks.
        float t = age + f.partial;
        // Interpolated entity position for this frame.
        double hx = rx(f.entityPartial);
        double hy = ry(f.entityPartial);
        double hz = rz(f.entityPartial);
        float sc = scale();

        // A grounded charge: a brightening band ring at the feet.
        if (launched < 0 && cancelled < 0 && onFloor(2)) {
            // Progress from the interpolated age, so the band brightens smoothly rather than once
            // per tick.
            float p = Math.min(1f, t / chargeTicks);
            // Band radius wobbles around 1.1 scale units. Its brightness runs from 0.25 to 0.7
            // with progress, multiplied by 1.2 when full. The return skips the trail branch during
            // the coil.
            band.draw(f, f.rx(hx), f.ry(groundY + 0.25), f.rz(hz),
                    1f, 0f, 0f, 0f, 0f, 1f,
                    (1.1f + 0.3f * Mth.sin(t * 0.8f)) * sc, 0.35f * sc,
                    (0.25f + 0.45f * p) * (full ? 1.2f : 1f), t * 0.1f);
            return;
        }

        // The flight trails, hidden from the first-person caster.
        if (launched >= 0 && trailFade > 0.01f && !firstPersonCaster()) {
            // The feet trail is drawn at full trailFade, offset 0.2 scale units up to match the
            // point that flight() pushes.
            if (feetTrail != null) {
                feetTrail.render(f, hx, hy + 0.2 * sc, hz, trailFade);
            }
            // Recomputes the same axis as flight(), so the drawn shoulder offsets match the pushed
            // ones.
            Entity e = caster();
            float yaw = e != null ? e.getYRot() * Mth.DEG_TO_RAD : 0f;
            double rx = -Mth.cos(yaw);
            double rz = -Mth.sin(yaw);
            if (leftTrail != null) {
                // The shoulder trails are drawn at 80% of the feet trail intensity.
                leftTrail.render(f, hx - rx * 0.55 * sc, hy + height * 0.72, hz - rz * 0.55 * sc, trailFade * 0.8f);
            }
            if (rightTrail != null) {
                rightTrail.render(f, hx + rx * 0.55 * sc, hy + height * 0.72, hz + rz * 0.55 * sc, trailFade * 0.8f);
            }
        }
    }

    @Override
    public void removed() {
        // Clean-up when the effect is removed: stops any charge sound still playing and releases
        // each ribbon that was created.
        endSwell();
        for (Ribbon r : new Ribbon[]{feetTrail, leftTrail, rightTrail}) {
            if (r != null) {
                r.release();
            }
        }
    }

    @Override
    public double cullDistance() {
        // The effect stays visible out to 128 blocks.
        return 128.0;
    }
}
