/*
 * Plays a timed ground tremor around a fixed epicentre on the client. The constructor starts a
 * camera roll and FOV punch scaled by the viewer's distance, a legacy-mode ground shockwave, and a
 * looping sound that runs until the effect is done. Each tick until age passes duration, a seeded
 * random places debris and dust on the ring at radius, with full pulses every pulseInterval ticks
 * and light dust between them. When the viewer is within 2.5 × radius, tick also sustains the
 * shake, adds rumble and raises ground dust near the player; one mutable BlockPos serves as
 * scratch throughout.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.fruits.gura_gura.GuraSounds;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Ground tremor: camera shake, pulsing debris ring, rumble and dust around the viewer. */
public class TremorEffect extends VfxEffect {
    /**
     * Ring points farther than this horizontally from the camera are skipped in eruptRing.
     */
    private static final double RING_VIEW_DISTANCE = 72.0;
    private final Vec3 epicentre;
    private final float radius;
    private final int duration;
    private final int pulseInterval;
    /**
     * Seeded from the given seed mixed with a constant and used only for ring placement and crack
     * rolls; spreads and velocities come from Fx.random instead.
     */
    private final DeterministicRandom ringRandom;
    /**
     * Shared by tick and eruptRing; in tick, the ground height is read back from it right after
     * Fx.groundAt.
     */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    public TremorEffect(Vec3 epicentre, float radius, int duration, int pulseInterval, long seed) {
        this.epicentre = epicentre;
        this.radius = radius;
        this.duration = duration;
        this.pulseInterval = pulseInterval;
        this.ringRandom = new DeterministicRandom(seed ^ 0x51A4L);

        Minecraft mc = Minecraft.getInstance();
        // Camera shake scales with the viewer's distance from the epicentre.
        final float strength = strengthAtViewer();
        // The shake starts here only if the viewer is already in range; tick sustains it each tick
        // while the viewer stays in range.
        if (strength > 0f) {
            CameraEffects.roll(duration, strength);
            CameraEffects.fovPunch(0.06f * strength);
        }

        if (VfxSettings.legacy()) {
            VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND,
                    epicentre, Vec3.ZERO, radius, 0f, 26, 3, 0.85f));
        }
        // The loop's condition polls !isDone(), so the sound ends once tick calls finish().
        mc.getSoundManager().play(new LoopSound(GuraSounds.SHIMA_YURASHI_TREMOR.get(),
                null, epicentre, 4f, 0.55f, duration, () -> !isDone()));
    }


    private float strengthAtViewer() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0f;
        double dist = player.position().distanceTo(epicentre);
        double reach = radius * 2.5;
        // Linear falloff to 0 at 2.5 × radius, boosted by 1.2 and capped at 1: radius 10 gives
        // reach 25, full strength within about 4.2 blocks and 0.6 at 12.5.
        return dist >= reach ? 0f : (float) Math.min(1f, 1.2 * (1 - dist / reach));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // With age > duration, the effect still runs on the tick where age equals duration.
        if (age > duration) {
            finish();
            return;
        }

        // Full pulse on ticks where age % pulseInterval == 1 % pulseInterval, e.g. radius 10
        // gives 22 points; pulseInterval must be non-zero.
        if (age % pulseInterval == 1 % pulseInterval) {
            eruptRing(level, Mth.ceil(radius * 2.2f), true);
        } else {
            eruptRing(level, 2, false); // light dust between pulses
        }

        // The ring above runs whatever the viewer's distance; everything below needs a player with
        // non-zero strength.
        float strength = strengthAtViewer();
        LocalPlayer player = Minecraft.getInstance().player;
        if (strength <= 0f || player == null) return;

        // Keep the shake going while the viewer is in range.
        CameraEffects.sustain(0.25f + 0.45f * strength, 2);

        // Rumble layer placed near the viewer rather than at the epicentre.
        if (age % 18 == 0) {
            Vec3 at = player.position().add(Fx.spread(12.0), 0, Fx.spread(12.0));
            SoundDesign.layerOnly(at, DFSounds.LAYER_RUMBLE, 1.2f * strength,
                    0.5f + Fx.random().nextFloat() * 0.15f);
        }

        // Close dust and debris around the viewer, kept inside the tremor radius.
        int n = Fx.count((int) (14 * strength));
        // Candidate points are spread around the player by at most 18, and those outside the
        // epicentre's radius circle on the XZ plane are dropped.
        double area = Math.min(radius, 18f);
        for (int i = 0; i < n; i++) {
            double px = player.getX() + Fx.spread(area);
            double pz = player.getZ() + Fx.spread(area);
            if ((px - epicentre.x) * (px - epicentre.x) + (pz - epicentre.z) * (pz - epicentre.z) > radius * radius) {
                continue;
            }
            BlockState ground = Fx.groundAt(level, px, player.getY(), pz, scratch);
            if (ground == null) continue;
            // Spawns just above the ground block written into scratch; every third particle is a
            // dust puff, the rest debris textured with that block.
            double py = scratch.getY() + 1.02;
            if (i % 3 == 0) {
                Fx.spawn(DFParticles.DUST_PUFF.get(), px, py, pz,
                        Fx.spread(0.02), 0.03, Fx.spread(0.02));
            } else {
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                        px, py, pz, Fx.spread(0.08), 0.2 + Fx.random().nextDouble() * 0.35,
                        Fx.spread(0.08));
            }
        }
    }

    private void eruptRing(ClientLevel level, int points, boolean pulse) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        int count = Fx.count(points);
        int cracks = 0;
        for (int i = 0; i < count; i++) {
            // Both draws come before the distance and load checks, so skipped points still advance
            // ringRandom; r jitters the radius through ringRandom.signed(1.2f).
            float angle = ringRandom.nextFloat() * Mth.TWO_PI;
            double r = radius + ringRandom.signed(1.2f);
            double dirX = Mth.cos(angle);
            double dirZ = Mth.sin(angle);
            double px = epicentre.x + dirX * r;
            double pz = epicentre.z + dirZ * r;
            double dx = px - cam.x;
            double dz = pz - cam.z;
            if (dx * dx + dz * dz > RING_VIEW_DISTANCE * RING_VIEW_DISTANCE) continue;

            int bx = Mth.floor(px);
            int bz = Mth.floor(pz);
            // Points in unloaded chunks are skipped; the epicentre's Y only completes the position
            // for the check.
            if (!level.isLoaded(scratch.set(bx, Mth.floor(epicentre.y), bz))) continue;
            // The heightmap gives the first free block above the surface, so the ground is top -
            // 1; air or fluid there yields no particles.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            BlockState ground = level.getBlockState(scratch.set(bx, top - 1, bz));
            if (ground.isAir() || !ground.getFluidState().isEmpty()) continue;

            double py = top + 0.05;
            if (pulse) {
                // Pulse: three debris particles flung outward along the radial direction and
                // upward at 0.35 to 0.8, then two dust puffs at 0.3 and 1.0 above ground.
                for (int k = 0; k < 3; k++) {
                    Fx.spawnFar(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                            px + Fx.spread(0.6), py, pz + Fx.spread(0.6),
                            dirX * 0.12 + Fx.spread(0.08), 0.35 + Fx.random().nextDouble() * 0.45,
                            dirZ * 0.12 + Fx.spread(0.08));
                }
                Fx.spawnFar(DFParticles.DUST_PUFF.get(), px, py + 0.3, pz,
                        dirX * 0.04, 0.06, dirZ * 0.04);
                Fx.spawnFar(DFParticles.DUST_PUFF.get(), px, py + 1.0, pz,
                        dirX * 0.02, 0.04, dirZ * 0.02);
                // At most two cracks per pulse, only within 40 blocks of the camera and at 25%;
                // the && skips the chance() draw once an earlier condition fails.
                if (cracks < 2 && dx * dx + dz * dz < 40 * 40 && ringRandom.chance(0.25f)) {
                    cracks++;
                    if (VfxSettings.legacy()) {
                        VfxManager.add(new PlaneCrackEffect(
                        new Vec3(px, top + 0.04, pz), new Vec3(0, 1, 0), 1.3f,
                        ringRandom.nextLong(), false, 2, 10, 8, 4,
                        false, new Vec3(0, 0.15, 0)));
                    }
                }
            } else {
                Fx.spawnFar(DFParticles.DUST_PUFF.get(), px, py + 0.2, pz,
                        dirX * 0.02, 0.03, dirZ * 0.02);
            }
        }
    }

    /**
     * No distance culling for the effect as a whole; eruptRing filters each point at 72 blocks,
     * and the near-player work depends on strength.
     */
    @Override public double cullDistance() { return Double.MAX_VALUE; }
    @Override public double x() { return epicentre.x; }
    @Override public double y() { return epicentre.y; }
    @Override public double z() { return epicentre.z; }
}
