package com.dravozo.fruits.bomu_bomu.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The air shot in flight: pale wind streaming along the bullet's path, a swirl of air around
 * it and a heat-distortion trail behind it. The bullet here is only an emitter and a trail
 * guide.
 *
 * <p>A gust ({@link BombBullet#isGust}) runs at 70 % strength: the wind is thinner and the
 * trail dimmer.
 *
 * <p>This follows the shot, and lets the trail fade for a few ticks once the shot is gone.
 *
 * <ul>
 *   <li><b>Wind</b> — most of the output: streaks along the path and a swirl around it.
 *   <li><b>Smoke</b> — a little smoke in the first ticks after launch.
 *   <li><b>Dust</b> — ground dust kicked up where the shot flies low.
 * </ul>
 */
public class AirShotCinematic extends Cinematic {
    /** Trail depth in points. */
    private static final int TRAIL = 8;

    private final BombBullet shot;
    private final RandomSource random = RandomSource.create();
    /** Ticks since the shot was removed, or -1 while it still flies. */
    private int gone = -1; 

    // Where the shot is and has been, so the wind trails rather than sitting at a point.
    private final double[] tx = new double[TRAIL], ty = new double[TRAIL], tz = new double[TRAIL];
    private int points;

    /**
     * Seeding the trail gives the first tick a previous point to measure movement from.
     */
    public AirShotCinematic(BombBullet shot) {
        super(VfxAnchor.of(shot, shot.position()), VfxParams.NONE);
        this.shot = shot;
        push(shot.position());
    }

    /**
     * Shifts the history one slot back and writes p at index 0, so index 0 is always the newest
     * point. The oldest drops off, and points stops growing at TRAIL.
     */
    private void push(Vec3 p) {
        System.arraycopy(tx, 0, tx, 1, TRAIL - 1);
        System.arraycopy(ty, 0, ty, 1, TRAIL - 1);
        System.arraycopy(tz, 0, tz, 1, TRAIL - 1);
        tx[0] = p.x;
        ty[0] = p.y;
        tz[0] = p.z;
        points = Math.min(TRAIL, points + 1);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        if (gone >= 0) {
            // Let the trail blow itself out for a few ticks after the shot is spent.
            if (++gone > 6) finish();
            // Re-pushing the head collapses the trail onto it, so segments shrink towards zero
            // length. finish() comes on the seventh tick after removal, once gone reaches 7.
            push(new Vec3(tx[0], ty[0], tz[0]));
            return;
        }
        if (shot.isRemoved()) {
            gone = 0;
            return;
        }

        Vec3 now = shot.position();
        // Must be read before push overwrites index 0; this tick's movement is now minus before.
        Vec3 before = new Vec3(tx[0], ty[0], tz[0]);
        push(now);

        Vec3 d = now.subtract(before);
        double len = d.length();
        // A shot that barely moved has no usable direction, so nothing is emitted, though its
        // position was still recorded.
        if (len < 0.001) return;
        Vec3 dir = d.scale(1 / len);
        float strength = shot.isGust() ? 0.7f : 1f;

        // A basis perpendicular to the travel direction, for streams and swirls.
        Vec3 side = dir.cross(
                Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .normalize();
        // side falls back to the x axis once |dir.y| exceeds 0.9, where crossing with world up
        // would nearly vanish; up then completes a right-angled frame with dir.
        Vec3 up = side.cross(dir).normalize();

        // Wind streaks scattered along the last tick's path.
        for (int i = 0; i < VfxSettings.count(6 * strength); i++) {
            double t = random.nextDouble();
            Vec3 p = before.add(d.scale(t))
                    .add(spread(0.2), spread(0.2), spread(0.2));
            // Streaming along with the shot and thinning as it goes.
            VfxParticles.emit(BomuLook.WIND,
                    p.x, p.y, p.z,
                    dir.x * 1.1, dir.y * 1.1, dir.z * 1.1)
                    .tint(0xE8EEF4).alpha(0.6f * strength)
                    .size(1.2f);
        }

        // A tight swirl of air around the path.
        for (int i = 0; i < VfxSettings.count(4 * strength); i++) {
            double t = random.nextDouble();
            // The swirl turns 1.3 rad per tick, and successive particles start about a quarter
            // turn (1.57 rad) apart.
            double a = (age * 1.3 + t * 4 + i * 1.57) % (Math.PI * 2);
            double r = 0.35 + 0.15 * random.nextDouble();
            Vec3 ring = side.scale(Math.cos(a) * r).add(up.scale(Math.sin(a) * r));
            Vec3 around = side.scale(-Math.sin(a)).add(up.scale(Math.cos(a)));
            Vec3 p = before.add(d.scale(t)).add(ring);
            Vec3 v = dir.scale(0.45).add(around.scale(0.18));
            VfxParticles.emit(BomuLook.WIND, p.x, p.y, p.z, v.x, v.y, v.z).tint(0xE2E9F0).alpha(0.5f * strength)
                    .size(0.9f);
        }

        // A puff of smoke in the first ticks after launch.
        if (age <= 3) {
            for (int i = 0; i < 2; i++) {
                VfxParticles.emit(VfxPresets.BLAST_SMOKE,
                        before.x + spread(0.15), before.y + spread(0.15), before.z + spread(0.15),
                        dir.x * 0.08 + spread(0.02), 0.01 + dir.y * 0.08, dir.z * 0.08 + spread(0.02))
                        .size(0.5f + age * 0.2f).tint(0xF2F4F8)
                        .alpha(0.22f * strength).life(0.18f).unflipped();
            }
        }

        // Dust kicked up from the ground where it flies, but only where it is actually
        // travelling near the floor, so a shot into the sky leaves the ground alone.
        double g = VfxWorld.ground(level, now.x, now.y, now.z, 3);
        // Only within 2.5 blocks above the ground, and on about 80 % of ticks; a NaN ground skips
        // it.
        if (!Double.isNaN(g) && now.y - g < 2.5 && random.nextFloat() < 0.8f) {
            int floor = VfxWorld.groundColour(level, now.x, g - 0.5, now.z);
            // Pulls each floor-colour channel halfway towards the pale D8/D4/CC grey: a red
            // channel of 0x40 becomes (0x40 + 0xD8) / 2 = 0x8C.
            floor = (((floor >> 16 & 0xFF) + 0xD8) / 2) << 16 | (((floor >> 8 & 0xFF) + 0xD4) / 2) << 8
                    | (((floor & 0xFF) + 0xCC) / 2);
            int dust = VfxWorld.shade(floor, VfxWorld.light(level, now.x, g + 0.5, now.z));
            VfxParticles.emit(VfxPresets.DUST,
                    now.x + spread(0.4), g + 0.1, now.z + spread(0.4),
                    dir.x * 0.15 + spread(0.03), 0.04, dir.z * 0.15 + spread(0.03))
                    .tint(dust).size(0.55f).alpha(0.5f).life(0.6f);
        }
    }

    @Override
    public void render(VfxFrame f) {
        BufferBuilder d = f.distortion();
        // At least two points are needed for one segment, and points - 1 divides below.
        if (d == null || points < 2) return;
        float p = f.partial;

        VfxSprites.Sprite glow = VfxSprites.GLOW;
        // Gusts are dimmer than a full-power shot.
        float base = shot.isGust() ? 0.7f : 1.1f;
        // Falls linearly to zero over six ticks, counting the partial tick: gone 3 at partial 0.5
        // gives 1 - 3.5/6 ≈ 0.42.
        float fade = gone < 0 ? 1f : Math.max(0f, 1f - (gone + p) / 6f);

        for (int i = 0; i < points - 1; i++) {
            // k is 1 at the newest segment and falls towards 1/(points-1) at the oldest, so older
            // quads are wider and fainter.
            float k = 1f - (float) i / (points - 1); 
            // Two distortion quads per trail segment.
            for (int j = 0; j < 2; j++) {
                // One quad at the segment start and one at its midpoint.
                double t = j * 0.5;
                double x = Mth.lerp(t, tx[i], tx[i + 1]);
                double y = Mth.lerp(t, ty[i], ty[i + 1]);
                double z = Mth.lerp(t, tz[i], tz[i + 1]);
                MeshWriter.distortQuad(d, f.rx(x), f.ry(y), f.rz(z),
                        0.6f + 0.5f * (1 - k), base * (0.4f + 0.6f * k) * fade,
                        1, false,
                        f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                        glow.u0(), glow.v0(), glow.u1(), glow.v1(),
                        f.time * 0.03f + i * 0.21f, 0.6f + j * 0.2f);
            }
        }
    }

    private double spread(double amount) {
        return (random.nextDouble() * 2 - 1) * amount;
    }

    /**
     * Reports the trail head rather than the shot, so the position stays usable after the shot is
     * removed.
     */
    @Override
    public double x() {
        return tx[0];
    }

    @Override
    public double y() {
        return ty[0];
    }

    @Override
    public double z() {
        return tz[0];
    }
}
