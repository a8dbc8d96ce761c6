package com.dravozo.fruits.bomu_bomu.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Self Destruct charge: the body cooks. Light leaks from the user in ever-stronger rays,
 * glints and embers, and keeps intensifying for the whole duration.
 *
 * <p>In first person the surface glow is left out, the rays are smaller, and the local
 * player's camera shakes with the rising heat.
 *
 * <p>The {@link #hum} follows the player and ends when this cinematic is removed.
 */
public class SelfDestructChargeCinematic extends Cinematic {
    private final Player player;
    private final float duration;
    private final RandomSource random;
    /** The charge hum, following the wielder, rising in volume and pitch with the charge. Dies with us. */
    @Nullable
    private final VfxSound hum;
    /**
     * Set in tick and read by render and progress(); clamped to 1 once age passes duration.
     */
    private float progress;

    public SelfDestructChargeCinematic(Player player, float duration, long seed) {
        super(VfxAnchor.of(player, player.position()), VfxParams.NONE);
        this.player = player;
        // Kept at least 1 so progress never divides by zero; a zero or negative duration reaches
        // full charge at once.
        this.duration = Math.max(1, duration);
        // The same seed gives the same particle sequence.
        this.random = RandomSource.create(seed);
        // Volume climbs from 0.25 to 1 and pitch from 0.6 to 1.4 over the duration, then hold. The
        // int argument is duration + 60, the same cut-off tick uses, and the sound stops early
        // once this is done or the player dies.
        this.hum = VfxSound.tracking(BomuSounds.SELF_DESTRUCT_CHARGE.get(), player::position, true, t -> 0.25f + 0.75f * Math.min(1f, t / this.duration), t -> 0.6f + 0.8f * Math.min(1f, t / this.duration), (int) this.duration + 60, () -> !isDone() && player.isAlive());
    }

    public Player player() {
        return player;
    }

    /** 0 → 1 across the charge. */
    public float progress() {
        return progress;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Ends when the player is gone or the charge has run well past its duration.
        if (!player.isAlive() || player.isRemoved() || age > duration + 60) {
            finish();
            return;
        }
        progress = Math.min(1f, age / duration);
        float p = progress;
        boolean fp = VfxWorld.firstPersonCaster(player.getId());
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);

        // The core glow swells as the charge climbs, pulsing faster.
        float pulse = 0.75f + 0.25f * Mth.sin(age * (0.4f + p * 0.9f));
        // The surface glow is left out in first person, where it would fill the view.
        if (!fp) VfxParticles.emit(VfxPresets.GLOW, c.x, c.y, c.z, 0, 0, 0)
                .size((1.4f + 3.2f * p) * pulse).tint(BomuLook.HOT).alpha(0.25f + 0.5f * p);

        // Surface pick-ups: the body breaking into light as the heat climbs.
        for (int i = 0; i < VfxSettings.count(1 + 5 * p); i++) {
            Vec3 at = BomuLook.onBody(player, 1, random);
            VfxParticles.emit(BomuLook.GLINT, at.x, at.y, at.z, 0, 0, 0).size(0.8f + p).heat(0.9f + 0.2f * p);
        }
        // Rays leaking outward from the core through points on the body, growing quickly with the charge.
        for (int i = 0; i < VfxSettings.count(0.3f + 2.5f * p * p); i++) {
            // The loop bound grows with p squared: 0.3 at the start, about 0.93 at half charge,
            // 2.8 at full.
            Vec3 at = BomuLook.onBody(player, 1, random);
            // Points from the body centre out through the body point, jittered, at a speed rising
            // from 0.25 to 0.55.
            Vec3 out = at.subtract(c).add(spread(0.3), spread(0.3), spread(0.3)).normalize().scale(0.25 + 0.3 * p);
            VfxParticles.emit(BomuLook.LIGHT_RAY, at.x, at.y, at.z, out.x, out.y, out.z).size((fp ? 0.5f : 1f) * (0.8f + p));
        }
        // A slow ember rise.
        for (int i = 0; i < VfxSettings.count(0.5f + 1.5f * p); i++) {
            Vec3 at = BomuLook.onBody(player, 1, random);
            VfxParticles.emit(VfxPresets.BLAST_EMBER, at.x, at.y, at.z, spread(0.02), 0.03 + 0.04 * p, spread(0.02));
        }
        // The ground warms beneath.
        double g = VfxWorld.ground(level, player.getX(), player.getY() + 0.5, player.getZ(), 3);
        // A NaN ground means no glow is placed this tick.
        if (!Double.isNaN(g)) VfxParticles.emit(VfxPresets.GROUND_GLOW, player.getX(), g + 0.05, player.getZ(), 0, 0, 0)
                .size(1.5f + 3.5f * p).tint(0xFF8A3A).alpha(0.3f + 0.5f * p);

        // First-person local player: camera shake ramping with the heat.
        if (fp && VfxWorld.local(player.getId())) {
            // Only the local player's own first-person camera shakes, with a strength rising from
            // 0.04 to 0.16 with p squared.
            CameraDirector.shake(1, 0.04f + 0.12f * p * p, 0.2f, 1.2f + p, 6f);
        }
    }

    @Override
    public void render(VfxFrame f) {
        BufferBuilder d = f.distortion();
        if (d == null) return;
        // A heat shimmer around the upper body, growing and rising with the charge.
        VfxSprites.Sprite glow = VfxSprites.GLOW;
        // The shimmer grows from 0.9 to 2.1 across and rises 0.4 as the charge fills.
        float s = 0.9f + progress * 1.2f;
        MeshWriter.distortQuad(d, f.rx(player.getX()), f.ry(player.getY() + player.getBbHeight() * 0.7 + progress
                * 0.4), f.rz(player.getZ()), s, 0.35f + 0.5f * progress, 1, false, f.left.x, f.left.y, f.left.z,
                f.up.x, f.up.y, f.up.z, glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.015f, 0.5f);
    }

    @Override
    public void removed() {
        // hum may be null; ending it here keeps the sound from outliving the cinematic.
        if (hum != null) hum.end();
    }

    private double spread(double amount) {
        return (random.nextDouble() * 2 - 1) * amount;
    }

    @Override
    public double x() {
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
