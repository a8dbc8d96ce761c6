/*
 * Client-side aura that follows one player by entity id and draws effects from that player's
 * client-side weight. Each tick looks the player up, turns their weight into a signed scale, and
 * splits it into a light part (negative scale) and a heavy part (positive scale). Only one part is
 * ever non-zero. The followed position and the tick at which the trails were last pushed are kept
 * in fields and shared with render, which draws and later frees the ribbon trails. A settings
 * switch routes each tick to the legacy look instead of the newer effects.
 */
package com.dravozo.fruits.kilo_kilo.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.kilo_kilo.KiloParticles;
import com.dravozo.fruits.kilo_kilo.KiloSounds;
import com.dravozo.fruits.kilo_kilo.client.KiloClientState;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The passive weight aura of a Kilo Kilo user, driven by the client's view of
 * their body weight. It finishes once the weight has been neutral for a while.
 *
 * <p><b>Light</b>: drifting motes and feathers about the body, a faint
 * distortion ring on the ground, speed lines while drifting down and twin
 * trails while rising fast.
 *
 * <p><b>Heavy</b>: cracks and dust at the feet, a pressing distortion ring, and
 * while falling fast speed streaks, dust blown off the floor and a rushing
 * sound.
 */
public final class WeightAuraCinematic extends Cinematic {

    /**
     * Rim colour of the distortion rings in both the light and the heavy branch.
     */
    private static final int AIR = 0xF4F8FF;
    private static final int MOTE = 0xEEF4FF;
    private static final int STREAK = 0xE6EAF0;

    /**
     * Looked up again every tick, so a despawned, dead or non-player entity ends the aura. quiet
     * counts consecutive ticks with nothing to show.
     */
    private final int playerId;
    private int quiet;
    /** Ticks until the next crack is written. */
    private int cracks;
    /** Twin trails at the feet while rising fast when light. */
    @Nullable
    private Ribbon trailL, trailR;
    /** Age at the last rising tick; the trails fade out from it. */
    private int trailAge = -100;
    /**
     * Kept so the looping rush is started only when none is playing, and ended in removed.
     */
    @Nullable
    private VfxSound rush;
    /**
     * Last followed position; prevY holds the previous tick's y, so y - prevY is the vertical
     * speed in blocks per tick.
     */
    private double x, y, z, prevY;

    public WeightAuraCinematic(VfxAnchor anchor, int playerId) {
        super(anchor, VfxParams.NONE);
        this.playerId = playerId;
        this.x = anchor.fallback().x;
        this.y = anchor.fallback().y;
        this.z = anchor.fallback().z;
        // Seeding prevY from the fallback makes the first vertical speed run from the anchor to
        // the player's feet.
        this.prevY = y;
    }

    /** Follows the player by id and emits the effects for their current weight. */
    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = level.getEntity(playerId);
        if (!(e instanceof Player p) || !p.isAlive()) {
            finish();
            return;
        }
        var w = KiloClientState.weight(p);
        double kg = KiloClientState.kg(p, 1f);
        double s = WeightCurves.scale(kg);
        // A weight still changing keeps the aura alive even near neutral.
        boolean ramping = w != null && w.ramping();
        // Nothing to show means no weight state, or a scale under 0.02 either way while not
        // ramping. Position stops updating, and the aura finishes on the 31st quiet tick in a row.
        if (w == null || (Math.abs(s) < 0.02 && !ramping)) {
            // Nothing to show: finish after a quiet spell.
            if (++quiet > 30) finish();
            return;
        }
        // Any active tick resets the count, so only an unbroken quiet spell ends the aura.
        quiet = 0;
        prevY = y;
        x = p.getX();
        y = p.getY();
        z = p.getZ();
        // For example, feet going from 70.0 to 69.5 give vy = -0.5.
        double vy = y - prevY;
        // For example, s = -0.6 gives light 0.6 and heavy 0; s = 0.6 gives the reverse.
        double light = Math.max(0, -s), heavy = Math.max(0, s);

        // A changing weight doubles the emission rates below.
        float boost = ramping ? 2f : 1f;

        // fp hides the feather particles when the camera is the caster's own first-person view.
        boolean fp = VfxWorld.firstPersonCaster(playerId);
        boolean air = !p.onGround();

        var r = level.random;
        double h = p.getBbHeight();


        // Returning here skips every newer effect; the legacy look keeps its own particles and
        // crack countdown.
        if (VfxSettings.legacy()) {
            legacy(level, p, light, heavy, boost, r);
            return;
        }

        if (light > 0.03) {
            // The rate is 1.4 * light * boost before conversion, e.g. 2.8 at full lightness while
            // ramping.
            int motes = VfxSettings.count((float) (1.4 * light * boost));
            for (int i = 0; i < motes; i++) {
                double a = r.nextDouble() * Mth.TWO_PI;
                double rad = 0.3 + r.nextDouble() * 0.35;
                VfxParticles.emit(VfxPresets.GLASS_DUST,
                                x + Math.cos(a) * rad, y + r.nextDouble() * h, z + Math.sin(a) * rad,
                                jitter(r, 0.01), 0.025 + r.nextDouble() * 0.03, jitter(r, 0.01))
                        .tint(MOTE)
                        .alpha((float) (0.5 + 0.4 * light))
                        .life(1.6f);
            }

            // Feather chance per tick, e.g. 2.5% at light 0.5 without ramping.
            if (r.nextFloat() < 0.05f * light * boost && !fp) {
                level.addParticle(KiloParticles.FEATHER.get(),
                        x + jitter(r, 0.4), y + h * (0.3 + r.nextDouble() * 0.6), z + jitter(r, 0.4),
                        jitter(r, 0.03), 0.01 + r.nextDouble() * 0.02, jitter(r, 0.03));
            }

            // Searches for ground within 4 blocks; a NaN result means none, which skips the ring.
            double gy = VfxWorld.ground(level, x, y + 0.2, z, 4);

            // A ring every 16 ticks whose second radius grows with lightness, e.g. 1.8 at light
            // 0.5.
            if (!Double.isNaN(gy) && age % 16 == 0 && VfxSettings.distortion()) {
                ShockRing.at(new Vec3(x, gy + 0.06, z),
                                new Vec3(0, 1, 0))
                        .radius(0.3f, (float) (1.2 + 1.2 * light))
                        .life(18)
                        .strength((float) (0.35 * light))
                        .band(0.5f)
                        .rim(0, AIR)
                        .twist(0.6f)
                        .spawn();
            }

            // Slow drift down (vy between -0.12 and 0) while airborne and quite light: every other
            // tick, two lines at radius 0.9 with velocity perpendicular to their radius, so they
            // circle the body.
            if (air && vy < 0 && vy > -0.12 && light > 0.4 && age % 2 == 0) {
                for (int i = 0; i < 2; i++) {
                    double a = r.nextDouble() * Mth.TWO_PI;
                    VfxParticles.emit(VfxPresets.SPEED_LINE,

                                    x + Math.cos(a) * 0.9, y + r.nextDouble() * h, z + Math.sin(a) * 0.9,
                                    -Math.sin(a) * 0.15, 0.05, Math.cos(a) * 0.15)
                            .tint(0xFFFFFF)
                            .alpha(0.45f)
                            .life(2.5f)
                            .orbit(x, z, 0.35f);
                }
            }


            // Rising faster than 0.12 blocks per tick. A new pair is made only when none exists
            // and more than 2 ticks have passed since the last rising tick; releaseTrails first
            // frees any leftover ribbons. Ribbon.create results are null-checked.
            if (air && vy > 0.12 && light > 0.2) {
                if (trailL == null && age - trailAge > 2) {
                    releaseTrails();
                    trailL = Ribbon.create(24);
                    trailR = Ribbon.create(24);
                    for (Ribbon rb : new Ribbon[]{trailL, trailR}) {
                        if (rb == null) continue;
                        rb.look(0.09f, 14f, 1.0f, 0.4f, 0.5f, 2)
                                .texture(MeshTex.LANCE, 0.05f)
                                .tint(0xEAF4FF);
                    }
                }
                // render fades the trails from this tick.
                trailAge = age;
                float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
                // The two trails sit 0.16 blocks either side of the feet, mirrored along the
                // body-yaw direction.
                double sx = Math.cos(yaw) * 0.16, sz = Math.sin(yaw) * 0.16;
                if (trailL != null) trailL.push(x + sx, y + 0.1, z + sz, age);
                if (trailR != null) trailR.push(x - sx, y + 0.1, z - sz, age);
            }
        }

        if (heavy > 0.03) {
            // A deeper search (14 blocks) than the light branch, so the floor can still be found
            // for dust while falling.
            double gy = VfxWorld.ground(level, x, y + 0.3, z, 14);
            boolean floor = !Double.isNaN(gy);
            // Stone-dust grey when there is no floor to take a colour from.
            int earth = floor ? KiloLook.earth(level, x, gy, z) : 0x8A8073;


            // Cracks only when standing on a found floor. The countdown drops only on such ticks
            // and resets to 10 only when heavy exceeds 0.2, so lighter ticks leave it below zero
            // and the next heavy enough tick cracks at once.
            if (!air && floor) {

                if (--cracks <= 0) {

                    if (heavy > 0.2) {
                        cracks = 10;
                        // Stage 1 + 7 * heavy, e.g. 4.5 at heavy 0.5; GroundCracks.crack caps
                        // stages at 9 and ignores those under 0.5.
                        GroundCracks.crack(level, BlockPos.containing(x, gy - 0.5, z),
                                (float) (1 + 7 * heavy), 40);

                        // Above 0.6 a ragged patch is added: radius 0.6 + 1.2 * heavy and centre
                        // stage 5 * heavy, e.g. 1.8 and 5 at heavy 1, seeded fresh so each patch
                        // differs.
                        if (heavy > 0.6) GroundCracks.patch(level, x, gy, z,
                                0.6 + 1.2 * heavy, (float) (5 * heavy), 40, r.nextLong());
                    }
                }
                // Dust in a ring of radius 0.35 at the feet, tinted with the ground colour.
                for (int i = 0; i < VfxSettings.count((float) (0.7 * heavy * boost)); i++) {
                    double a = r.nextDouble() * Mth.TWO_PI;
                    VfxParticles.emit(VfxPresets.DUST,
                                    x + Math.cos(a) * 0.35, gy + 0.08, z + Math.sin(a) * 0.35,
                                    Math.cos(a) * 0.05, 0.004, Math.sin(a) * 0.05)
                            .tint(earth)
                            .size((float) (0.22 + 0.2 * heavy))
                            .alpha(0.75f)
                            .life(0.5f);
                }
            }

            // Pressing ring every 8 ticks while ramping, else every 20; it starts near head
            // height, moves down, and its second radius shrinks as weight grows, e.g. 0.4 at heavy
            // 1.
            if (age % (ramping ? 8 : 20) == 0 && VfxSettings.distortion()) {
                ShockRing.at(new Vec3(x, y + h * 0.9, z),
                                new Vec3(0, 1, 0))
                        .radius(0.75f, (float) (0.55 - 0.15 * heavy))
                        .life(10)
                        .move(new Vec3(0, -h * 0.085, 0))
                        .strength((float) (0.25 + 0.45 * heavy))
                        .band(0.5f)
                        .rim(0, AIR)
                        .spawn();
            }

            if (air && vy < -0.6) {
                // Fall speed normalised to 0..1, e.g. vy = -1.5 gives 0.5; vy of -3 or faster
                // gives 1.
                float speed = (float) Mth.clamp(-vy / 3.0, 0, 1);

                for (int i = 0; i < VfxSettings.count(3f * speed); i++) {
                    double a = r.nextDouble() * Mth.TWO_PI;
                    double d = 0.5 + r.nextDouble() * 0.9;
                    VfxParticles.emit(VfxPresets.SPEED_LINE,
                                    x + Math.cos(a) * d, y + h * r.nextDouble(), z + Math.sin(a) * d,
                                    0, 1.2 + 0.6 * speed, 0)
                            .tint(STREAK)
                            .alpha(0.45f + 0.4f * speed)
                            .size(1.4f);
                }
                if (age % 3 == 0 && VfxSettings.distortion()) {
                    ShockRing.at(new Vec3(x, y + 0.1, z),
                                    new Vec3(0, 1, 0))
                            .radius(0.5f, 1.6f)
                            .life(8)
                            .move(new Vec3(0, 0.25, 0))
                            .strength(0.5f * speed)
                            .band(0.45f)
                            .rim(0, STREAK)
                            .spawn();
                }
                // Close to the floor, dust is blown out along it.
                if (floor && y - gy < 10) {
                    // Closeness to the floor, e.g. 4 blocks above gives 0.6 and outward dust speed
                    // 0.12.
                    float near = (float) Mth.clamp(1 - (y - gy) / 10, 0, 1);
                    for (int i = 0; i < VfxSettings.count(3f * near * speed); i++) {
                        double a = r.nextDouble() * Mth.TWO_PI;
                        double d = 0.4 + r.nextDouble() * 1.2;
                        VfxParticles.emit(VfxPresets.DUST,
                                        x + Math.cos(a) * d, gy + 0.15, z + Math.sin(a) * d,
                                        Math.cos(a) * 0.2 * near, 0.01, Math.sin(a) * 0.2 * near)
                                .tint(earth)
                                .size(0.6f + near)
                                .alpha(0.7f);
                    }
                }

                // Volume follows min(0.9, 0.2 + 0.08v), e.g. 0.6 at v = 5. The sound keeps going
                // only while the aura is live and fallingFast holds, whose -0.4 threshold is
                // looser than the -0.6 that starts it.
                if (rush == null || rush.isStopped()) rush = VfxSound.play(KiloSounds.FALL_RUSH.get(),
                                p, p.position(), true,
                                v -> Math.min(0.9f, 0.2f + v * 0.08f),
                                v -> 0.8f,
                                400, () -> !isDone() && fallingFast(level));
            }
        }
    }

    /** Whether the player is still falling fast, read from their live motion. */
    private boolean fallingFast(ClientLevel level) {
        Entity e = level.getEntity(playerId);
        // Reads the entity's own previous y (yo) rather than this aura's cached y, so it stays
        // correct between aura ticks.
        return e != null && !e.onGround() && e.getY() - e.yo < -0.4;
    }

    /** The legacy look, behind the settings switch: motes, feathers and cracks only. */
    private void legacy(ClientLevel level, Player p, double light, double heavy, float boost, RandomSource r) {
        // Mote chance, e.g. 0.8 per tick at full lightness while ramping.
        if (light > 0.05 && r.nextFloat() < 0.4f * light * boost) {
            level.addParticle(KiloParticles.MOTE.get(),
                    x + jitter(r, 0.4), y + r.nextDouble() * p.getBbHeight(), z + jitter(r, 0.4),
                    0, 0.03, 0);
        }
        if (light > 0.05 && r.nextFloat() < 0.04f * light * boost) {
            level.addParticle(KiloParticles.FEATHER.get(),
                    x + jitter(r, 0.4), y + 1.2, z + jitter(r, 0.4),
                    0, 0.01, 0);
        }
        // The countdown drops only when heavy and grounded, and the crack goes on the block below
        // the player's block position instead of a searched floor.
        if (heavy > 0.2 && p.onGround() && --cracks <= 0) {
            cracks = 10;
            GroundCracks.crack(level, p.blockPosition().below(),
                    (float) (1 + 7 * heavy), 40);
        }
    }

    @Override
    public void render(VfxFrame f) {
        // The trails fade out once nothing has been pushed for a while.
        float fade = Mth.clamp(1 - (age - trailAge) / 14f, 0, 1);

        if (trailL != null) trailL.render(f, x, y + 0.1, z, fade);
        if (trailR != null) trailR.render(f, x, y + 0.1, z, fade);
        // Ribbons are freed only after more than 16 ticks, so the fields go null and tick can
        // build a new pair.
        if (fade <= 0 && age - trailAge > 16) releaseTrails();

    }

    private void releaseTrails() {
        if (trailL != null) {
            trailL.release();
            trailL = null;
        }
        if (trailR != null) {
            trailR.release();
            trailR = null;
        }
    }

    @Override
    public void removed() {
        // Frees the ribbons and ends the looping sound when the aura is removed.
        releaseTrails();
        if (rush != null) rush.end();
    }

    private static double jitter(RandomSource r, double amount) {
        // Uniform offset in [-amount, amount).
        return (r.nextDouble() * 2 - 1) * amount;
    }

    /**
     * The position reported for this aura is the last followed position.
     */
    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
