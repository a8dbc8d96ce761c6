/*
 * Turns the Supa Supa effect payloads sent by the server into client visuals, with one handler for
 * each effect id. Every handler receives the level, the optional source entity and the payload,
 * whose pos, dir, power, extra and seed fields each handler reads in its own way. On the LOW
 * cinematic tier most handlers emit a few vanilla particles and return early; otherwise they spawn
 * a cinematic or custom particles. A Super Slash's effects are linked by its seed: SLASH starts
 * the flight cinematic, while SLASH_GLIDE, SLASH_EXIT, SEAM_SPLIT and SLASH_END later find it, and
 * its seams, again by that seed. The charge visual is tied to the casting player instead.
 */
package com.dravozo.fruits.supa_supa.client;

import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.client.vfx.AtomicSparCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.ClawRakeCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.CutHitCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.LungeCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.SlashChargeCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.SlashSeamCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.SpiralCinematic;
import com.dravozo.fruits.supa_supa.client.vfx.SupaLook;
import com.dravozo.fruits.supa_supa.client.vfx.SuperSlashCinematic;
import com.dravozo.fruits.supa_supa.slash.SlashPlane;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side Supa Supa VFX: turns the {@link FxPayload}s the server sends into
 * the blade effects, and draws the Super Slash charge. All cosmetic.
 */
final class SupaClientFx {

    /**
     * Every effect id gets one handler; SLASH_CHARGE is registered under the Super Slash ability
     * id, so the charge packets for that ability start and stop the charge cinematic.
     */
    static void register() {
        ClientFxRegistry.register(SupaFx.CLAW, SupaClientFx::claw);
        ClientFxRegistry.register(SupaFx.CUT_HIT, SupaClientFx::cutHit);
        ClientFxRegistry.register(SupaFx.ATOMIC_SPAR, SupaClientFx::atomicSpar);
        ClientFxRegistry.register(SupaFx.CLANG, SupaClientFx::clang);
        ClientFxRegistry.register(SupaFx.LUNGE, SupaClientFx::lunge);
        ClientFxRegistry.register(SupaFx.SPIRAL, SupaClientFx::spiral);
        ClientFxRegistry.register(SupaFx.SPIRAL_BITE, SupaClientFx::spiralBite);
        ClientFxRegistry.register(SupaFx.SLASH, SupaClientFx::slash);
        ClientFxRegistry.register(SupaFx.SLASH_END, SupaClientFx::slashEnd);
        ClientFxRegistry.register(SupaFx.SLASH_GLIDE, SupaClientFx::slashGlide);
        ClientFxRegistry.register(SupaFx.SLASH_EXIT, SupaClientFx::slashExit);
        ClientFxRegistry.register(SupaFx.SEAM_SPLIT, SupaClientFx::seamSplit);
        ChargeVisuals.register(SupaAbilities.SUPER_SLASH.id(), SLASH_CHARGE);
    }

    /**
     * Only the LOW tier takes the particle fallbacks; every other tier gets the full cinematics.
     */
    private static boolean low() { return VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW; }

    private static void claw(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // extra bit 0: left arm; bit 1: the cut goes through.
        boolean left = (p.extra() & 1) != 0;
        // For example, extra 3 gives a left-arm cut that goes through, and extra 0 gives a
        // right-arm cut that does not.
        boolean through = (p.extra() & 2) != 0;
        if (low()) {
            // The fallback sweep sits 1.6 blocks along dir and 0.3 lower; with pos (0, 64, 0) and
            // dir (1, 0, 0) it lands at (1.6, 63.7, 0).
            Vec3 at = p.pos().add(p.dir().scale(1.6)).add(0, -0.3, 0);
            level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
            return;
        }
        VfxDirector.spawn(new ClawRakeCinematic(e, p.pos(), p.dir(), p.power(), left, through, p.seed()));
    }

    private static void cutHit(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (low()) {
            // Six crits share the hit point, each with a random sideways speed up to ±0.25 and a
            // fixed upward speed of 0.2.
            for (int i = 0; i < 6; i++) level.addParticle(ParticleTypes.CRIT, p.pos().x,
                    p.pos().y, p.pos().z, (level.random.nextDouble() - 0.5) * 0.5, 0.2,
                    (level.random.nextDouble() - 0.5) * 0.5);
            return;
        }
        VfxDirector.spawn(new CutHitCinematic(e, p.pos(), p.dir(), p.power(), p.seed()));
    }

    private static void atomicSpar(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // extra carries the half-size in sixteenths, so extra 24 gives a half of 1.5.
        float half = p.extra() / 16f;
        if (low()) {
            for (int i = 1; i <= 4; i++) {
                // Four sweeps land at quarter steps of power along dir; power 8 puts them at 2, 4,
                // 6 and 8 blocks.
                Vec3 at = p.pos().add(p.dir().scale(i * p.power() / 4f));
                level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
            }
            return;
        }
        VfxDirector.spawn(new AtomicSparCinematic(e, p.pos(), p.dir(), p.power(), half, p.seed()));
    }

    private static void clang(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        float dmg = p.power();
        if (low()) {
            for (int i = 0; i < 5; i++) {
                level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                        (level.random.nextDouble() - 0.5) * 0.6, 0.2,
                        (level.random.nextDouble() - 0.5) * 0.6);
            }
            return;
        }
        // The outgoing direction of the sparks; straight up when none was sent.
        Vec3 out = p.dir().lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : p.dir().normalize();
        // Spark shower scaled by the damage.
        int sparks = VfxSettings.count(Math.min(22f, 3f + dmg * 0.6f));
        // The spark count is 3 + dmg × 0.6, capped at 22 before VfxSettings.count scales it; dmg
        // 10 gives 9, and the cap is reached near dmg 32. Hits of 8 or more also get larger
        // sparks.
        float sparkSize = dmg < 8f ? 0.5f : 0.8f;
        for (int i = 0; i < sparks; i++) {
            // Each spark moves 0.12 to 0.37 along out, with sideways jitter and a small upward
            // push, so the shower sprays outward rather than bursting evenly.
            Vec3 v = out.scale(0.12 + level.random.nextDouble() * 0.25)
                    .add((level.random.nextDouble() - 0.5) * 0.3,
                            0.05 + level.random.nextDouble() * 0.2,
                            (level.random.nextDouble() - 0.5) * 0.3);
            VfxParticles.emit(SupaLook.SPARK, at.x, at.y, at.z, v.x, v.y, v.z)
                    .size(sparkSize);
        }
        // A glint at the contact point.
        VfxParticles.emit(SupaLook.GLINT, at.x, at.y, at.z, 0, 0, 0).size(0.35f + Math.min(1.1f, dmg * 0.035f));

        // A shock ring along the outgoing direction for harder hits.
        if (dmg > 4f && e != null && !VfxWorld.firstPersonCaster(e.getId())) {
            // No ring in the caster's own face in first person.
            ShockRing.at(at, out).radius(0.1f, 0.5f + Math.min(1.2f, dmg * 0.05f)).life(6)
                    .strength(0.6f).band(0.45f).rim(0f, 0xEAF4FF).spawn();
        }
        // Hit-stop and camera shake apply only when the entity is the local player and dmg is
        // above 6, so other players' clangs never jolt this camera.
        if (e != null && VfxWorld.local(e.getId()) && dmg > 6f) {
            // Hits above 18 damage pass 2 to hitStop instead of 1.
            VfxClock.hitStop(dmg > 18f ? 2 : 1);
            // The shake strength is dmg × 0.02, capped at 0.4; dmg 10 gives 0.2, and any dmg of 20
            // or more gives the cap.
            CameraDirector.shake(Math.min(0.4f, dmg * 0.02f), 0.15f, 1.2f, 13f);
        }
    }

    private static void lunge(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (low()) {
            // The sweep sits 0.6 × power along dir and is drawn 0.3 lower; power 5 puts it 3
            // blocks out.
            Vec3 at = p.pos().add(p.dir().scale(p.power() * 0.6));
            level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y - 0.3, at.z, 0, 0, 0);
            return;
        }
        // extra is sent in hundredths, so extra 75 reaches the cinematic as 0.75.
        VfxDirector.spawn(new LungeCinematic(e, p.pos(), p.dir(), p.power(), p.extra() / 100f, p.seed()));
    }

    private static void spiral(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // SpiralCinematic.of may return null, and in that case nothing spawns. This handler has no
        // LOW-tier branch of its own.
        SpiralCinematic c = SpiralCinematic.of(e, p.extra(), p.seed());
        if (c != null) VfxDirector.spawn(c);
    }

    private static void spiralBite(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        if (low()) {
            level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, 0, 0.1, 0);
            return;
        }
        RandomSource rnd = level.random;
        ParticleStyle spark = SupaLook.SPARK;
        // Power below 0.5 takes the light path, which returns early; anything else gets the full,
        // block-tinted bite below.
        if (p.power() < 0.5f) {
            // Light bite: a few filings and one spark.
            for (int i = 0; i < 4; i++)
                VfxParticles.emit(SupaLook.FILING, at.x, at.y, at.z,
                        (rnd.nextDouble() - 0.5) * 0.30, 0.08 + rnd.nextDouble() * 0.10,
                        (rnd.nextDouble() - 0.5) * 0.30);
            VfxParticles.emit(spark, at.x, at.y, at.z, (rnd.nextDouble() - 0.5) * 0.3, 0.12, (rnd.nextDouble() - 0.5) * 0.3)
                    .size(0.5f);
            return;
        }

        // Full bite: chunks and dust tinted by the struck block, thrown back
        // against the direction.
        BlockPos pos = BlockPos.containing(at.add(p.dir().scale(0.6)));
        // The block is sampled 0.6 blocks ahead along dir, past the bite point, so the tint comes
        // from the struck surface rather than the air in front of it.
        BlockState state = level.getBlockState(pos);
        // Air has no useful map colour, so a fixed grey stands in and the debris is never tinted
        // from air.
        int colour = state.isAir() ? 0x8A8A8A : state.getMapColor(level, pos).col;
        // The colour is darkened or lit to the light level at the bite point, so debris in a dark
        // tunnel does not glow.
        int light = VfxWorld.shade(colour, VfxWorld.light(level, at.x, at.y, at.z));
        // Debris is thrown back against dir at 0.15 per tick, plus jitter in each chunk's loop
        // below.
        Vec3 back = p.dir().scale(-0.15);
        // The chunk count is 2 + extra; for example, extra 3 throws 5 chunks, each picked at
        // random from the blast-debris styles.
        for (int i = 0; i < 2 + p.extra(); i++) {
            ParticleStyle[] chunks = VfxPresets.BLAST_DEBRIS;
            VfxParticles.emit(chunks[rnd.nextInt(chunks.length)], at.x, at.y, at.z,
                            back.x + (rnd.nextDouble() - 0.5) * 0.3, 0.12 + rnd.nextDouble() * 0.15,
                            back.z + (rnd.nextDouble() - 0.5) * 0.3)
                    .tint(light).size(0.4f);
        }
        // A single faint dust puff drifts at a third of the back speed.
        VfxParticles.emit(SupaLook.DUST, at.x, at.y, at.z, back.x * 0.3, 0.02, back.z * 0.3)
                .tint(light).size(0.7f).alpha(0.5f);
        // Hard blocks also throw sparks.
        if (!state.isAir() && state.getDestroySpeed(level, pos) >= 1.2f) {
            // Sparks come only from non-air blocks with a destroy speed of at least 1.2; softer
            // blocks give chunks and dust only.
            for (int i = 0; i < 3; i++)
                VfxParticles.emit(spark, at.x, at.y, at.z, back.x + (rnd.nextDouble() - 0.5) * 0.4,
                        0.10 + rnd.nextDouble() * 0.15, back.z + (rnd.nextDouble() - 0.5) * 0.4)
                        .size(0.6f);
        }
    }

    private static void slash(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (low()) {
            // A line of sweeps along the flight path.
            for (int i = 0; i < 8; i++) {
                // Eight sweeps are spaced 2.5 blocks apart along dir, from 0 to 17.5 blocks, and
                // raised by half the power.
                Vec3 at = p.pos().add(p.dir().scale(i * 2.5)).add(0, p.power() * 0.5, 0);
                level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
            }
            return;
        }
        // Runs until the matching SLASH_END; found again by its seed.
        VfxDirector.spawn(new SuperSlashCinematic(e, p.pos(), p.dir(), Math.round(p.power()), p.extra(), p.seed()));
        // The launch whoosh.
        level.playLocalSound(p.pos().x, p.pos().y + 2, p.pos().z,
                SupaSounds.SLASH_FLY.get(), SoundSource.PLAYERS, 1.4f, 1.0f, false);
    }

    /**
     * The null check covers a seed with no live slash cinematic, which is the case on the LOW
     * tier, where slash spawns none.
     */
    private static void slashEnd(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // End the slash with this seed at the given position.
        SuperSlashCinematic c = VfxDirector.find(SuperSlashCinematic.class, x -> x.seed() == p.seed());
        if (c != null) c.end(p.pos());
    }

    private static void slashGlide(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // The blade met a structure: a seam is drawn along the cut plane and the
        // slash glides along it.
        SlashPlane plane = SlashPlane.unpack(p.pos(), p.dir(), p.extra());
        // The plane and the seam index are both unpacked from extra; a seam that fails valid() is
        // dropped, but the slash below still glides.
        SlashSeamCinematic seam = new SlashSeamCinematic(level, e != null ? e.getId() : -1, p.pos(),
                p.dir(), Math.round(p.power()), p.seed(), SlashPlane.index(p.extra()), plane);
        if (seam.valid()) VfxDirector.spawn(seam);
        // The flight cinematic glides along the plane's span direction even when no seam was
        // spawned.
        SuperSlashCinematic c = VfxDirector.find(SuperSlashCinematic.class, x -> x.seed() == p.seed());
        if (c != null) c.glide(level, p.pos(), p.dir(), Math.round(p.power()), plane.spanDir());
    }

    private static void slashExit(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Out the far side: the slash flies on, and the open seam pauses.
        SuperSlashCinematic c = VfxDirector.find(SuperSlashCinematic.class, x -> x.seed() == p.seed());
        if (c != null) c.exit(p.pos(), p.dir(), p.power());
        // The filter skips seams that are already paused, so an exit pauses the seam being crossed
        // now, not one left paused by an earlier structure cut by the same slash.
        SlashSeamCinematic seam = VfxDirector.find(SlashSeamCinematic.class, x -> x.seed() == p.seed() && !x.paused());
        if (seam != null) seam.pause(p.extra());
    }

    private static void seamSplit(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // The seam with this seed and index splits; a positive power is passed on as true.
        SlashSeamCinematic seam = VfxDirector.find(SlashSeamCinematic.class,
                x -> x.seed() == p.seed() && x.index() == p.extra());
        // Matching on both seed and index picks one seam when a single slash has cut several
        // structures.
        if (seam != null) seam.split(p.power() > 0);
    }

    /** Super Slash charge: a charge cinematic on the player, stopped on release or cancel. */
    static final ChargeVisuals.ChargeVisual SLASH_CHARGE = new ChargeVisuals.ChargeVisual() {
        @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
            // Only player entities get a charge cinematic; any other entity in the payload is
            // ignored.
            if (entity instanceof Player player)
                VfxDirector.spawn(new SlashChargeCinematic(player, payload.duration(), payload.seed()));
        }
        @Override public void stop(ClientLevel level, Entity entity, boolean released) {
            // The charge cinematic is found by its user, not by a seed, and released tells it
            // whether the charge was fired or cancelled.
            SlashChargeCinematic c = VfxDirector.find(SlashChargeCinematic.class, x -> x.user() == entity);
            if (c != null) c.stop(released);
        }
    };

    private SupaClientFx() {}
}
