/*
 * Plays a client-side storm cinematic in phases keyed to the inherited age counter. The phases are
 * a gather before cocoonAt, a one-tick seal at cocoonAt, a held cocoon until burstAt, a one-tick
 * burst, then a fading aftermath of AFTER ticks before finish is called. The constructor resolves
 * the two phase ticks from animation markers and starts a cast sound whose volume and pitch follow
 * age. tick spawns particles, bolts, ground waves, post effects and camera moves for the current
 * phase. render draws the shell sphere and its domes from cocoonAt through burstAt + 6, plus a
 * distortion haze; the crack offsets written in tickCocoon are only read in render.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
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

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Thunderclad Veil: the caster gathers thunder and is wrapped in a crackling
 * storm cocoon, with bolts arcing off its surface. The cocoon then bursts
 * outward in a dark smoke billow, a spray of thunder shards and a star of five
 * forking bolts.
 */
public class VeilCinematic extends HybridCinematic {

    /**
     * Palette values are 0xRRGGBB with no alpha; opacity is supplied separately through alpha() or
     * the second argument of MeshWriter.argb.
     */
    public static final int WHITE = 0xF3E8FF;
    public static final int LIGHT = 0xB66CFF;
    public static final int VIOLET = 0x7A3CFF;
    public static final int DEEP = 0x2A1560;
    public static final int SMOKE = 0x1A1030;
    /**
     * Colour-grade tint applied with exposure-scaled strength during the gather, the held cocoon
     * and the aftermath.
     */
    private static final int GRADE = 0xD2C4FF;
    /**
     * Aftermath length in ticks: tickAfter runs for ages burstAt + 1 through burstAt + AFTER, and
     * renderHaze fades its strength to zero over the same span.
     */
    private static final int AFTER = 24;
    /**
     * Passed as the first argument of the CameraDirector.shake call that repeats every fourth tick
     * of the held cocoon.
     */
    private static final int TAG_COCOON = 0x7E11;

    /**
     * Both ticks are ordered by the constructor so that 1 <= cocoonAt < burstAt, which makes the
     * divisions by cocoonAt and the phase chain in tick well defined.
     */
    private final int cocoonAt;
    private final int burstAt;
    /**
     * Shell radius in blocks, never below 1.5: a height of 2.0 gives 0.94 and is raised to 1.5,
     * while a height of 4.0 gives 1.88.
     */
    private final float radius;
    /**
     * Random texture offsets for the crackle dome, refreshed on even ticks of the held cocoon;
     * they stay 0 until the first refresh.
     */
    private float crackU;
    private float crackV;

    /** The rising cast sound: volume swells until the cocoon forms, pitch climbs
     *  until the burst, and it is cut when the cocoon bursts. */
    @Nullable
    private VfxSound swell;

    public VeilCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        GeoAnimation clip = GeoResources.animation(UoUoSeiryu.anim("hybrid/thunderclad_veil"));
        // timings come from the clip's markers, falling back to ticks 8 and 24
        cocoonAt = Math.max(1, Math.round(clip != null ? clip.marker("cocoon", 8f) : 8f));
        // Forced at least one tick past cocoonAt, so a cocoon marker of 10 and a burst marker of 9
        // give burstAt 11.
        burstAt = Math.max(cocoonAt + 1, Math.round(clip != null ? clip.marker("burst", 24f) : 24f));
        radius = Math.max(1.5f, height * 0.47f);
        Entity e = anchor.entity(level);
        // Only started when the anchor resolves to an entity, otherwise swell stays null and both
        // end calls skip it. Volume climbs from 0.25 to 1 at cocoonAt and then holds, so with
        // cocoonAt 8 it is 0.625 at age 4. Pitch climbs from 0.6 to 0.9 at burstAt.
        if (e != null) swell = VfxSound.play(SeiryuSounds.VEIL_CAST.get(), e, e.position(), false,
                a -> 0.25f + 0.75f * Math.min(1f, (float) a / cocoonAt),
                a -> 0.6f + 0.3f * Math.min(1f, (float) a / burstAt),
                burstAt + 4, () -> !isDone());
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Vertical centre of the anchor box, shared by every phase method as the cocoon centre
        // height.
        double cy = y + height * 0.5;
        if (firstPersonCaster()) VfxParticles.nearFade(3.5f);

        // The equality branches fire only on the tick where age matches exactly. With burstAt 24,
        // ages 25 to 48 go to tickAfter and finish is called from age 49 on.
        if (age < cocoonAt) {
            tickGather(level, cy);
        } else if (age == cocoonAt) {
            cocoon(level, cy);
        } else if (age < burstAt) {
            tickCocoon(level, cy);
        } else if (age == burstAt) {
            burst(level, cy);
        } else if (age > burstAt + AFTER) {
            finish();
        } else {
            tickAfter(cy);
        }
    }

    /**
     * The gather: motes flow in from the ground toward the chest, sparks and small
     * bolts rise around the feet, and the two hybrid anchors glow brighter as the
     * cocoon approaches.
     */
    private void tickGather(ClientLevel level, double cy) {
        // Gather progress, 0 at age 0 and below 1 throughout this phase; with cocoonAt 8, age 6
        // gives 0.75.
        float p = (float) age / cocoonAt;
        Vec3 chest = new Vec3(x, y + height * 0.62, z);
        // ground charge flowing up toward the chest, plus sparks around the feet
        double floor = onFloor(3) ? groundY : y;
        // The mote count rises from about 4 to 9 as the cocoon nears, before VfxSettings scaling.
        int motes = VfxSettings.count(4f + 5f * p);
        for (int i = 0; i < motes; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Motes start on a ring between 0.9 and 1.8 radii from the centre.
            double d = radius * (0.9 + random.nextDouble() * 0.9);
            double px = x + Math.cos(a) * d, pz = z + Math.sin(a) * d;
            double py = floor + 0.1 + random.nextDouble() * 0.4;
            // Velocity is a fraction k of the offset to the chest, and k grows from 0.08 to 0.13,
            // so a mote 2 blocks out starts at 0.16 to 0.26 per tick.
            double k = 0.08 + 0.05 * p;
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, px, py, pz,
                    (chest.x - px) * k, (chest.y - py) * k, (chest.z - pz) * k)
                    .size(1.7f).life(0.8f);
        }
        // Spark chance is 60 percent per tick, scaled by the spawn setting.
        if (random.nextFloat() < 0.6f * VfxSettings.spawnScale()) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = radius * 0.7;
            // Horizontal velocity points back toward the centre while the spark rises at 0.28 to
            // 0.48 per tick.
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, x + Math.cos(a) * d, floor + 0.1, z + Math.sin(a) * d,
                    -Math.cos(a) * 0.08, 0.28 + random.nextDouble() * 0.2, -Math.sin(a) * 0.08);
        }
        // small bolts arcing off the floor, then glows at the anchor points
        if (age % 3 == 1) {
            double a = random.nextDouble() * Mth.TWO_PI;
            Vec3 from = new Vec3(x + Math.cos(a) * radius * 0.5, floor + 0.08, z + Math.sin(a) * radius * 0.5);
            // The bolt runs from half a radius out toward a direction turned 1.3 radians from its
            // spawn angle, so it arcs sideways across the floor.
            BoltStrike.between(from, from.add(Math.cos(a + 1.3) * 0.9, 0.25 + random.nextDouble() * 0.4, Math.sin(a + 1.3) * 0.9),
                    seed + age).width(0.06f).life(3).forks(1).rough(0.22f).endGlow(0.5f).spawn();
        }
        Entity e = caster(level);
        // Each pass writes the anchor position into the shared anchor3 vector, which the emit
        // reads before the next get overwrites it.
        if (e != null) for (int id : new int[]{0, 1}) {
            HybridAnchors.get(e, id, 1f, anchor3);
            VfxParticles.emit(VfxPresets.GLOW, anchor3.x, anchor3.y, anchor3.z, 0, 0, 0)
                    .size(0.6f + 1.1f * p).tint(LIGHT).alpha(0.4f + 0.4f * p);
        }
        // Alpha grows from 0.25 to 0.65 over the gather.
        groundGlow(0.25f + 0.4f * p, radius * 2.4f);
        float ex = exposure();
        // Post effects scale with exposure and are skipped entirely at zero exposure.
        if (ex > 0f) {
            VfxPost.vignette(0.3f * p * ex);
            VfxPost.grade(GRADE, 0.22f * p * ex);
        }
        // The dolly factor eases from 1 to 0.95 by the end of the gather, only for the local
        // viewer.
        if (local()) CameraDirector.dolly(1f - 0.05f * p, 0.3f);
    }

    private void cocoon(ClientLevel level, double cy) {
        // the seal: a bright ground ring and a thunder boom as the shell closes
        if (onFloor(3)) GroundWave.at(x, groundY, z, radius * 1.9f, 12)
                .strength(1f).ring(WHITE, 0.9f).dust(26, shade(0x9A92AA), radius * 0.7f, 0.34f, 0.36f, seed ^ 0xC0C0L).spawn();
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(radius * 2.2f).tint(LIGHT).alpha(0.35f).life(0.8f);
        float ex = exposure();
        if (ex > 0f) {
            CameraDirector.snapDolly();
            CameraDirector.shake(0.30f * ex, 0.08f, 1.8f, 2.6f);
            CameraDirector.fovPunch(0.04f * ex);
        }
        SoundDesign.play(new Vec3(x, cy, z), SeiryuSounds.VEIL_CAST,
                0.6f, 0.55f, new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_BOOM, 0.9f, 0.55f),
                        SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.3f, 1.5f)});
    }

    /** Held: the cocoon crackles and bolts arc outward from its surface. */
    private void tickCocoon(ClientLevel level, double cy) {
        // Offsets change every second tick, so render shows each crack pattern for two ticks.
        if (age % 2 == 0) { crackU = random.nextFloat(); crackV = random.nextFloat(); }
        // short bolts starting on the shell and reaching outward
        if (age % 3 == 0) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Elevation ranges from -0.36 to 0.84 radians, biased upward.
            double b = (random.nextDouble() - 0.3) * 1.2;
            // Unit direction built from azimuth a and elevation b.
            double nx = Math.cos(a) * Math.cos(b), ny = Math.sin(b), nz = Math.sin(a) * Math.cos(b);
            // Bolts start just inside the shell surface, at 0.98 radii.
            Vec3 from = new Vec3(x + nx * radius * 0.98, cy + ny * radius * 0.98, z + nz * radius * 0.98);
            double len = 0.5 + random.nextDouble() * 0.6;
            // Each bolt reaches 0.5 to 1.1 blocks outward along the normal, with spread jitter
            // added on each axis.
            BoltStrike.between(from, from.add(nx * len + spread(0.3), ny * len + spread(0.3), nz * len + spread(0.3)),
                    seed + age * 31L).width(0.07f).life(3).forks(1).rough(0.25f).endGlow(0.6f).spawn();
        }
        // motes drawn in toward the cocoon from around it
        int motes = VfxSettings.count(2f);
        for (int i = 0; i < motes; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = radius * 1.8;
            double px = x + Math.cos(a) * d, pz = z + Math.sin(a) * d;
            double py = cy + spread(radius);
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, px, py, pz,
                    (x - px) * 0.09, (cy - py) * 0.09, (z - pz) * 0.09).life(0.7f);
        }
        groundGlow(0.5f, radius * 2.8f);
        float ex = exposure();
        if (ex > 0f) {
            VfxPost.vignette(0.3f * ex);
            VfxPost.grade(GRADE, 0.25f * ex);
            // Repeats every fourth tick while the cocoon is held.
            if (age % 4 == 0) CameraDirector.shake(TAG_COCOON, 0.25f * ex, 0.06f, 0.5f, 3.6f);
        }
    }

    /** The finish: the cocoon bursts and the storm billows out from its centre. */
    private void burst(ClientLevel level, double cy) {
        if (swell != null) swell.end(); // cut the rising cast sound
        Vec3 center = new Vec3(x, cy, z);
        // the smoke billow: a thick dark plume pouring out in every direction
        int smoke = VfxSettings.count(18f);
        for (int i = 0; i < smoke; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Elevation spans about -0.46 to 0.85 radians, so more smoke heads up than down.
            double b = (random.nextDouble() - 0.35) * 1.3;
            double nx = Math.cos(a) * Math.cos(b), ny = Math.sin(b), nz = Math.sin(a) * Math.cos(b);
            double sp = 0.16 + random.nextDouble() * 0.14;
            // Smoke starts at 0.7 radii, moving outward at 0.16 to 0.30 per tick, with vertical
            // speed scaled by 0.6 and nudged down by 0.01.
            VfxParticles.emit(VfxPresets.SMOKE, x + nx * radius * 0.7, cy + ny * radius * 0.7, z + nz * radius * 0.7,
                    nx * sp, ny * sp * 0.6 - 0.01, nz * sp)
                    .tint(shade(SMOKE)).size(0.5f + random.nextFloat() * 0.3f).life(0.35f).alpha(0.95f);
        }
        // thunder shards flung outward, then a star of five forking bolts
        int shards = VfxSettings.count(34f);
        // Shards start at 0.8 radii and fly out at 0.45 to 0.9 per tick.
        for (int i = 0; i < shards; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double b = (random.nextDouble() - 0.3) * 1.4;
            double nx = Math.cos(a) * Math.cos(b), ny = Math.sin(b), nz = Math.sin(a) * Math.cos(b);
            double sp = 0.45 + random.nextDouble() * 0.45;
            VfxParticles.emit(VfxPresets.THUNDER_SHARD, x + nx * radius * 0.8, cy + ny * radius * 0.8,
                    z + nz * radius * 0.8, nx * sp, ny * sp, nz * sp);
        }
        for (int i = 0; i < 5; i++) {
            // Five bolts sit 72 degrees apart, each with up to 0.6 radians of jitter, so they
            // never bunch together.
            double a = i * Mth.TWO_PI / 5f + random.nextDouble() * 0.6;
            double b = (random.nextDouble() - 0.4) * 0.9;
            double nx = Math.cos(a) * Math.cos(b), ny = Math.sin(b), nz = Math.sin(a) * Math.cos(b);
            Vec3 from = center.add(nx * radius * 0.6, ny * radius * 0.6, nz * radius * 0.6);
            // Each bolt starts at 0.6 radii and runs 1.1 to 1.7 radii outward; the seed offset of
            // 977 per index gives each bolt its own shape.
            double len = radius * (1.1 + random.nextDouble() * 0.6);
            BoltStrike.between(from, from.add(nx * len, ny * len, nz * len), seed + i * 977L)
                    .width(0.11f).life(5).forks(2).spawn();
        }
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, x, cy, z, 0, 0, 0).size(0.8f).rotation(random.nextFloat() * 6.28f);
        // A wide glow of 4.5 radii that covers the burst.
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(radius * 4.5f).tint(LIGHT).alpha(0.85f).life(2f);
        // The wave also takes the centre height and 1.6 radii through air(), and spawns only when
        // the floor is near.
        if (onFloor(3)) GroundWave.at(x, groundY, z, radius * 2.4f, 12)
                .strength(1.1f).ring(LIGHT, 0.8f).air(cy, radius * 1.6f).spawn();
        float ex = exposure();
        if (ex > 0f) {
            // softer flash and aberration for the caster in first person
            float lens = firstPersonCaster() ? 0.35f : 1f;
            CameraDirector.shake(0.45f * ex, 0.09f, 2.6f, 3.0f);
            CameraDirector.fovPunch(0.05f * ex);
            VfxPost.flash(LIGHT, 0.16f * ex * lens);
            VfxPost.chromatic(0.45f * ex * lens);
        }
        SoundDesign.play(center, SeiryuSounds.VEIL_BURST,
                1.4f, 1.0f, new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.8f, 1.3f),
                        SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5f, 1.2f)});
    }

    private void tickAfter(double cy) {
        // Aftermath progress from 1/AFTER at the first tick to 1 at the last; motes, ground glow
        // and grade all fade by the factor 1 - p.
        float p = (age - burstAt) / (float) AFTER;
        int motes = VfxSettings.count(2f * (1f - p));
        for (int i = 0; i < motes; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = random.nextDouble() * radius * 1.2;
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, x + Math.cos(a) * d, y + random.nextDouble() * height, z + Math.sin(a) * d,
                    spread(0.02), 0.03 + random.nextDouble() * 0.04, spread(0.02));
        }
        groundGlow(0.45f * (1f - p), radius * 2.6f);
        float ex = exposure();
        if (ex > 0f) VfxPost.grade(GRADE, 0.2f * (1f - p) * ex);
    }

    private void groundGlow(float alpha, float size) {
        // Skipped unless the floor is found within onFloor(4).
        if (!onFloor(4)) return;
        // The sine flicker keeps alpha between 0.7 and 1.0 of the requested value.
        VfxParticles.emit(VfxPresets.GROUND_GLOW, x, groundY + 0.04, z, 0, 0, 0)
                .size(size).tint(VIOLET).alpha(alpha * (0.85f + 0.15f * Mth.sin(age * 1.9f)));
    }

    @Override
    public void render(VfxFrame frame) {
        // Fractional age used so the shell animates smoothly between ticks.
        float t = age + frame.partial;
        // Outside the shell window of cocoonAt through burstAt + 6, only the haze is drawn.
        if (t < cocoonAt || t > burstAt + 6) {
            renderHaze(frame, t);
            return;
        }
        float p = frame.entityPartial;
        float cx = frame.rx(rx(p)), cy = frame.ry(ry(p) + height * 0.5), cz = frame.rz(rz(p));
        // the shell grows in over a few ticks with a slight pulse
        float since = t - cocoonAt;
        // The shell eases out over 2.5 ticks from 0.55 to 1.0 radii with a 2.5 percent pulse. At
        // since 1.25, grow is 0.5 and ease is 0.75, so r is about 0.89 radii.
        float grow = Mth.clamp(since / 2.5f, 0f, 1f);
        float ease = 1f - (1f - grow) * (1f - grow);
        float r = radius * (0.55f + 0.45f * ease) * (1f + 0.025f * Mth.sin(t * 1.3f));
        // The shell dissolves in over its first 3 ticks, falling from 1 to 0.
        float dissolve = since < 3f ? 1f - since / 3f : 0f;
        if (t > burstAt) { // dissolving and swelling after the burst
            // After the burst, dissolve rises from at least 0.15 to 1 over 6 ticks while the shell
            // swells by up to 18 percent.
            float b = Mth.clamp((t - burstAt) / 6f, 0f, 1f);
            dissolve = Math.max(dissolve, 0.15f + 0.85f * b);
            r *= 1f + 0.18f * b;
        }
        // when the camera is outside the shell, pull the shell slightly toward it
        float d = Mth.sqrt(cx * cx + cy * cy + cz * cz);
        // The camera counts as inside within 1.05 r.
        boolean inside = d < r * 1.05f;
        if (!inside) {
            // Moves the centre toward the camera by at most 0.35 blocks, and never past the 1.05 r
            // boundary. At d 10 and r 2 the pull fraction is 0.035; at d 2.2 it is 0.1 / 2.2. d is
            // shrunk too so the later normalisation stays consistent.
            float pull = Math.min(0.35f, d - r * 1.05f) / d;
            cx -= cx * pull;
            cy -= cy * pull;
            cz -= cz * pull;
            d -= d * pull;
        }
        if (!frame.allowMesh()) {
            renderHaze(frame, t);
            return;
        }
        // the cocoon shell: a dark noise-textured skin that dissolves in as it forms
        int shell = MeshWriter.argb(0x0E0A16, inside ? 0.86f : 1f);
        MeshWriter.sphere(frame.mesh(MeshTex.NOISE), cx, cy, cz, r, 16, 28,
                t * 0.002f, 0f, 2f, shell, -1f, 1, 1.6f, dissolve, 0f);
        // bright domes over the shell: a camera-facing half when outside, the
        // whole sphere when inside
        float ax = inside ? 0f : -cx / d;
        float ay = inside ? 1f : -cy / d;
        float az = inside ? 0f : -cz / d;
        float cap = inside ? (float) Math.PI : (float) (Math.PI * 0.5);
        // the domes fade in with the shell and fade out after the burst
        float alive = t > burstAt ? 1f - Mth.clamp((t - burstAt) / 4f, 0f, 1f) : grow;
        // The white noise dome is only drawn from outside; the crackle dome below is drawn in both
        // cases, slightly outside the shell and fainter when inside.
        if (alive > 0.02f && !inside && frame.allowMesh()) MeshWriter.dome(frame.mesh(MeshTex.NOISE), cx, cy, cz, ax, ay, az,
                r * 0.985f, cap, 8, 28, t * 0.01f, 0f, 2f, 1f, MeshWriter.argb(0xFFFFFF, 0.42f * alive), 0.95f, 1, 0.9f, dissolve, 1f);
        if (alive > 0.02f && frame.allowMesh()) MeshWriter.dome(frame.mesh(MeshTex.CRACKLE), cx, cy, cz, ax, ay, az,
                r * 1.01f, cap, 8, 28, crackU + t * 0.004f, crackV, 2f, 1f,
                MeshWriter.argb(0xFFFFFF, (inside ? 0.3f : 0.62f) * alive), 1.05f, 1, 1.5f, dissolve, 0f);
        renderHaze(frame, t);
    }

    private void renderHaze(VfxFrame frame, float t) {
        BufferBuilder buffer = frame.distortion();
        // No haze when the frame offers no distortion buffer.
        if (buffer == null) return;
        // Strength ramps from 0 to 0.3 over the gather, holds at 0.45 while the cocoon is held,
        // then fades over AFTER ticks; at burstAt + 12 it is 0.225.
        float k = t < cocoonAt ? 0.3f * t / cocoonAt
                : t < burstAt ? 0.45f : 0.45f * Math.max(0f, 1f - (t - burstAt) / AFTER);
        // Near-zero strength is skipped rather than drawn.
        if (k <= 0.02f) return;
        VfxSprites.Sprite glow = VfxSprites.GLOW;
        float p = frame.entityPartial;
        // A camera-facing quad of 1.4 radii at the centre, oriented by the frame's left and up
        // vectors.
        MeshWriter.distortQuad(buffer, frame.rx(rx(p)), frame.ry(ry(p) + height * 0.5), frame.rz(rz(p)),
                radius * 1.4f, k, 1, false,
                frame.left.x, frame.left.y, frame.left.z, frame.up.x, frame.up.y, frame.up.z,
                glow.u0(), glow.v0(), glow.u1(), glow.v1(), t * 0.005f, 0.4f);
    }

    @Override
    public void removed() {
        // burst also ends the swell, so by removal it may already have been ended.
        if (swell != null) swell.end();
    }

    /**
     * Returns the resolved burst tick after the marker fallback and clamping.
     */
    public int burstTick() {
        return burstAt;
    }
}
