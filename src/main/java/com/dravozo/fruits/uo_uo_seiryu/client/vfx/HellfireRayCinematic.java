/*
 * Plays a client-side fireball-ray effect in a fixed order of phases: windup, then ray, then
 * collapse, then afterglow. The constructor reads the release and explode ticks from animation
 * markers and takes a horizontal facing from the cast direction. Server-driven calls then move the
 * phase on: release() starts the ray, hit() reacts to strikes and end() starts the collapse.
 * tick() follows the anchor entity and refreshes ground, light and wave ages, then hands off to
 * the per-phase method, which spawns particles, camera moves, post effects and sounds.
 * tickCollapse() runs explode() once and switches to the afterglow, and tickAfter() calls finish()
 * after AFTER_TICKS. render() draws the rings, the lance, the tail ribbon and the distortion quads
 * from state that tick() keeps, such as the previous and current position, the lance direction and
 * the lance length.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Hellfire ray: a charge with flaring anchors, a ray with three rotating flame rings and a
 * lance, then a collapse into an explosion and a short afterglow.
 */
public class HellfireRayCinematic extends Cinematic {

    // ── Palette ──
    public static final int   WHITE  = 0xFFF4C2;
    /**
     * Colours are packed 0xRRGGBB ints handed to tint(), flash() and grade(). For smoke and dust
     * they first pass through shade(), which darkens each channel by the local light.
     */
    public static final int   YELLOW = 0xFFD23F;
    public static final int   ORANGE = 0xFF7A1A;
    public static final int   RED    = 0xE8321E;
    /**
     * Every phase grades with this colour. Its strength climbs with the windup charge, holds
     * through the ray and the collapse, and drops to zero across the afterglow.
     */
    private static final int  WARM_GRADE = 0xFFE2BC;

    // ── Flame rings around the core: each is an arc on a tilted, precessing plane. ──
    private static final int    RINGS      = 3;
    /**
     * Sets the point count of each ring strip and the length of every scratch array. renderLance
     * reuses those arrays for 10-point strips, so this must stay at 10 or more.
     */
    private static final int    RING_POINTS = 44;
    /**
     * Each per-ring array is read with the ring index from 0 to RINGS - 1, so each one needs RINGS
     * entries.
     */
    private static final float[] RING_SCALE = {0.74F, 1.0F, 0.87F};       // radius scale
    private static final float[] RING_TILT  = {0.42F, 0.95F, 1.35F};      // ring-axis tilt
    /**
     * Sets the direction the head moves and the side the body trails on. ringPoint() and
     * renderRings() move back from the head by signum(speed) * along * RING_ARC.
     */
    private static final float[] RING_SPEED = {0.62F, -0.74F, 0.86F};     // head speed, sign = direction
    /**
     * The azimuth of the ring's axis moves by this much per unit of VfxClock time, which slowly
     * turns the ring plane around the vertical.
     */
    private static final float[] RING_PRECESS = {0.045F, -0.06F, 0.05F};  // axis drift /t
    /**
     * The angle in radians from a ring's head (along = 0) to its tail (along = 1), laid out
     * against the direction of travel.
     */
    private static final float  RING_ARC = 5.0893803F;
    /**
     * Length of the AFTER phase in ticks. It also sets how fast the tail ribbon, the warm grade
     * and the haze fade, and it extends the lifetime of the ray loop sound.
     */
    private static final int    AFTER_TICKS = 40;

    /** Shake tags for the ray hum and the hit kicks. */
    private static final int TAG_HUM = 19985, TAG_HIT = 19986;

    /** Anchors that flare while charging. */
    private static final int[] FLARING = {0, 1, 2};

    /**
     * Phases only move forward. release() takes WINDUP to RAY. end() takes WINDUP or RAY to
     * COLLAPSE, so a ray can be skipped completely. tickCollapse() takes COLLAPSE to AFTER once
     * phaseAge reaches explodeAt.
     */
    private enum Phase { WINDUP, RAY, COLLAPSE, AFTER }

    // ── Envelope ──
    private Phase phase = Phase.WINDUP;
    /**
     * Set to 0 at each phase change and raised at the start of each tick before dispatch, so the
     * first tick of a new phase sees 1. render() adds the frame partial to it.
     */
    private int phaseAge;
    /**
     * The number of ticks the windup charge p takes to climb from 0 to 1. It is never below 1, so
     * dividing by it is safe.
     */
    private final int windupTicks;
    /**
     * Collapse ticks before explode() runs. render() also divides by it to shrink the rings and
     * fade the lance.
     */
    private final int explodeAt;
    /**
     * The only use is as part of the loop sound's maximum duration, which is set in release().
     */
    private int rayTicks = 70;   // replaced by release()

    // ── Caster position and lance aim. ──
    private double x, y, z, ox, oy, oz;
    /**
     * A default until follow() copies the entity's bounding-box height. Each core position is y +
     * height * 0.5.
     */
    private float height = 3.6F;
    /**
     * NaN means ground() found no collision surface within 9 blocks below. Each reader checks for
     * NaN before using it.
     */
    private double groundY = Double.NaN;
    /**
     * A unit horizontal vector. It is set in the constructor and may be replaced by release() when
     * that call's direction has a horizontal part.
     */
    private float facingX, facingZ;          // aim plane
    private float lx, ly = -0.7F, lz = 0.7F; // beam direction, smoothed each ray tick
    private float olx, oly = -0.7F, olz = 0.7F; // previous sample — rendering lerps between the two
    /**
     * Targets 6, or a length clamped to 3.5..8 when the beam points down enough to meet known
     * ground. See aim().
     */
    private float lanceLength = 4.0F;         // distance to the ground along the beam, smoothed
    private float oLanceLength = 4.0F;
    /**
     * Set by hit() when it gets a target. A null target leaves the previous id in place.
     */
    private int   aimId = -1;                 // entity the lance is tracking
    private int   lastHitTick = -100;

    // ── Ground interaction. ──
    private double releaseWaveX, releaseWaveY, releaseWaveZ;
    /**
     * A value of -1 means no wave is shown. Otherwise it is the wave's age in ticks: tick() counts
     * it up and clears it after 14 (release) or 16 (blast) ticks.
     */
    private int releaseWave = -1, blastWave = -1;
    private double blastX, blastY, blastZ;

    /** Flame ribbon trailing anchor 2 after the release. */
    @Nullable private Ribbon tail;

    /** Swell during the windup and loop during the ray; null without an anchor entity. */
    @Nullable private VfxSound swell, loop;

    // ── Charge/ray interpolants. ──
    private float intensity = 0.6F;          // raised by hits, decays back toward 0.55
    /**
     * Starts at 0, so the first ray tick that qualifies leaves a scorch at once.
     */
    private int scorchTimer;

    // ── Overlay helpers. ──
    private final Vector3d anchor3 = new Vector3d();
    /**
     * Shared by the light sample in tick(), by ground() and by groundColour(). Each of them
     * overwrites it, so its value must not be relied on across those calls.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * Ranges from 0.3 in full darkness to 1.0 at brightness 15. shade() multiplies by it.
     */
    private float light = 1.0F;

    // Scratch for mesh building.
    private final float[] sx = new float[RING_POINTS];
    /**
     * Together these hold x, y, z, width, heat and alpha for each strip point. Each strip in
     * renderRings and renderLance refills them just before its MeshWriter.strip call.
     */
    private final float[] sy = new float[RING_POINTS];
    private final float[] sz = new float[RING_POINTS];
    private final float[] sw = new float[RING_POINTS];
    private final float[] sh = new float[RING_POINTS];
    private final float[] sa = new float[RING_POINTS];

    /**
     * Comes from the power parameter with a floor of 0.5. It scales the rings, glows, scorches,
     * embers and distortion waves.
     */
    private final float ringRadius;
    /**
     * Kept so it can be XORed with constants to seed the two floor debris effects. The same value
     * also seeds random.
     */
    private final long seed;
    private final RandomSource random;

    /**
     * Reads timings and facing, places the effect on the anchor entity or on the cast position,
     * and starts the windup swell. The swell only starts when an entity exists.
     */
    public HellfireRayCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(anchor, params);
        this.ringRadius = Math.max(0.5F, params.power());
        this.seed = params.seed();
        this.random = RandomSource.create(seed);
        // Release and explode ticks come from the animation markers, with fallbacks.
        GeoAnimation windup = GeoResources.animation(UoUoSeiryu.anim("hybrid/hellfire_ray_windup"));
        GeoAnimation end = GeoResources.animation(UoUoSeiryu.anim("hybrid/hellfire_ray_end"));
        // The "release" marker takes params.extra() as its default, and extra() is also used
        // directly when the animation is missing. The result is rounded and floored at 1. For
        // example, extra() = 12.4 with no animation gives 12 ticks.
        this.windupTicks = Math.max(1, Math.round(windup != null ? windup.marker("release", params.extra()) : params.extra()));
        // Falls back to 4 ticks when the end animation or its "explode" marker is missing.
        this.explodeAt   = Math.max(1, Math.round(end != null ? end.marker("explode", 4.0F) : 4.0F));

        // Facing is the horizontal part of the cast direction.
        Vec3 d = params.dir();
        // dl is the horizontal length of the cast direction. A cast almost straight up or down has
        // dl ≤ 1e-4, and facing then defaults to +Z.
        double dl = Math.sqrt(d.x * d.x + d.z * d.z);
        this.facingX = dl > 1.0E-4 ? (float) (d.x / dl) : 0.0F;
        this.facingZ = dl > 1.0E-4 ? (float) (d.z / dl) : 1.0F;

        Entity e = anchor.entity(level);
        // With no entity, the current and previous positions both start at the cast position, so
        // render() has nothing to interpolate from.
        if (e != null) follow(e); else { x = ox = params.pos().x; y = oy = params.pos().y; z = oz = params.pos().z; }

        this.tail = Ribbon.create(24);
        // Ribbon.create can give null, and every later use of tail checks for that.
        if (tail != null) tail.look(0.38F, 7.0F, 1.05F, 0.45F, 1.1F, 0).texture(MeshTex.FLAME_RIBBON, 0.1F);

        // Over windupTicks, volume rises from 0.25 to 1 and pitch from 0.75 to 1.1. At half the
        // windup that is 0.625 and 0.925. The sound lasts at most windupTicks + 6 ticks and only
        // while the effect is not done.
        if (e != null) this.swell = VfxSound.play(SeiryuSounds.HELLFIRE_SWELL.get(), e, e.position(),
                false, a -> 0.25F + 0.75F * Math.min(1F, a / (float) windupTicks), a -> 0.75F + 0.35F * Math.min(1F, a / (float) windupTicks),
                windupTicks + 6, () -> !isDone());
    }

    /**
     * Matches on entity id alone.
     */
    public boolean follows(Entity e) { return anchor.entityId() == e.getId(); }

    /**
     * Compares squared distances, so no square root is taken. It measures from the body centre,
     * not the feet. For example, a point 2 blocks straight above the centre is near for r = 2 but
     * not for r = 1.9.
     */
    public boolean near(Vec3 at, double r) {
        double dx = at.x - x, dy = at.y - (y + height * 0.5), dz = at.z - z;
        if (dx * dx + dy * dy + dz * dz <= r * r) return true;
        return false;
    }

    /**
     * True only when the client player is the anchor entity, meaning this client is the caster.
     */
    private boolean local() { Minecraft mc = Minecraft.getInstance(); return mc.player != null && mc.player.getId() == anchor.entityId(); }

    private boolean firstPersonCaster() {
        return local() && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON;
    }

    /**
     * Returns 1 for the caster and 0 when there is no level or no anchor entity. Otherwise
     * CameraDirector rates the body centre for this viewer. Every camera and post effect is
     * multiplied by this value and skipped when it is 0 or less.
     */
    private float exposure() {
        Minecraft mc = Minecraft.getInstance();
        if (local()) return 1;
        if (mc.level == null) return 0;
        Entity e = anchor.entity(mc.level);
        if (e == null) return 0;
        return CameraDirector.exposure(e, new Vec3(x, y + height * 0.5, z), 8D, 40D);
    }

    /**
     * Moves the current position into the previous slot before reading the entity, so render() can
     * interpolate between the last two ticks.
     */
    private void follow(Entity e) {
        ox = x; oy = y; oz = z;
        x = e.getX(); y = e.getY(); z = e.getZ();
        height = e.getBbHeight();
    }

    // ── Events ──

    public void release(ClientLevel level, int ticks, Vec3 dir) {
        // Acts only during the windup, so a second release cannot restart the ray or its sounds.
        if (phase != Phase.WINDUP) return;
        double dl = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // A direction with almost no horizontal part keeps the old facing.
        if (dl > 1.0E-4) { facingX = (float) (dir.x / dl); facingZ = (float) (dir.z / dl); }
        // Floored at 1. It only sets the loop sound's duration, because the ray lasts until end()
        // is called.
        rayTicks = Math.max(1, ticks);
        phase = Phase.RAY;
        phaseAge = 0;
        if (swell != null) swell.end();

        Entity e = anchor.entity(level);
        double cy = y + height * 0.5;
        Vec3 center = new Vec3(x, cy, z);

        // Release burst at the core.
        VfxParticles.emit(VfxPresets.FLARE, x, cy, z, 0, 0, 0).size(0.95F).heat(1.05F);
        VfxParticles.emit(VfxPresets.FLARE, x, cy, z, 0, 0, 0).size(0.6F).rotation(random.nextFloat() * 6.28F).heat(1.2F);
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(ringRadius * 2.6F).tint(YELLOW).alpha(0.7F).life(1.4F);
        // Tongues fly outward at a horizontal speed of 0.45 in random directions. Their vertical
        // speed is up * 0.4 with up in [-0.2, 0.4), which gives -0.08 to 0.16.
        for (int i = 0; i < VfxSettings.count(18); i++) {                       // tongues burst outward
            double a = random.nextDouble() * Mth.TWO_PI, up = random.nextDouble() * 0.6 - 0.2;
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, x, cy, z, Math.cos(a) * 0.45, up * 0.4, Math.sin(a) * 0.45).size(1.3F);
        }
        // Near the ground: a ring wave, a dust ring and floor debris.
        double gy = ground(level, x, y + 0.5, z);
        if (!Double.isNaN(gy) && y - gy < 4) {
            // Stores where the wave is centred and sets its age to 0. renderDistortion() then
            // spreads it across 14 ticks.
            releaseWaveX = x; releaseWaveY = gy + 0.04; releaseWaveZ = z; releaseWave = 0;
            VfxParticles.emit(VfxPresets.RING_WAVE, x, gy + 0.05, z, 0, 0, 0).size(ringRadius * 0.8F).tint(ORANGE).alpha(0.8F);
            // Samples the block just under the surface and darkens its colour by the local light.
            int dust = shade(groundColour(level, x, gy - 0.5, z));
            for (int i = 0, n = VfxSettings.count(16); i < n; i++) {
                // Angles are spaced evenly, with up to 0.3 rad of jitter, at radii from 0.8 to
                // 1.4. With n = 16, dust i = 4 starts near a quarter turn.
                double a = 6.2831855F * i / n + random.nextDouble() * 0.3, r = 0.8 + random.nextDouble() * 0.6;
                VfxParticles.emit(VfxPresets.DUST, x + Math.cos(a) * r, gy + 0.3, z + Math.sin(a) * r,
                        Math.cos(a) * 0.32, 0.02 + random.nextDouble() * 0.04, Math.sin(a) * 0.32).tint(dust);
            }
            // Not added for a first-person caster. The seed comes from the effect seed XORed with
            // a constant.
            if (!firstPersonCaster()) VfxManager.add(new FloorDebrisEffect(level, new Vec3(x, gy, z), 10, 0.2F, 0.45F, 50, seed ^ 0x5EL));
        }

        // A viewer with zero exposure gets no snap, shake, FOV punch or lens effects. The sound
        // below plays either way.
        float ex = exposure();
        if (ex <= 0F) { } else {
            // First person dims the flash and the lens warps.
            float lens = firstPersonCaster() ? 0.35F : 1F;
            CameraDirector.snapDolly();
            CameraDirector.shake(0.6F * ex, 0.06F, 3.2F, 2.6F);
            CameraDirector.fovPunch(0.07F * ex);
            VfxPost.flash(YELLOW, 0.22F * ex * lens);
            VfxPost.chromatic(0.8F * ex * lens);
            VfxPost.radialBlur(center, 0.12F * ex * lens);
        }
        SoundDesign.play(center, SeiryuSounds.HELLFIRE_RELEASE, 1.6F, 1F,
                new SoundDesign.Layer[]{SoundDesign.layer(SeiryuSounds.HELLFIRE, 1F, 1F),
                        SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6F, 1.3F)});
        // Volume fades in over 4 ticks. Volume and pitch both grow with intensity: at the resting
        // 0.55 they reach 0.9425. The sound lasts while the phase is RAY, so it stops once the
        // collapse begins, or at the latest after rayTicks + AFTER_TICKS.
        if (e != null) this.loop = VfxSound.play(SeiryuSounds.HELLFIRE_LOOP.get(), e, e.position(), true,
                a -> Math.min(1F, a / 4F) * (0.75F + 0.35F * intensity), a -> 0.75F + 0.35F * intensity,
                rayTicks + AFTER_TICKS, () -> phase == Phase.RAY && !isDone());
    }

    /** A strike at {@code at}; {@code target} may be null. {@code count} adds sparks. */
    public void hit(ClientLevel level, @Nullable Entity target, Vec3 at, int count) {
        // Each hit adds 0.25, up to 1. tick() takes away 0.04 per tick down to 0.55. So after one
        // hit from rest (0.8), intensity is back at 0.55 after 7 ticks.
        intensity = Math.min(1F, intensity + 0.25F);
        lastHitTick = age;
        // Remembering the target lets aim() bend the lance toward it on later ray ticks.
        if (target != null) aimId = target.getId();
        // Without hit flashes the glow is smaller and fainter and the flare is skipped.
        boolean flashes = VfxSettings.hitFlashes();
        VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0).size(flashes ? 2.6F : 1.6F).tint(ORANGE).alpha(flashes ? 0.9F : 0.5F);
        if (flashes) VfxParticles.emit(VfxPresets.FLARE, at.x, at.y, at.z, 0, 0, 0).size(0.28F).life(0.6F).rotation(random.nextFloat() * 6.28F);
        // More sparks come with a higher count argument, starting from a base of 3.
        for (int i = 0; i < VfxSettings.count(3 + count); i++)
            VfxParticles.emit(VfxPresets.SPARK, at.x, at.y, at.z, spread(0.35), 0.1 + random.nextDouble() * 0.25, spread(0.35));
        VfxParticles.emit(VfxPresets.FIRE_TONGUE, at.x + spread(0.3), at.y + spread(0.4), at.z + spread(0.3), 0, 0.04, 0);

        Minecraft mc = Minecraft.getInstance();
        // Only the caster, or a local player who was struck, feels the hit shake, which uses
        // TAG_HIT.
        boolean involved = local() || (mc.player != null && target == mc.player);
        if (involved) CameraDirector.shake(TAG_HIT, 0.32F, 0.1F, 0.9F, 4.2F);

        // The impact sound plays only when age is a multiple of 3. Hits on other ticks are silent,
        // and all hits on a qualifying tick play.
        if (age % 3 == 0) SoundDesign.layerOnly(at, SeiryuSounds.HELLFIRE_IMPACT, 0.7F, 0.9F + random.nextFloat() * 0.3F);
    }

    /** Starts the collapse unless it is already under way. */
    public void end(ClientLevel level) {
        // A repeated end() during the collapse or the afterglow does nothing.
        if (phase == Phase.COLLAPSE || phase == Phase.AFTER) return;
        // Ending straight from the windup skips release(), so the swell must be stopped here. The
        // ray loop stops on its own, because its keep-alive needs phase RAY.
        if (phase == Phase.WINDUP && swell != null) swell.end();
        phase = Phase.COLLAPSE;
        phaseAge = 0;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Raised before following the entity and before dispatch, so each phase method sees the
        // updated age.
        phaseAge++;
        Entity e = anchor.entity(level);
        // Without an entity, previous is set equal to current, so render() shows the effect still
        // instead of replaying the last motion.
        if (e != null) follow(e); else { ox = x; oy = y; oz = z; }
        double cy = y + height * 0.5;

        // Ground is probed again every fourth tick, and on every tick while it is still unknown.
        if (age % 4 == 1 || Double.isNaN(groundY)) groundY = ground(level, x, y + 0.5, z);
        // The pre-increment lets a wave be drawn at ages 0 through 14. It is cleared on the tick
        // it would reach 15 (17 for the blast).
        if (releaseWave >= 0 && ++releaseWave > 14) releaseWave = -1;
        if (blastWave >= 0 && ++blastWave > 16) blastWave = -1;
        intensity = Math.max(0.55F, intensity - 0.04F);
        pos.set(Mth.floor(x), Mth.floor(y + 1), Mth.floor(z));
        // For example, brightness 6 gives 0.3 + 0.7 * 0.4 = 0.58.
        light = 0.3F + 0.7F * level.getMaxLocalRawBrightness(pos) / 15F;
        // In first person, particles fade out close to the camera.
        if (firstPersonCaster()) VfxParticles.nearFade(4.5F);
        // Once the windup is over, anchor 2's position is pushed into the ribbon every tick, using
        // the current VfxClock time.
        if (tail != null && e != null && phase != Phase.WINDUP) {
            HybridAnchors.get(e, 2, 1F, anchor3);
            tail.push(anchor3.x, anchor3.y, anchor3.z, VfxClock.time());
        }

        // Runs after the shared updates, so each phase method sees the fresh position, groundY,
        // light and intensity.
        switch (phase) {
            case WINDUP -> tickWindup(level, e, cy);
            case RAY -> tickRay(level, e, cy);
            case COLLAPSE -> tickCollapse(level, e, cy);
            case AFTER -> tickAfter(level, e, cy);
        }
    }

    private void tickWindup(ClientLevel level, @Nullable Entity e, double cy) {
        // The charge fraction goes from 0 to 1 over windupTicks and then holds at 1 if the release
        // comes late.
        float p = Math.min(1F, (float) phaseAge / (float) windupTicks);

        // Flames and glow at every flaring anchor.
        if (e != null) for (int anchor : FLARING) {
            HybridAnchors.get(e, anchor, 1F, anchor3);
            // Each flaring anchor gets a count of 1 to 3.5 tongues as the charge rises, and they
            // grow larger and rise faster with p.
            for (int i = 0; i < VfxSettings.count(1 + 2.5F * p); i++) {
                VfxParticles.emit(VfxPresets.FIRE_TONGUE, anchor3.x + spread(0.15), anchor3.y + spread(0.15),
                        anchor3.z + spread(0.15), spread(0.03), 0.04 + 0.05 * p, spread(0.03)).size(0.7F + 0.6F * p);
            }
            VfxParticles.emit(VfxPresets.GLOW, anchor3.x, anchor3.y, anchor3.z, 0, 0, 0).size(0.9F + 1.4F * p).tint(ORANGE).alpha(0.6F + 0.4F * p);
        }
        // Embers start on a band 0.6 to 1.2 ringRadius out and orbit the caster's vertical axis,
        // faster as the charge grows.
        for (int i = 0; i < VfxSettings.count(3 + 4 * p); i++) {
            double a = random.nextDouble() * Mth.TWO_PI, r = ringRadius * (0.6 + random.nextDouble() * 0.6);
            VfxParticles.emit(VfxPresets.EMBER, x + Math.cos(a) * r, y + 0.2 + random.nextDouble() * 0.6, z + Math.sin(a) * r,
                    0, 0.07 + random.nextDouble() * 0.08, 0).orbit(x, z, 0.22F + 0.1F * p).heat(1.1F);
        }
        // Ground glow grows with the charge.
        groundGlow(0.35F + 0.4F * p, ringRadius * 2.6F);
        // Slow dolly-in for the caster.
        if (local()) CameraDirector.dolly(1F - 0.07F * p, 0.3F);

        // Warm grade rising with the charge, scaled by exposure.
        float ex = exposure();
        // The grade strength reaches 0.3 at full charge for a fully exposed viewer.
        if (ex > 0F) VfxPost.grade(WARM_GRADE, 0.3F * p * ex);
    }

    /**
     * Aim is updated first, so the tip effects on this tick use the newly smoothed direction and
     * length.
     */
    private void tickRay(ClientLevel level, @Nullable Entity e, double cy) {
        float t = VfxClock.time();
        aim(level, e, cy);

        // Flames at each ring head.
        for (int i = 0; i < RINGS; i++) {
            // along = 0 is the ring head, where the tongues spawn.
            ringPoint(i, t, 0, 1F, anchor3);
            // The embers below orbit with this sign, so they circle the same way as their ring's
            // head.
            float sgn = Math.signum(RING_SPEED[i]);
            // A first-person caster gets a count of 0.7 per ring instead of 2.
            for (int k = 0; k < VfxSettings.count(firstPersonCaster() ? 0.7F : 2); k++) {
                VfxParticles.emit(VfxPresets.FIRE_TONGUE, anchor3.x + spread(0.12), anchor3.y + spread(0.12),
                        anchor3.z + spread(0.12), spread(0.06), 0.03, spread(0.06)).size(1.1F);
            }
            // Fire puffs along the ring body and embers orbiting the core in the ring's direction.
            ringPoint(i, t, 0.15F + random.nextFloat() * 0.6F, 1F, anchor3);
            // This is a chance per ring per tick, not a count, and it is scaled by spawnScale.
            if (random.nextFloat() < 0.8F * VfxSettings.spawnScale()) VfxParticles.emit(VfxPresets.FIRE_PUFF, anchor3.x, anchor3.y, anchor3.z,
                    spread(0.04), 0.02, spread(0.04)).size(0.75F).heat(1.05F);
            for (int k = 0; k < VfxSettings.count(1); k++)
                VfxParticles.emit(VfxPresets.EMBER, x + spread(0.4), cy + spread(0.6), z + spread(0.4),
                        spread(0.1), spread(0.08), spread(0.1)).orbit(x, z, 0.32F * sgn);
        }

        // Core glow.
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(ringRadius * 1.25F).tint(YELLOW).alpha(0.3F + 0.15F * intensity).life(0.5F);

        // Glow and flames at the lance tip.
        float len = lanceLength;
        // Uses the current tick's direction and length, not the per-frame interpolated values from
        // renderLance.
        double tx = x + lx * len, ty = cy + ly * len, tz = z + lz * len;
        VfxParticles.emit(VfxPresets.GLOW, tx, ty, tz, 0, 0, 0).size(1.6F).tint(YELLOW).alpha(0.8F).life(0.5F);
        for (int k = 0; k < VfxSettings.count(2); k++)
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, tx + spread(0.2), ty + spread(0.2), tz + spread(0.2),
                    lx * 0.1 + spread(0.05), 0.04, lz * 0.1 + spread(0.05)).size(0.9F);
        // Sparks where the tip meets the ground.
        double gt = ground(level, tx, ty + 0.6, tz);
        // Sparks appear only when the tip is less than 1.2 above a surface probed from 0.6 above
        // the tip.
        if (!Double.isNaN(gt) && ty - gt < 1.2) for (int k = 0; k < VfxSettings.count(2.5F); k++)
            VfxParticles.emit(VfxPresets.SPARK, tx + spread(0.3), gt + 0.15, tz + spread(0.3),
                    spread(0.32) + lx * 0.15, 0.15 + random.nextDouble() * 0.28, spread(0.32) + lz * 0.15);

        // Scorch beneath the caster every 6 ticks.
        if (!Double.isNaN(groundY) && y - groundY < 7 && --scorchTimer <= 0) {
            // Because of short-circuit order, the timer only counts down while the ground is known
            // and less than 7 blocks below. That gives one scorch per 6 such ticks.
            scorchTimer = 6;
            // The scorch and its glow share size and rotation, so the glow sits exactly over the
            // mark.
            float s = ringRadius * (1.6F + random.nextFloat() * 0.5F), rot = random.nextFloat() * 6.28F;
            VfxParticles.emit(VfxPresets.SCORCH, x, groundY + 0.02, z, 0, 0, 0).size(s).rotation(rot);
            VfxParticles.emit(VfxPresets.SCORCH_GLOW, x, groundY + 0.025, z, 0, 0, 0).size(s).rotation(rot);
        }
        // Brighter and wider than the windup glow, and it follows the hit intensity.
        groundGlow(0.5F + 0.25F * intensity, ringRadius * 3.6F);

        // The smoke tint is darkened by the local light.
        if (random.nextFloat() < 0.35F * VfxSettings.spawnScale()) VfxParticles.emit(VfxPresets.SMOKE, x + spread(ringRadius), cy + ringRadius * 0.6, z + spread(ringRadius),
                spread(0.02), 0.06, spread(0.02)).tint(shade(0x2E2824)).alpha(0.55F).size(0.8F);

        // Warm grade, vignette and a hum shake every 4 ticks.
        float ex = exposure();
        if (ex > 0F) {
            VfxPost.grade(WARM_GRADE, 0.36F * ex);
            VfxPost.vignette(0.22F * ex);
            // The hum shake fires every fourth tick under TAG_HUM, so it can be told apart from
            // the hit kicks.
            if (age % 4 == 0) CameraDirector.shake(TAG_HUM, 0.3F * ex, 0.05F, 0.55F, 3.2F);
        }
    }

    private void tickCollapse(ClientLevel level, @Nullable Entity e, double cy) {
        // Embers pulled inward toward a growing white core.
        for (int i = 0; i < VfxSettings.count(6); i++) {
            // Embers start on a circle 1.3 ringRadius out and move straight at the core at 0.35
            // per tick.
            double a = random.nextDouble() * Mth.TWO_PI, r = ringRadius * 1.3;
            VfxParticles.emit(VfxPresets.EMBER, x + Math.cos(a) * r, cy + spread(1), z + Math.sin(a) * r,
                    -Math.cos(a) * 0.35, 0, -Math.sin(a) * 0.35).heat(1.3F);
        }
        // Grows by a quarter ringRadius per tick. With ringRadius 1 it is 2.4 at phaseAge 4.
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(ringRadius * (1.4F + phaseAge * 0.25F)).tint(WHITE).life(0.5F);
        // Warm grade and vignette.
        float ex = exposure();
        if (ex > 0F) {
            VfxPost.grade(WARM_GRADE, 0.4F * ex);
            VfxPost.vignette(0.25F * ex);
        }

        // The phase changes right after explode(), so the blast runs only once per effect.
        if (phaseAge >= explodeAt) {
            explode(level, cy);
            phase = Phase.AFTER;
            phaseAge = 0;
        }
    }

    /**
     * The blast, run once when the collapse ends. The fireball loop adds 1 to its count, so at
     * least one fireball appears whatever the settings.
     */
    private void explode(ClientLevel level, double cy) {
        Vec3 center = new Vec3(x, cy, z);

        // Fireballs, fire puffs, a flare, embers and sparks.
        for (int i = 0; i < VfxSettings.count(5) + 1; i++)
            VfxParticles.emit(VfxPresets.FIREBALL, x + spread(0.9), cy + spread(0.7), z + spread(0.9),
                    spread(0.1), 0.03 + random.nextDouble() * 0.06, spread(0.1)).size(1.05F + random.nextFloat() * 0.55F);
        for (int i = 0; i < VfxSettings.count(20); i++) {
            double a = random.nextDouble() * Mth.TWO_PI, up = random.nextDouble() * 0.8 - 0.2;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, x, cy, z, Math.cos(a) * 0.38, up * 0.3, Math.sin(a) * 0.38).size(1.4F);
        }
        VfxParticles.emit(VfxPresets.FLARE, x, cy, z, 0, 0, 0).size(1.1F).heat(1.05F);
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(ringRadius * 4.0F).tint(ORANGE).alpha(0.75F).life(2.0F);
        for (int i = 0; i < VfxSettings.count(34); i++)
            VfxParticles.emit(VfxPresets.EMBER, x, cy, z, spread(0.55), random.nextDouble() * 0.5, spread(0.55)).life(1.3F);
        for (int i = 0; i < VfxSettings.count(16); i++)
            VfxParticles.emit(VfxPresets.SPARK, x, cy, z, spread(0.6), 0.1 + random.nextDouble() * 0.4, spread(0.6));

        // Near the ground: blast wave, a ring of fire, dust, floor debris and a scorch mark.
        double gy = ground(level, x, y + 0.5, z);
        // Ground effects here reach up to 6 blocks, wider than the 4-block limit used at release.
        if (!Double.isNaN(gy) && y - gy < 6) {
            // Starts the blast wave, which renderDistortion() spreads across 16 ticks.
            blastX = x; blastY = gy + 0.04; blastZ = z; blastWave = 0;
            VfxParticles.emit(VfxPresets.RING_WAVE, x, gy + 0.05, z, 0, 0, 0).size(ringRadius * 1.05F).tint(ORANGE).alpha(0.85F).life(1.3F);
            for (int i = 0, n = VfxSettings.count(28); i < n; i++) {
                // A ring of fire puffs, evenly spaced with up to 0.2 rad of jitter, at radii 0.6
                // to 1.0, pushed outward at 0.42.
                double a = 6.2831855F * i / n + random.nextDouble() * 0.2, r = 0.6 + random.nextDouble() * 0.4;
                VfxParticles.emit(VfxPresets.FIRE_PUFF, x + Math.cos(a) * r, gy + 0.35, z + Math.sin(a) * r,
                        Math.cos(a) * 0.42, 0.03, Math.sin(a) * 0.42).size(1.2F).life(1.2F);
            }
            int dust = shade(groundColour(level, x, gy - 0.5, z));
            for (int i = 0; i < VfxSettings.count(14); i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                // Dust starts at radius 1 and moves outward at 0.4.
                VfxParticles.emit(VfxPresets.DUST, x + Math.cos(a), gy + 0.3, z + Math.sin(a), Math.cos(a) * 0.4, 0.05, Math.sin(a) * 0.4).tint(dust).size(1.3F);
            }
            // No floor debris for a first person caster.
            if (!firstPersonCaster()) VfxManager.add(new FloorDebrisEffect(level, new Vec3(x, gy, z), 16, 0.25F, 0.6F, 70, seed ^ 0xB1A57L));
            // A single scorch 3.4 ringRadius wide, much larger than the repeated ray scorches.
            float s = ringRadius * 3.4F, rot = random.nextFloat() * 6.28F;
            VfxParticles.emit(VfxPresets.SCORCH, x, gy + 0.03, z, 0, 0, 0).size(s).rotation(rot).life(1.6F);
            VfxParticles.emit(VfxPresets.SCORCH_GLOW, x, gy + 0.035, z, 0, 0, 0).size(s).rotation(rot).life(1.5F).heat(1.15F);
        }

        // Rising smoke.
        for (int i = 0; i < VfxSettings.count(18); i++) {
            // h sets the start height (0 to 2 above the core), the rise speed and the size, so
            // higher puffs rise faster and are larger.
            double h = random.nextDouble();
            VfxParticles.emit(VfxPresets.SMOKE, x + spread(0.7), cy + h * 2.0, z + spread(0.7), spread(0.04), 0.08 + h * 0.16, spread(0.04))
                    .tint(shade(0x3A302A)).size(1.3F + 0.6F * (float) h).life(1.3F);
        }

        // Camera kick, lens effects and a short hit stop.
        float ex = exposure();
        // Unexposed viewers skip the camera kick, the lens effects and the hit stop.
        if (ex <= 0F) { } else {
            float lens = firstPersonCaster() ? 0.35F : 1F;   // same first person dimming as release()
            CameraDirector.shake(0.9F * ex, 0.09F, 4.5F, 3.2F);
            CameraDirector.fovPunch(0.09F * ex);
            VfxPost.flash(ORANGE, 0.3F * ex * lens);
            VfxPost.chromatic(0.9F * ex * lens);
            VfxPost.radialBlur(center, 0.1F * ex * lens);
            // This hit stop is requested only for a viewer with positive exposure.
            VfxClock.hitStop(2);
        }
        SoundDesign.play(center, SeiryuSounds.HELLFIRE_THOOM, 2F, 0.85F, true,
                new SoundDesign.Layer[]{SoundDesign.layer(SeiryuSounds.HELLFIRE_END, 1F, 0.9F),
                        SoundDesign.layer(SeiryuSounds.LAYER_BLAST, 0.6F, 1.1F),
                        SoundDesign.layer(DFSounds.LAYER_BOOM, 1F, 0.7F)});
    }

    private void tickAfter(ClientLevel level, @Nullable Entity e, double cy) {
        // Fraction of the afterglow that has passed, used to fade embers, glow and grade together.
        float p = Math.min(1F, phaseAge / (float) AFTER_TICKS);

        // phaseAge first equals 6 on the sixth afterglow tick, and the tail sound plays once then.
        if (phaseAge == 6) SoundDesign.layerOnly(new Vec3(x, y, z), SeiryuSounds.HELLFIRE_TAIL, 1F, 0.8F);

        // The ember count drops linearly to zero across the afterglow.
        for (int i = 0; i < VfxSettings.count(2.5F * (1 - p)); i++) {
            double a = random.nextDouble() * Mth.TWO_PI, r = random.nextDouble() * ringRadius * 1.6;
            VfxParticles.emit(VfxPresets.EMBER, x + Math.cos(a) * r, y + random.nextDouble() * height, z + Math.sin(a) * r,
                    spread(0.02), 0.03 + random.nextDouble() * 0.04, spread(0.02)).heat(0.9F);
        }
        groundGlow(0.45F * (1 - p), ringRadius * 3.0F);
        // The warm grade fades out over the afterglow.
        float ex = exposure();
        if (ex > 0F) VfxPost.grade(WARM_GRADE, 0.36F * (1 - p) * ex);

        // Ends the effect when phaseAge reaches AFTER_TICKS. tickAfter does not run again after
        // that.
        if (phaseAge >= AFTER_TICKS) finish();
    }

    // ── Render ──

    @Override
    public void render(VfxFrame f) {
        // t is the effect clock. ep is the entity partial, used for positions that follow the
        // entity.
        final float t = f.time, ep = f.entityPartial;
        // The body centre, interpolated between the last two ticks' positions.
        double bx = Mth.lerp(ep, ox, x), by = Mth.lerp(ep, oy, y) + height * 0.5, bz = Mth.lerp(ep, oz, z);
        Minecraft mcCam = Minecraft.getInstance();
        boolean firstPerson = local() && mcCam.options.getCameraType() == CameraType.FIRST_PERSON;
        // A first-person caster sees the meshes at 35% alpha.
        float near = firstPerson ? 0.35F : 1F;   // first person: fainter meshes

        // Rings and lance during the ray and the collapse.
        if (phase == Phase.RAY || phase == Phase.COLLAPSE) {
            // During the collapse the rings shrink and run hotter, and the lance fades out.
            final float collapse = phase == Phase.COLLAPSE
                    ? Mth.clamp((phaseAge + f.partial) / (float) explodeAt, 0F, 1F) : 0F;
            // Ring size falls on a quadratic curve during the collapse. At collapse 0.5 the factor
            // is 0.7875, and at 1 it is 0.15.
            final float emerge = 1F - 0.85F * collapse * collapse;
            // The ray grows in over 4 ticks.
            final float grow = phase == Phase.RAY ? Mth.clamp((phaseAge + f.partial) / 4F, 0F, 1F) : 1F;
            // Ring scale, alpha and heat depend on the phase. The heat boost rises to 1.4 at the
            // end of the collapse.
            renderRings(f, t, bx, by, bz, emerge * (0.55F + 0.45F * grow), near * (0.6F + 0.4F * grow), 1F + 0.4F * collapse);
            // The lance fades linearly and is gone once the collapse passes 60%. At 30% it is at
            // half strength, times grow.
            if (collapse < 0.6F) renderLance(f, t, bx, by, bz, (1F - collapse / 0.6F) * grow, near);
        }

        // Flame ribbon from anchor 2, fading out during the afterglow.
        if (tail != null && phase != Phase.WINDUP) {
            Minecraft mc = Minecraft.getInstance();
            // render() has no level parameter, so the entity is looked up through the client
            // level.
            Entity e = mc.level != null ? anchor.entity(mc.level) : null;
            if (e != null) {
                HybridAnchors.get(e, 2, ep, anchor3);
                // The ribbon fades linearly across the afterglow and is at full strength before
                // that.
                float fade = phase == Phase.AFTER ? 1F - Mth.clamp((phaseAge + f.partial) / (float) AFTER_TICKS, 0F, 1F) : 1F;
                tail.render(f, anchor3.x, anchor3.y, anchor3.z, fade * near);
            }
        }

        // Distortion is drawn in every phase. The method itself chooses what is visible.
        renderDistortion(f, t, bx, by, bz);
    }

    // ── Ring evaluation: each ring is an arc on a tilted, precessing plane, its head sweeping
    //    around the core and the body trailing behind it. ──

    /** World position of ring {@code i} at {@code along} (0 = head … 1 = tail). */
    private void ringPoint(int i, float t, float along, float scale, Vector3d out) {
        // Computes the same geometry as renderRings(), but in world space using the current tick
        // position. tickRay() uses it to place particles on the ring.
        float radius = ringRadius * RING_SCALE[i] * scale, tilt = RING_TILT[i];
        float azim = i * 2.1F + t * RING_PRECESS[i];
        // The ring normal is tilted from vertical by tilt and pointed along azim. Every RING_TILT
        // value is below π/2, so ny > 0 and the length ul used to normalise u is never zero.
        float nx = Mth.sin(tilt) * Mth.cos(azim), ny = Mth.cos(tilt), nz = Mth.sin(tilt) * Mth.sin(azim);
        // Plane basis u,v ⟂ n: u = (0, n.z, −n.y) normalized, v = n × u.
        float ux = 0, uy = nz, uz = -ny, ul = Mth.sqrt(uy * uy + uz * uz); uy /= ul; uz /= ul;
        // v = n × u finishes an orthonormal basis of the ring plane.
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        // The head angle moves with time at the ring's speed, and each ring is offset by a phase
        // of 2.4 rad.
        float head = i * 2.4F + t * RING_SPEED[i];
        float a = head - Math.signum(RING_SPEED[i]) * along * RING_ARC;
        // The radius wobbles by ±7% and shrinks to 80% at the tail. For example, at along = 1 with
        // no wobble, rr = 0.8 * radius.
        float rr = radius * (1 + 0.07F * Mth.sin(a * 3 + t * 0.8F)) * (1 - 0.2F * along);
        // A small offset along the normal, from -0.112 radius at the head to +0.208 at the tail
        // and zero at along = 0.35, so the ring spirals slightly.
        float off = (along - 0.35F) * 0.32F * radius;
        double cy = y + height * 0.5;
        out.set(x + (ux * Mth.cos(a) + vx * Mth.sin(a)) * rr + nx * off,
                cy + (uy * Mth.cos(a) + vy * Mth.sin(a)) * rr + ny * off,
                z + (uz * Mth.cos(a) + vz * Mth.sin(a)) * rr + nz * off);
    }

    /**
     * Builds each ring in camera-relative coordinates, as a wide flame strip plus a thinner hot
     * core over the head half.
     */
    private void renderRings(VfxFrame f, float t, double bx, double by, double bz,
                              float scale, float alpha, float heatBoost) {
        final int n = RING_POINTS;
        for (int i = 0; i < RINGS; i++) {
            // When the frame refuses more meshes, all remaining rings are dropped, not only the
            // current one.
            if (!f.allowMesh()) return;
            float radius = ringRadius * RING_SCALE[i] * scale, tilt = RING_TILT[i];
            float azim = i * 2.1F + t * RING_PRECESS[i];
            float nx = Mth.sin(tilt) * Mth.cos(azim), ny = Mth.cos(tilt), nz = Mth.sin(tilt) * Mth.sin(azim);
            // Plane basis u,v ⟂ n: u = (0, n.z, −n.y) normalized, v = n × u (u.x is zero).
            float uy = nz, uz = -ny, ul = Mth.sqrt(uy * uy + uz * uz); uy /= ul; uz /= ul;
            // The cross product simplified for ux = 0.
            float vx = ny * uz - nz * uy, vy = -nx * uz, vz = nx * uy;
            float head = i * 2.4F + t * RING_SPEED[i];
            float sgn = Math.signum(RING_SPEED[i]);

            // Arc to points, with a small wobble; radius and width shrink toward the tail.
            float cx = f.rx(bx), cy = f.ry(by), cz = f.rz(bz);
            // The x term leaves out u because ux is zero.
            for (int k = 0; k < n; k++) {
                // Runs from 0 at the head to 1 at the tail. With 44 points, the last index gives
                // exactly 1.
                float along = (float) k / (n - 1);
                float a = head - sgn * along * RING_ARC;
                float rr = radius * (1 + 0.07F * Mth.sin(a * 3 + t * 0.8F)) * (1 - 0.2F * along);
                float off = (along - 0.35F) * 0.32F * radius;
                float ca = Mth.cos(a), sinA = Mth.sin(a);
                sx[k] = cx + vx * sinA * rr + nx * off;
                sy[k] = cy + (uy * ca + vy * sinA) * rr + ny * off;
                sz[k] = cz + (uz * ca + vz * sinA) * rr + nz * off;
                // Width tapers from 0.42 to 0.14 along the ring. The scale factor is floored at
                // 0.5, so late in the collapse the strip keeps some width.
                sw[k] = (0.42F - 0.28F * along) * Math.max(0.5F, scale);
                // Heat goes from 1.1 at the head to 0.55 at the tail before the boost.
                sh[k] = (1.1F - 0.55F * along) * heatBoost;
                // Alpha follows keep^1.5. For example, along = 0.75 gives 0.25^1.5 = 0.125.
                float keep = 1 - along;   // fade toward the tail
                // Also fade out close to the camera.
                sa[k] = keep * Mth.sqrt(keep) * alpha * nearFade(sx[k], sy[k], sz[k]);
            }
            // The same buffer takes both the flame strip and the core strip.
            BufferBuilder b = f.mesh(MeshTex.FLAME_RIBBON);
            MeshWriter.strip(b, n, sx, sy, sz, sw, sh, sa, -t * 0.14F + i * 0.31F,
                    0.055F, 0xFFFFFF, 0, 1.1F);

            // A thin, hotter core along the head half.
            int m = n / 2;
            // The core keeps the first m positions from the flame strip and overwrites only width,
            // heat and alpha. With 44 points, m is 22 and alpha falls from 1 to 0 at index 21.
            for (int k = 0; k < m; k++) {
                sw[k] = 0.065F * Math.max(0.6F, scale);
                sh[k] = 1.35F * heatBoost;
                float keep = 1 - (float) k / (m - 1);
                sa[k] = keep * alpha * nearFade(sx[k], sy[k], sz[k]);
            }
            // The hot core strip scrolls faster and uses a larger final argument than the flame
            // strip.
            MeshWriter.strip(b, m, sx, sy, sz, sw, sh, sa, -t * 0.2F, 0.05F, 0xFFFFFF, 0, 2.2F);
        }
    }

    /** The lance: a wide sleeve, a thin core and a noise cone along the aim. */
    private void renderLance(VfxFrame f, float t, double bx, double by, double bz, float grow, float near) {
        // A nearly invisible lance is skipped completely.
        if (grow <= 0.01F) return;
        if (!f.allowMesh()) return;
        float p = f.partial;
        // Direction is interpolated between the last two aim samples. The small epsilon keeps the
        // normalisation from dividing by zero.
        float dx = Mth.lerp(p, olx, lx), dy = Mth.lerp(p, oly, ly), dz = Mth.lerp(p, olz, lz);
        float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz) + 1.0E-5F; dx /= dl; dy /= dl; dz /= dl;
        // Length is interpolated the same way and scaled by grow, so the lance extends over its
        // first 4 ticks.
        float len = Mth.lerp(p, oLanceLength, lanceLength) * grow;
        float cx = f.rx(bx), cy = f.ry(by), cz = f.rz(bz);

        // A wide sleeve and a thin white core share the same axis.
        int n = 10;
        // Ten points from 0.3 out from the core to 0.3 + len, so the lance starts just off the
        // core.
        for (int k = 0; k < n; k++) {
            float s = (float) k / (n - 1);
            float d = 0.3F + s * len;
            sx[k] = cx + dx * d; sy[k] = cy + dy * d; sz[k] = cz + dz * d;
            // Sleeve width tapers from 0.42 to 0.252 at the tip.
            sw[k] = 0.42F * (1 - 0.4F * s);
            sh[k] = 0.85F - 0.15F * s;
            // Alpha falls to 40% at the tip and is faded near the camera.
            sa[k] = 0.85F * near * (1 - s * s * 0.6F) * nearFade(sx[k], sy[k], sz[k]);
        }
        BufferBuilder lance = f.mesh(MeshTex.LANCE);
        MeshWriter.strip(lance, n, sx, sy, sz, sw, sh, sa, -t * 0.35F, 0.25F, 0xFFFFFF, 0, 1.8F);
        // The thin core reuses the sleeve's positions and replaces only width, heat and alpha.
        for (int k = 0; k < n; k++) {
            float s = (float) k / (n - 1);
            sw[k] = 0.09F * (1 - 0.4F * s);
            sh[k] = 1.6F;
            sa[k] = near * (1 - s * 0.5F) * nearFade(sx[k], sy[k], sz[k]);
        }
        MeshWriter.strip(lance, n, sx, sy, sz, sw, sh, sa, -t * 0.6F, 0.25F, 0xFFFFFF, 0, 4F);
        // The noise cone starts 0.2 along the axis and covers 92% of the lance length.
        if (f.allowMesh()) MeshWriter.cone(f.mesh(MeshTex.NOISE),
                cx + dx * 0.2F, cy + dy * 0.2F, cz + dz * 0.2F, dx, dy, dz,
                len * 0.92F, 0.6F, 0.18F, 28, t * 0.01F, 2F, -t * 0.06F, 1.5F, MeshWriter.argb(0xFFFFFF, 0.45F * near), MeshWriter.argb(0xFFFFFF, 0.1F * near), 1F, 0.7F, 0, 1F, 0.25F, 0.35F);
    }

    /**
     * Draws nothing when the frame has no distortion buffer.
     */
    private void renderDistortion(VfxFrame f, float t, double bx, double by, double bz) {
        BufferBuilder d = f.distortion();
        if (d == null) return;
        VfxSprites.Sprite glow = VfxSprites.GLOW, ring = VfxSprites.RING_NORMAL;
        // Haze grows over the windup, holds at 0.8 through the ray and collapse, and fades over
        // the afterglow.
        float hazeLevel = switch (phase) {
            case WINDUP -> 0.5F * Math.min(1F, phaseAge / (float) windupTicks);
            case RAY, COLLAPSE -> 0.8F;
            case AFTER -> 0.8F * (1 - Math.min(1F, phaseAge / (float) AFTER_TICKS));
        };
        float haze = hazeLevel;
        // Quads fainter than 0.02 are skipped.
        if (haze > 0.02F) {
            MeshWriter.distortQuad(d, f.rx(bx), f.ry(by), f.rz(bz), ringRadius * 1.5F, haze, 1, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(), t * 0.004F, 0);
            if (phase == Phase.RAY) {
                // Heat shimmer at three points along the lance.
                for (int k = 1; k <= 3; k++) {
                    // Shimmers at one, two and three thirds of the current lance length. A length
                    // of 6 gives points at 2, 4 and 6.
                    float s = k / 3F * lanceLength;
                    MeshWriter.distortQuad(d, f.rx(bx) + lx * s, f.ry(by) + ly * s, f.rz(bz) + lz * s,
                            0.9F, 0.9F, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                            glow.u0(), glow.v0(), glow.u1(), glow.v1(), k * 0.21F + t * 0.006F, 0.3F);
                }
            }
        }
        if (releaseWave >= 0) {
            // The release wave grows from 1 to 1 + 4 ringRadius as its strength falls linearly
            // from 1.2 to 0. It lies flat on the ground through the true flag and zeroed axes.
            float p = Mth.clamp((releaseWave + f.partial) / 14F, 0, 1);
            MeshWriter.distortQuad(d, f.rx(releaseWaveX), f.ry(releaseWaveY), f.rz(releaseWaveZ),
                    1 + p * ringRadius * 4F, 1.2F * (1 - p), 0, true, 0, 0, 0, 0, 0, 0,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
        }
        if (blastWave >= 0) {
            // e eases out as 1 - (1 - p)², so the blast spreads fast at first. For example, p =
            // 0.5 gives e = 0.75.
            float p = Mth.clamp((blastWave + f.partial) / 16F, 0, 1), e = 1 - (1 - p) * (1 - p);
            MeshWriter.distortQuad(d, f.rx(blastX), f.ry(blastY), f.rz(blastZ),
                    1 + e * ringRadius * 5.5F, 1.4F * (1 - p), 0, true, 0, 0, 0, 0, 0, 0,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
            // A second blast ring sits at the body centre and faces the camera through the frame's
            // left and up axes.
            MeshWriter.distortQuad(d, f.rx(bx), f.ry(by), f.rz(bz), 1 + e * ringRadius * 3F,
                    1.2F * (1 - p), 0, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
        }
    }

    // ── Shared state ──

    /** Alpha by distance from the camera: zero within 0.9 blocks, full from 2.5. */
    private static float nearFade(float rx, float ry, float rz) {
        // Inputs are camera-relative, so d is the distance from the camera. For example, d = 1.7
        // gives (1.7 - 0.9) / 1.6 = 0.5.
        float d = Mth.sqrt(rx * rx + ry * ry + rz * rz);
        return Mth.clamp((d - 0.9F) / 1.6F, 0F, 1F);
    }

    private void aim(ClientLevel level, @Nullable Entity self, double cy) {
        // The previous sample is saved first, so renderLance() can interpolate within the tick.
        olx = lx; oly = ly; olz = lz; oLanceLength = lanceLength;
        // Base axis: 45 degrees down along the facing, bent a little toward a tracked target.
        double ax = facingX * 0.7071, ay = -0.7071, az = facingZ * 0.7071;
        Entity aimed = aimId >= 0 ? level.getEntity(aimId) : null;
        // Bends toward a tracked target only while it is alive and within 8 blocks (64 = 8²) of
        // the core.
        if (aimed != null && aimed.isAlive() && aimed.distanceToSqr(x, cy, z) < 64) {
            Vec3 c = aimed.getBoundingBox().getCenter();
            double tx = c.x - x, ty = c.y - cy, tz = c.z - z, tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Mixes 80% base axis with 20% of the unit vector to the target's bounding-box centre.
            // The sum is normalised below.
            if (tl > 1.0E-3) { ax = ax * 0.8 + tx / tl * 0.2; ay = ay * 0.8 + ty / tl * 0.2; az = az * 0.8 + tz / tl * 0.2; }
        }
        double l = Math.sqrt(ax * ax + ay * ay + az * az);
        // Each component moves 40% of the way to the goal per tick. For example, ly goes from -0.7
        // toward -1.0 as -0.82.
        lx += ((float) (ax / l) - lx) * 0.4F; ly += ((float) (ay / l) - ly) * 0.4F; lz += ((float) (az / l) - lz) * 0.4F;
        float want = 6.0F;
        // The vertical drop divided by -ly is the distance along the beam to the ground height.
        // For example, a drop of 3 with ly = -0.7071 gives 4.24. Beams flatter than ly = -0.2 keep
        // 6.
        if (!Double.isNaN(groundY) && ly < -0.2F) want = (float) Mth.clamp((cy - groundY) / -ly, 3.5, 8.0);
        // Length is smoothed with the same 40% step as the direction.
        lanceLength += (want - lanceLength) * 0.4F;
    }

    // ── Ground accent: one glow sprite under the caster. ──

    private void groundGlow(float alpha, float size) {
        // Skipped when ground is unknown or more than 8 blocks below.
        if (Double.isNaN(groundY) || y - groundY > 8) return;
        // The product of two slow sines keeps the flicker between 0.7 and 1.0.
        float flicker = 0.85F + 0.15F * Mth.sin(VfxClock.time() * 1.7F) * Mth.sin(VfxClock.time() * 0.63F + 1.3F);
        // Wider and fainter the higher the caster is above the ground.
        float lift = (float) Math.max(0, y - groundY);
        // Each block of height adds 10% size and divides alpha by 1 + 0.25 per block. At 4 blocks
        // up the glow is 1.4 times as wide at half the alpha.
        VfxParticles.emit(VfxPresets.GROUND_GLOW, x, groundY + 0.04, z, 0, 0, 0).size(size * (1 + lift * 0.1F))
                .tint(ORANGE).alpha(alpha * flicker / (1 + lift * 0.25F));
    }

    // ── World sampling helpers. ──

    private double ground(ClientLevel level, double px, double py, double pz) {
        // Checks the starting block and up to 8 below it, and returns the top of the first
        // non-empty collision shape. Returns NaN if none is found. Overwrites pos.
        pos.set(Mth.floor(px), Mth.floor(py), Mth.floor(pz));
        for (int i = 0; i < 9; i++) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) return pos.getY() + shape.max(Direction.Axis.Y);
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    private int groundColour(ClientLevel level, double px, double py, double pz) {
        pos.set(Mth.floor(px), Mth.floor(py), Mth.floor(pz));
        int c = level.getBlockState(pos).getMapColor(level, pos).col;
        // A map colour of 0 is replaced with a fixed earthy tone.
        return c == 0 ? 0x8A7A66 : c;
    }

    private int shade(int rgb) {
        // Each channel is scaled by light and truncated. For example, 0x8A7A66 at light 0.5
        // becomes channels 69, 61 and 51.
        int r = (int) ((rgb >> 16 & 0xFF) * light), g = (int) ((rgb >> 8 & 0xFF) * light), b = (int) ((rgb & 0xFF) * light);
        return r << 16 | g << 8 | b;
    }

    /**
     * A uniform offset in [-amount, amount) drawn from the seeded random.
     */
    private double spread(double amount) { return (random.nextDouble() * 2 - 1) * amount; }

    @Override
    public void removed() {
        // Each resource is null-checked because it may never have been created, for example the
        // sounds when there was no anchor entity.
        if (tail != null) tail.release();
        if (swell != null) swell.end();
        if (loop != null) loop.end();
    }

    @Override public double x() { return x; }
    /**
     * Reports the body centre, not the feet, like the other centre calculations.
     */
    @Override public double y() { return y + height * 0.5; }
    @Override public double z() { return z; }
}
