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
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.registry.DFSounds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Awakening sequence: a charge gathers on the caster, a bolt strikes from
 * above with ground arcs, black dust and a ground wave, then the current
 * slowly fades out of the body.
 *
 * <p>{@code params.extra() == 1} marks the death variant: a wider bolt, more
 * arcs and dust, and a second re-strike.
 */
public class AwakeningCinematic extends HybridCinematic {

    private static final int STRIKE = 10;
    private static final int AFTER = 60;

    // Awakening colour grade (held from GATHER through AFTERGLOW).
    private static final int GRADE = 0x9A8CC8;
    private static final int TAG_STATIC = 0x7E31;

    // Fog dust palette. SOOT is deliberately NEAR-BLACK so the dust around
    // the point of impact reads as black dust; SOOT_LIT is the only lighter
    // shade, used for an occasional puff.
    private static final int SOOT = 0x15121A;
    private static final int SOOT_LIT = 0x33284A;
    // Tint for the granular debris grains.
    private static final int GRIT = 0x1C1A20;

    private final boolean death;
    private final Vec3 top;

    public AwakeningCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Only extra() == 1 selects the death variant; any other value plays the normal one.
        this.death = params.extra() == 1;
        // The sky origin is chosen once, 30 blocks up with a random horizontal offset. The descent
        // bolts, the main strike and every re-strike all start from it.
        this.top = new Vec3(x + spread(2.5), y + 30, z + spread(2.5));
        // The opening thunder and rumble play once, when the cinematic is constructed.
        SoundDesign.play(new Vec3(x, y + 1, z), DFSounds.LAYER_THUNDER, 0.7f, 0.55f,
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 0.9f, 0.7f));
    }

    // --- caster-aware geometry ------------------------------------------

    private double floor() {
        // Uses groundY when onFloor(3) holds; otherwise it falls back to the caster's own y.
        return onFloor(3) ? groundY : y;
    }

    /** Where the main bolt lands: just above the caster's head, or on the floor ahead of the camera in first person. */
    private Vec3 struck() {
        if (firstPersonCaster()) {
            var look = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
            // The horizontal length of the look vector gets a tiny epsilon so looking straight up
            // or down never divides by zero. The landing point is always about 2.4 blocks ahead on
            // the floor, whatever the pitch.
            double l = Math.sqrt(look.x * look.x + look.z * look.z) + 0.0001;
            return new Vec3(x + look.x / l * 2.4, floor(), z + look.z / l * 2.4);
        }
        return new Vec3(x, y + height + 0.1, z);
    }

    /** Random point on the caster's body cylinder. */
    private Vec3 onBody() {
        double a = random.nextDouble() * ((float) Math.PI * 2f);
        // The body cylinder's radius is 18% of height, and points span 8% to 98% of height. A
        // height of 1.8 gives a radius of about 0.32.
        double rr = height * 0.18;
        return new Vec3(x + Math.cos(a) * rr, y + height * (0.08 + random.nextDouble() * 0.9),
                z + Math.sin(a) * rr);
    }

    /** A short self-directed arc around the body (gather + afterglow). */
    private void arc(float width, int life) {
        Vec3 a = onBody();
        Vec3 b = a.add(spread(0.5), spread(0.6), spread(0.5));
        BoltStrike.between(a, b, random.nextLong()).width(width).life(life).forks(1)
                .rough(0.3f).endGlow(0.25f).spawn();
    }

    /** In first person, jolts cast just in front of the camera replace through-head arcs. */
    private void sparksInView(float count) {
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 c = cam.getPosition();
        var look = cam.getLookVector();
        for (int i = 0; i < VfxSettings.count(count); i++) {
            double d = 2.5 + random.nextDouble() * 2.0;
            VfxParticles.emit(VfxPresets.THUNDER_SPARK,
                    c.x + look.x * d + spread(2.2), c.y + look.y * d + spread(1.4),
                    c.z + look.z * d + spread(2.2), spread(0.6), spread(0.3), spread(0.6))
                    .life(0.6f);
        }
    }

    // --- timeline --------------------------------------------------------

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age < STRIKE) {
            gather();
        } else if (age == STRIKE) {
            strike(level);
        } else {
            // Afterglow gets the ticks since the strike, starting at 1.
            afterglow(age - STRIKE);
        }
        // Staggered re-strikes.
        if (age == STRIKE + 5) {
            restrike(1.0f, 1);
        } else if (death && age == STRIKE + 11) {
            restrike(0.7f, 2);
        }
        // Finish fires once age passes 70 (STRIKE + AFTER). Age 71 still runs afterglow(61) before
        // finishing.
        if (age > STRIKE + AFTER) {
            finish();
        }
    }

    // --- gather: the body becomes the storm ------------------------------

    private void gather() {
        // Charge runs from 0 toward 0.9, because gather only runs while age < STRIKE, so p never
        // reaches 1 here.
        float p = age / (float) STRIKE;     // 0 → 1 charge
        boolean fp = firstPersonCaster();

        // Rising body motes.
        for (int i = 0; i < VfxSettings.count(1 + 3 * p); i++) {
            Vec3 b = onBody();
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, b.x, b.y, b.z,
                    spread(0.03), 0.06 + random.nextDouble() * 0.08, spread(0.03));
        }

        // Tethers and sparks start only from age 3. The second tether joins from age 6.
        if (age >= 3) {
            if (fp) {
                sparksInView(1.0f);
            } else {
                // Thin, lighter tethers (two max) + a quiet body glow so the
                // core reads without floodlighting the skin.
                arc(0.05f, 2);
                if (age >= 6) {
                    arc(0.04f, 2);
                }
                VfxParticles.emit(VfxPresets.GLOW, x, y + height * 0.55, z, 0, 0, 0)
                        .size(height * (0.8f + 1.2f * p)).tint(0x7A3CFF).alpha(0.35f * p).life(0.2f);
            }
        }

        // The descent: three bolts from the sky, each ending lower — the
        // lightning "lowers" onto the caster.
        if (age == 3 || age == 6 || age == 8) {
            // Integer division gives k=1 at age 3 and k=2 at both 6 and 8. Bolts end at height+7
            // and then at height+3 above the caster's base, and the last two share the seed offset
            // seed+34.
            int k = (age / 3);
            Vec3 from = top.add(spread(1.5), 0, spread(1.5));
            BoltStrike.between(from,
                            new Vec3(x + spread(3), y + height + 11 - 4 * k, z + spread(3)),
                            seed + k * 17L)
                    .width(0.08f).life(2).forks(2).rough(0.16f).endGlow(0.4f).spawn();
            // Post effects and shake are applied only when exposure is positive, and they scale
            // with it.
            float ex = exposure();
            if (ex > 0) {
                VfxPost.flash(0xB66CFF, 0.06f * ex);
            }
        }

        // Swirling soot, grade and static shake build up before the strike
        // arrives.
        if (age % 2 == 0) {
            double a = random.nextDouble() * ((float) Math.PI * 2f);
            double d = 0.6 + random.nextDouble() * 0.6;
            VfxParticles.emit(VfxPresets.SOOT, x + Math.cos(a) * d, floor() + 0.15,
                    z + Math.sin(a) * d, -Math.sin(a) * 0.06, 0.01, Math.cos(a) * 0.06)
                    .tint(shade(SOOT)).size(0.45f + 0.3f * p).alpha(0.6f).life(0.5f);
        }

        float ex = exposure();
        if (ex > 0) {
            VfxPost.grade(GRADE, 0.6f * p * ex);
            VfxPost.vignette(0.45f * p * ex);
            if (age % 3 == 0) {
                CameraDirector.shake(TAG_STATIC, (0.05f + 0.15f * p) * ex, 0.06f, 1.0f, 3.0f);
            }
        }
        if (age == 5) {
            SoundDesign.layerOnly(new Vec3(x, y + 1, z), SeiryuSounds.LAYER_CRACKLE, 0.8f, 1.2f);
        }
    }

    // --- the strike -------------------------------------------------------

    private void strike(ClientLevel level) {
        boolean fp = firstPersonCaster();
        double gy = floor();
        Vec3 end = struck();
        Vec3 feet = new Vec3(x, gy, z);
        Vec3 mid = new Vec3(x, y + height * 0.55, z);

        // LAYER 1 — the primary bolt from the sky.
        BoltStrike.between(top, end, seed)
                .width(death ? 0.7f : 0.55f).life(10)
                .forks(5).rough(0.1f).heat(1.25f).endGlow(1.8f).spawn();
        // LAYER 2 — a bolt from the strike point down to the feet.
        if (!fp) {
            BoltStrike.between(end, feet, seed ^ 0x51L)
                    .width(0.22f).life(8).forks(2).rough(0.2f).heat(1.3f)
                    .endGlow(1.2f).spawn();
        }
        // LAYER 3 — ground arcs snapping outward from the feet.
        int arcs = death ? 8 : 6;
        double base = random.nextDouble() * ((float) Math.PI * 2f);
        for (int k = 0; k < arcs; k++) {
            // The arcs are spaced evenly around a random start angle (60 degrees apart for 6 arcs,
            // 45 for 8), then jittered so the ring does not look regular.
            double a = base + k * (float) Math.PI * 2f / arcs + spread(0.3);
            double d = 1.8 + random.nextDouble() * 2.4;
            Vec3 to = new Vec3(x + Math.cos(a) * d, gy + 0.05, z + Math.sin(a) * d);
            BoltStrike.between(feet.add(0, 0.05, 0), to, seed + k * 7L)
                    .width(0.09f).life(6).forks(1).rough(0.22f).endGlow(0.5f).spawn();
        }
        // LAYER 4 — two side bolts striking the ground nearby.
        for (int k = 0; k < 2; k++) {
            double a = random.nextDouble() * ((float) Math.PI * 2f);
            double d = 3 + random.nextDouble() * 2.5;
            double bx = x + Math.cos(a) * d;
            double bz = z + Math.sin(a) * d;
            double by = VfxWorld.ground(level, bx, gy + 2, bz, 6);
            // A NaN ground height makes the side bolt land at the caster's floor height instead.
            BoltStrike.between(new Vec3(bx + spread(2), y + 26, bz + spread(2)),
                    new Vec3(bx, Double.isNaN(by) ? gy : by, bz), seed ^ (k + 1) * 977L)
                    .width(0.2f).life(6).forks(2).spawn();
        }

        // White-violet flash core + rim.
        Vec3 core = fp ? end.add(0, 0.5, 0) : mid;
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, core.x, core.y, core.z, 0, 0, 0)
                .size(fp ? 0.8f : 1.8f)
                .rotation(random.nextFloat() * (float) Math.PI * 2f);
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, core.x, core.y, core.z, 0, 0, 0)
                .size(fp ? 0.5f : 1.1f).heat(1.15f)
                .rotation(random.nextFloat() * (float) Math.PI * 2f);
        VfxParticles.emit(VfxPresets.GLOW, core.x, core.y, core.z, 0, 0, 0)
                .size(8).tint(0xF3E8FF).alpha(0.8f).life(0.8f);
        VfxParticles.emit(VfxPresets.GLOW, core.x, core.y, core.z, 0, 0, 0)
                .size(4).tint(0xB66CFF).alpha(0.8f).life(1.4f);

        // Shatter shards outward + sparks.
        for (int i = 0; i < VfxSettings.count(death ? 52 : 40); i++) {
            double a = random.nextDouble() * ((float) Math.PI * 2f);
            // The elevation angle ranges from -0.36 to 0.84 radians, so most shards fly upward.
            double b = (random.nextDouble() - 0.3) * 1.2;
            double sp = 0.6 + random.nextDouble() * 0.7;
            VfxParticles.emit(VfxPresets.THUNDER_SHARD, core.x, core.y + spread(0.5),
                    core.z, Math.cos(a) * Math.cos(b) * sp, Math.sin(b) * sp,
                    Math.sin(a) * Math.cos(b) * sp).size(1.2f).heat(1.15f);
        }
        for (int i = 0; i < VfxSettings.count(30); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, core.x, core.y, core.z,
                    spread(0.6), 0.1 + random.nextDouble() * 0.5, spread(0.6));
        }

        // Black dust blast around the impact.
        blackDust(gy, 1f);

        // The earth answers: a ground wave with a ring and dust tinted by the
        // ground's own colour.
        if (onFloor(3)) {
            int dust = VfxWorld.groundColour(level, x, gy - 0.5, z);
            dust = shade(dust);
            GroundWave.at(x, gy, z, death ? 9f : 7f, 14)
                    .strength(1.3f).ring(0xF3E8FF, 0.4f)
                    .air(mid.y, 4.5f)
                    .dust(12, dust, 0.8f, 0.32f, 0.6f, seed)
                    .spawn();
            // Scorch + a soft violet crack read as the ground burning in.
            float rot = random.nextFloat() * (float) Math.PI * 2f;
            VfxParticles.emit(VfxPresets.SCORCH, x, gy + 0.03, z, 0, 0, 0)
                    .size(death ? 4.6f : 3.8f).rotation(rot).life(3.0f);
            VfxParticles.emit(VfxPresets.CRACKS_VIOLET, x, gy + 0.035, z, 0, 0, 0)
                    .size(death ? 4.6f : 3.8f).rotation(rot).life(1.6f);

            // The debris ring is skipped in first person.
            if (!fp) {
                // Debris ring thrown up around the impact.
                VfxManager.add(new FloorDebrisEffect(level, feet, death ? 9 : 6,
                        0.18f, 0.42f, 90, seed ^ 0x2BL));
            }
        }

        float ex = exposure();
        if (ex > 0) {
            // In first person the chromatic, radial blur and flash are scaled to 60%; shake and
            // FOV punch are not.
            float soft = fp ? 0.6f : 1.0f;
            CameraDirector.shake((death ? 0.95f : 0.85f) * ex, 0.07f, 4.5f, 3.2f);
            CameraDirector.fovPunch(0.15f * ex);
            VfxPost.chromatic(0.9f * ex * soft);
            VfxPost.radialBlur(core, 0.25f * ex * soft);
            VfxPost.flash(0xF3E8FF, 0.5f * ex * soft);
            // Hit-stop only happens when exposure is above half.
            if (ex > 0.5f) {
                VfxClock.hitStop(3);
            }
        }

        SoundDesign.play(mid, SeiryuSounds.THUNDERFALL_STRIKE, 2.0f, 0.8f,
                SoundDesign.layer(SeiryuSounds.AWAKEN, 1.3f, 1.0f),
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 0.85f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, death ? 1.4f : 1.0f, 0.75f));
    }

    /** Soot/smoke burst outward + rising; lighter puffs lead so it never goes flat. */
    private void blackDust(double gy, float power) {
        // Dark soot dome hugging the floor, with an occasional lit puff.
        int clouds = Math.max(3, Math.round((death ? 9 : 7) * power));
        // Clouds are never fewer than 3. For a re-strike blackDust gets 0.45 power, so the normal
        // variant rounds 7*0.45=3.15 to 3 clouds and the death variant gets round(9*0.45)=4.
        double base = random.nextDouble() * ((float) Math.PI * 2f);
        for (int c = 0; c < clouds; c++) {
            final double a = base + c * (float) Math.PI * 2f / clouds + spread(0.3);
            final double sp = (0.5 + random.nextDouble() * 0.35) * power;
            final double ca = Math.cos(a), sa = Math.sin(a);
            for (int i = 0; i < VfxSettings.count(3); i++) {
                double h = random.nextDouble();
                double k = 0.75 + random.nextDouble() * 0.4;
                // The single lighter puff is only the first puff (i == 0) of every third cloud.
                // Every other puff uses near-black SOOT.
                VfxParticles.emit(VfxPresets.SOOT,
                        x + ca * (0.9 + 0.3 * i), gy + 0.15 + h * 0.9,
                        z + sa * (0.9 + 0.3 * i),
                        ca * sp * k + spread(0.04), 0.015 + 0.04 * random.nextDouble(),
                        sa * sp * k + spread(0.04))
                        .tint(shade(i == 0 && (c % 3 == 0) ? SOOT_LIT : SOOT))
                        .size((0.7f + 0.6f * random.nextFloat()) * (0.75f + 0.25f * power))
                        .alpha(0.88f).life(0.7f);
            }
        }
        // Rising cap of black smoke + lifting grit, both hugging the column.
        for (int i = 0; i < VfxSettings.count(3 * power); i++) {
            VfxParticles.emit(VfxPresets.SOOT, x + spread(0.5), gy + 0.8 + random.nextDouble(),
                    z + spread(0.5), spread(0.1), (0.16 + random.nextDouble() * 0.1) * power,
                    spread(0.1)).tint(shade(SOOT)).size(0.9f).alpha(0.7f).life(0.6f);
        }
        for (int i = 0; i < VfxSettings.count(16 * power); i++) {
            double a = random.nextDouble() * ((float) Math.PI * 2f);
            double sp = (0.25 + random.nextDouble() * 0.3) * power;
            // Grain presets are cycled in order by index, so each preset is used about equally.
            VfxParticles.emit(VfxPresets.SAND_GRAINS[i % VfxPresets.SAND_GRAINS.length],
                    x + spread(0.3), gy + 0.3 + random.nextDouble() * 0.6, z + spread(0.3),
                    Math.cos(a) * sp, 0.06 + random.nextDouble() * 0.1,
                    Math.sin(a) * sp).tint(shade(GRIT)).size(0.6f);
        }
    }

    /** A secondary live re-strike (its own bolt + a smaller burst). */
    private void restrike(float power, int number) {
        Vec3 end = struck();
        // XOR-ing the seed with the re-strike number keeps each re-strike's bolt shape distinct
        // from the main bolt and from each other.
        BoltStrike.between(top, end, seed ^ (0x9E37L * number))
                .width(0.45f * power).life(5).forks(3).rough(0.1f).heat(1.2f)
                .endGlow(1.2f * power).spawn();
        // In first person the burst sits 0.8 above the landing point; otherwise it sits at 55% of
        // body height.
        Vec3 core = firstPersonCaster() ? end.add(0, 0.8, 0) : new Vec3(x, y + height * 0.55, z);
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, core.x, core.y, core.z, 0, 0, 0)
                .size(1.1f * power).rotation(random.nextFloat() * (float) Math.PI * 2f);
        for (int i = 0; i < VfxSettings.count(14 * power); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, core.x, core.y, core.z,
                    spread(0.5), 0.1 + random.nextDouble() * 0.4, spread(0.5));
        }
        blackDust(floor(), 0.45f * power);
        float ex = exposure();
        if (ex > 0) {
            CameraDirector.shake(0.4f * power * ex, 0.09f, 2.5f, 3.4f);
            VfxPost.flash(0xB66CFF, 0.2f * power * ex);
            VfxPost.chromatic(0.4f * power * ex);
        }
        SoundDesign.layerOnly(core, DFSounds.LAYER_THUNDER, 1.0f * power, 1.1f);
    }

    // --- afterglow: the current settles but doesn't leave ----------------

    private void afterglow(int s) {
        // Fade falls linearly from 1 at s=0 to 0 at s=45 and is clamped there. For example, s=15
        // gives 0.667. After s=45 motes, glow and grade have all stopped.
        float fade = Math.max(0f, 1f - s / 45f);
        boolean fp = firstPersonCaster();
        // Recurring discharges snap from the body for the first moments; in
        // first person they stay in front of the lens.
        if (s < 20 || (s < 44 && s % 3 == 0)) {
            // Discharges run every tick while s < 20, then every third tick up to s=42. In first
            // person only the s < 20 window produces sparks.
            if (fp) {
                if (s < 20) {
                    sparksInView(1.2f * fade);
                }
            } else {
                // Width shrinks with s but stays positive, because this branch never sees s >= 44.
                // At s=0 it is 0.06 and at s=42 it is about 0.014.
                arc(0.06f * (1f - s / 55f), 3);
            }
        }
        // Fading motes rising off the body.
        for (int i = 0; i < VfxSettings.count(2.5f * fade); i++) {
            Vec3 b = onBody();
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, b.x, b.y, b.z,
                    spread(0.04), 0.07 + random.nextDouble() * 0.1, spread(0.04));
        }
        // The ground under the caster keeps a fading glow, with a little
        // lingering soot.
        if (onFloor(3)) {
            VfxParticles.emit(VfxPresets.GROUND_GLOW, x, groundY + 0.04, z, 0, 0, 0)
                    .size(3.4f).tint(0x7A3CFF).alpha(0.6f * fade);
            if (s < 30 && s % 3 == 0) {
                VfxParticles.emit(VfxPresets.SOOT, x + spread(1), groundY + 0.15,
                        z + spread(1), spread(0.02), 0.03 + random.nextDouble() * 0.03,
                        spread(0.02)).tint(shade(SOOT)).size(0.6f).alpha(0.5f).life(0.7f);
            }
        }
        float ex = exposure();
        if (ex > 0) {
            VfxPost.grade(GRADE, 0.45f * fade * ex);
            VfxPost.vignette(0.3f * fade * ex);
        }
    }

    @Override
    public void render(VfxFrame f) {
        // The whole cinematic lives in the particle + post layers.
    }

    @Override
    public double cullDistance() {
        return 128;
    }
}
