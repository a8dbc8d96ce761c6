package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.client.vfx.SupaLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Event-driven sound + VFX for the blade limbs, fired by {@link BladeLimbsClient} on the tick a
 * piece starts growing, settles, or retracts, so everything happens once per transition.
 *
 * <p>Sounds are one-shots; the settle is a shock ring along the arm, filings at its middle and a
 * bright point on the tip.
 */
final class BladeFx {
    /**
     * One shared random for every player's effects; it is used only for scatter and pitch jitter.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** A beat on a forearm: 1 = grow, 2 = settle, 3 = retract. */
    static void armBeat(Player player, boolean right, BladeLimbs.ArmMode style, int beat) {
        switch (beat) {
            // Grow pitch is set by style: claws 1.35, saw 0.9, every other style 1.05, before the
            // jitter in sound().
            case 1 -> sound(player, SupaSounds.BLADE_GROW.get(), 0.7f,
                    style == BladeLimbs.ArmMode.CLAWS ? 1.35f : style == BladeLimbs.ArmMode.SAW ? 0.9f : 1.05f);
            case 2 -> settle(player, right, style);
            case 3 -> sound(player, SupaSounds.BLADE_RETRACT.get(), 0.5f, 1.1f);
            // Beat 0 is filtered out by the caller; any other value outside 1–3 does nothing.
            default -> { }
        }
    }

    static void legsBeat(Player player, int beat) {
        if (beat == 1) {
            sound(player, SupaSounds.SKATES_UNFOLD.get(), 0.7f, 1.0f);
        } else if (beat == 2) {
            // Filings at the feet.
            Vec3 feet = player.position().add(0, 0.05, 0);
            // Six filings spread along the vertical axis. On LOW, filings() emits nothing, so the
            // leg settle has no effect there.
            filings(player, feet, new Vec3(0, -1, 0), 6);
        } else if (beat == 3) {
            sound(player, SupaSounds.BLADE_RETRACT.get(), 0.4f, 1.3f);
        }
    }

    static void steelBeat(Player player, int beat) {
        // Only the settle beat of the steel shows anything, and only above LOW. The steel grow and
        // retract beats are silent.
        if (beat == 2 && VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW) {
            // A ring and a bright flare at the chest; the ring is skipped for the first-person caster.
            Vec3 chest = player.position().add(0, player.getBbHeight() * 0.62, 0);
            if (!VfxWorld.firstPersonCaster(player.getId())) {
                ShockRing.at(chest, new Vec3(0, 1, 0)).radius(0.3f, 1.4f).life(9).strength(0.5f)
                        .band(0.4f).rim(0f, 0xEAF4FF).spawn();
            }
            VfxParticles.emit(SupaLook.GLINT, chest.x, chest.y + 0.2, chest.z, 0, 0, 0).size(1.6f);
            filings(player, chest, new Vec3(0, 1, 0), 6);
        }
    }

    // -- private --------------------------------------------------------------

    /** The piece has settled: a ring along the arm, filings at its middle and a glint at the tip. */
    private static void settle(Player player, boolean right, BladeLimbs.ArmMode mode) {
        Vec3[] arm = arm(player, right);
        Vec3 root = arm[0], tip = arm[1];
        Vec3 axis = tip.subtract(root);
        // A root and tip closer than 0.001 blocks would normalize to nothing, so the look
        // direction is used as the axis instead.
        if (axis.lengthSqr() < 1.0e-6) axis = player.getLookAngle();
        Vec3 mid = root.add(axis.scale(0.5));
        // LOW replaces the ring, filings and glint with four vanilla crit particles that drift
        // upward from the middle of the arm.
        if (VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW) {
            for (int i = 0; i < 4; i++) {
                player.level().addParticle(ParticleTypes.CRIT, mid.x, mid.y, mid.z,
                        (RANDOM.nextFloat() - 0.5f) * 0.3f, 0.15f, (RANDOM.nextFloat() - 0.5f) * 0.3f);
            }
            return;
        }

        // The ring is skipped for the first-person caster.
        boolean fp = VfxWorld.firstPersonCaster(player.getId());
        // The X blades' ring spreads to 0.9, while every other style stops at 0.65.
        if (!fp) ShockRing.at(mid, axis).radius(0.12f, mode == BladeLimbs.ArmMode.X_BLADES ? 0.9f : 0.65f)
                .life(7).strength(0.55f).band(0.45f).rim(0f, 0xEAF4FF).spawn();
        // Fewer filings in first person.
        filings(player, mid, axis.normalize(), fp ? 3 : 7);
        // The flare at the tip.
        Vec3 t = tip;
        // In first person the tip glint is drawn at half size, 0.4 against 0.8.
        VfxParticles.emit(SupaLook.GLINT, t.x, t.y, t.z, 0, 0, 0).size(fp ? 0.4f : 0.8f);
    }

    private static void filings(Player player, Vec3 at, Vec3 along, int count) {
        if (VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW) return;
        for (int i = 0; i < count; i++) {
            double s = RANDOM.nextDouble();
            // s is in [0, 1), so each filing lands within ±0.2 of the axis length around the
            // point. With a unit axis that is ±0.2 blocks.
            Vec3 p = at.add(along.scale((s - 0.5) * 0.4));
            // Sideways speed is within ±0.09, and upward speed ranges from 0.05 to 0.17.
            VfxParticles.emit(SupaLook.FILING, p.x, p.y, p.z,
                    (RANDOM.nextDouble() - 0.5) * 0.18, 0.05 + RANDOM.nextDouble() * 0.12,
                    (RANDOM.nextDouble() - 0.5) * 0.18);
        }
    }

    /** Where an arm is right now: the latest world-space corners {@link BladeLayer} rendered. */
    static Vec3[] arm(Player player, boolean right) {
        // The rendered corners are read only when the player is not the first-person caster.
        // Otherwise, or before any world frame has been recorded, the look line below is used.
        float[] w = player instanceof AbstractClientPlayer cp && !VfxWorld.firstPersonCaster(player.getId())
                ? BladeLayer.where(cp, right) : null;
        if (w != null) return new Vec3[]{new Vec3(w[0], w[1], w[2]), new Vec3(w[3], w[4], w[5])};
        // First-person (no world model) or the layer hasn't captured yet: the look line.
        Vec3 look = player.getLookAngle();
        // (-z, 0, x) is the horizontal perpendicular to the look direction. A positive 0.38 puts
        // the root on the player's right for the right arm.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize().scale(right ? 0.38 : -0.38);
        // The root sits 0.35 ahead of the eyes and 0.42 below them. The tip lies a further 0.7
        // along the look direction.
        Vec3 root = player.getEyePosition().add(look.scale(0.35)).add(side).add(0, -0.42, 0);
        return new Vec3[]{root, root.add(look.scale(0.7))};
    }

    private static void sound(Player player, SoundEvent sound, float volume, float pitch) {
        // With no client level loaded, the beat plays no sound.
        if (Minecraft.getInstance().level != null) {
            // Sound comes from 1.2 above the feet. Pitch is scaled by 0.95–1.05, so a claws grow
            // at 1.35 plays between about 1.28 and 1.42.
            Minecraft.getInstance().level.playLocalSound(player.getX(), player.getY() + 1.2, player.getZ(), sound,
                    SoundSource.PLAYERS, volume, pitch * (0.95f + RANDOM.nextFloat() * 0.1f), false);
        }
    }

    private BladeFx() { }
}
