package com.dravozo.fruits.bomu_bomu.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The glowing fist, while the armed state lasts.
 *
 * <p>The fist visibly cooks while the state holds — glow, a flame tongue, embers, sparks and
 * soot — with a ticking sound. Every effect keys off {@link BomuBomu#ARMED}, so the tick the
 * flag is cleared the cinematic finishes.
 *
 * <p>In first person the particles are smaller and sparser, and the heat-distortion glow is
 * smaller and hidden while the clock is frozen.
 */
public class ArmedFistCinematic extends Cinematic {
    private final Player player;
    private final RandomSource random = RandomSource.create();
    /** Main-hand fist position, refreshed every tick. */
    private Vec3 fist = Vec3.ZERO;

    public ArmedFistCinematic(Player player) {
        super(VfxAnchor.of(player, player.position()), VfxParams.NONE);
        this.player = player;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        // Any of these ends the cinematic that same tick, including the armed flag being cleared.
        if (!player.isAlive() || player.isRemoved() || !FormFlags.has(player, BomuBomu.ID, BomuBomu.ARMED)) {
            finish();
            return;
        }

        boolean fp = VfxWorld.firstPersonCaster(player.getId());
        // Computed at partial 1 on the tick and reused by render, so the shimmer sits at the last
        // tick's fist rather than an interpolated one.
        fist = BomuLook.fist(player, 1f, true, fp);
        // Size scale for first person; the particles there are under half size.
        float k = fp ? 0.45f : 1f;
        // Breathing heat: the fist cooks, it does not idle.
        float pulse = 0.6f + 0.4f * Mth.sin(age * 0.63f);
        // The pulse runs from 0.2 to 1.0. At 0.63 rad per tick one cycle is about 2π/0.63 ≈ 10
        // ticks, in step with the flash every 10 ticks.
        VfxParticles.emit(VfxPresets.GLOW, fist.x, fist.y, fist.z, 0, 0, 0)
                .size((0.7f + 0.25f * pulse) * k).tint(BomuLook.HOT)
                .alpha(0.55f * pulse);

        // A flame tongue every other tick.
        if (age % 2 == 0)
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, fist.x, fist.y, fist.z, spread(0.01), 0.03, spread(0.01))
                    .size(0.28f * k).life(0.6f);

        // Embers shed steadily from the fist, fewer in first person.
        for (int i = 0; i < VfxSettings.count(fp ? 0.5f : 1.2f); i++) {
            VfxParticles.emit(VfxPresets.BLAST_EMBER, fist.x + spread(0.08), fist.y + spread(0.08), fist.z + spread(0.08),
                    spread(0.02), 0.025 + random.nextDouble() * 0.03, spread(0.02)).life(0.5f);
        }
        // Sparks appear on about 35 % of ticks, 15 % in first person.
        if (random.nextFloat() < (fp ? 0.15f : 0.35f)) {
            VfxParticles
                    .emit(VfxPresets.BLAST_SPARK, fist.x, fist.y, fist.z, spread(0.12), 0.05 + random.nextDouble() * 0.1,
                            spread(0.12))
                    .size(0.5f * k).life(0.5f);
        }

        // Every 10 ticks a bright flash and a tick sound, pitched up every other time.
        if (age % 10 == 0) {
            VfxParticles.emit(VfxPresets.GLOW, fist.x, fist.y, fist.z, 0, 0, 0).size(1.4f * k)
                    .tint(BomuLook.WHITE_HOT).alpha(0.5f).life(0.7f);
            // Pitch is 1.1 when age is a multiple of 20 and 1.0 otherwise, so consecutive flashes
            // alternate.
            level.playLocalSound(fist.x, fist.y, fist.z, BomuSounds.PUNCH_TICK.get(), SoundSource.PLAYERS,
                    0.35f, 1f + (age % 20 == 0 ? 0.1f : 0.0f), false);
        }

        // Soot rising off the fist, so it reads as a dark fist with a glow rather than a lantern.
        if (age % 3 == 0) {
            VfxParticles.emit(VfxPresets.SOOT, fist.x, fist.y + 0.1, fist.z, spread(0.01),
                    0.02, spread(0.01)).size(0.35f * k).tint(VfxWorld.shade(0x3A3430, 0.8f)).alpha(0.35f).life(0.4f);
        }
    }

    @Override
    public void render(VfxFrame f) {
        BufferBuilder d = f.distortion();
        // Without a distortion buffer this frame there is no shimmer.
        if (d == null) return;
        // In first person the distortion is hidden while the clock is frozen.
        if (VfxWorld.firstPersonCaster(player.getId()) && VfxClock.frozen()) return;
        VfxSprites.Sprite glow = VfxSprites.GLOW;
        // A heat shimmer just above the fist, smaller in first person.
        float s = VfxWorld.firstPersonCaster(player.getId()) ? 0.18f : 0.4f;
        MeshWriter.distortQuad(d, f.rx(fist.x), f.ry(fist.y + 0.15), f.rz(fist.z), s, 0.45f,
                1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                glow.u0(), glow.v0(), glow.u1(), glow.v1(),
                f.time * 0.02f, 0.4f);
    }

    private double spread(double amount) {
        return (random.nextDouble() * 2 - 1) * amount;
    }

    // Every read follows the wielder.
    @Override
    public double x() {
        // Tracks the player's position, not the fist.
        return player.getX();
    }

    @Override
    public double y() {
        return player.getY();
    }

    @Override
    public double z() {
        return player.getZ();
    }
}
