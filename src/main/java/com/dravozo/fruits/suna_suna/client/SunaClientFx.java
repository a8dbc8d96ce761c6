/*
 * Turns server-sent Suna Suna effect and charge packets into client visuals, sounds and camera
 * feedback. register() binds each SunaFx id to a handler that takes the level, an optional entity
 * and the FxPayload, and binds two charge abilities to start/stop pairs. Most techniques arrive as
 * a start id plus an end or impact id that share the payload seed. The start handler tags its
 * effect or cinematic with that seed, and the later handler finds it again by seed to stop, close,
 * crash or shatter it. Each handler reads VfxSettings.legacy() when it runs, so the mode in force
 * at that moment picks the branch.
 */
package com.dravozo.fruits.suna_suna.client;

import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.client.vfx.BarjanCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.DryGroundEffect;
import com.dravozo.fruits.suna_suna.client.vfx.EncierroCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.GirasoleCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.LaSpadaCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.PesadoChargeCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.PesadoCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SablesCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandBallEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandBladeEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandBlastCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandCrescentEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandFunnelEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandGatherEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandGripEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandRiseEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandSpearEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandWaveEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SandstormEffect;
import com.dravozo.fruits.suna_suna.client.vfx.SeccoCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SpadaCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.TsunamiChargeCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.TsunamiCinematic;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Registers every Suna Suna {@link FxPayload} effect and charge visual with the client FX
 * registries. Outside legacy mode the techniques route through the {@link VfxDirector} as
 * cinematics; legacy mode keeps the {@link Fx} particle clouds.
 */
public final class SunaClientFx {
    /**
     * Only binds handlers and plays nothing itself. Handlers registered with a lambda inline their
     * work here; the others live in the private methods below.
     */
    public static void register() {
        // Core powers.
        ClientFxRegistry.register(SunaFx.AWAKEN, SunaClientFx::awaken);
        // swirl returns early on a null entity, so a level-up payload without an entity produces
        // no particles; the base count is 18 at radius 0.9.
        ClientFxRegistry.register(SunaFx.LEVEL_UP, (level, entity, p) -> swirl(entity, 18, 0.9));
        // Uses only the payload position, so it still shows when the entity is null.
        ClientFxRegistry.register(SunaFx.REINCARNATE, (level, entity, p) -> column(p.pos(), 24));
        ClientFxRegistry.register(SunaFx.DESICCATE, SunaClientFx::desiccate);
        ClientFxRegistry.register(SunaFx.SAND_BURST, SunaClientFx::burst);
        // Techniques.
        ClientFxRegistry.register(SunaFx.PESADO, SunaClientFx::pesado);
        ClientFxRegistry.register(SunaFx.PESADO_IMPACT, SunaClientFx::pesadoImpact);
        ClientFxRegistry.register(SunaFx.GIRASOLE, SunaClientFx::girasole);
        ClientFxRegistry.register(SunaFx.GIRASOLE_END, SunaClientFx::girasoleEnd);
        ClientFxRegistry.register(SunaFx.SPADA, SunaClientFx::spada);
        ClientFxRegistry.register(SunaFx.SPADA_END, SunaClientFx::spadaEnd);
        ClientFxRegistry.register(SunaFx.BARJAN, SunaClientFx::barjan);
        // Ends both the cinematic and the legacy crescent without checking the mode, so whichever
        // was created for this seed is torn down even if the setting changed between start and
        // end.
        ClientFxRegistry.register(SunaFx.BARJAN_END, (level, entity, p) -> {
            BarjanCinematic.stop(p.seed(), p.pos());
            SandCrescentEffect crescent = VfxManager.find(SandCrescentEffect.class,
                    e -> e.seed == p.seed());
            if (crescent != null) crescent.stop(p.pos());
        });
        ClientFxRegistry.register(SunaFx.SECCO, SunaClientFx::secco);
        // Closes both the cinematic and the dry-ground effect. secco creates DryGroundEffect in
        // both modes, so the lookup matters even outside legacy mode.
        ClientFxRegistry.register(SunaFx.SECCO_END, (level, entity, p) -> {
            SeccoCinematic.close(p.seed());
            DryGroundEffect dry = VfxManager.find(DryGroundEffect.class, e -> e.seed == p.seed());
            if (dry != null) dry.close();
        });
        ClientFxRegistry.register(SunaFx.LA_SPADA, SunaClientFx::laSpada);
        ClientFxRegistry.register(SunaFx.LA_SPADA_IMPACT, SunaClientFx::laSpadaImpact);
        ClientFxRegistry.register(SunaFx.CRUMBLE, SunaClientFx::crumble);
        ClientFxRegistry.register(SunaFx.ENCIERRO, SunaClientFx::encierro);
        ClientFxRegistry.register(SunaFx.ENCIERRO_END, SunaClientFx::encierroEnd);
        ClientFxRegistry.register(SunaFx.TSUNAMI, SunaClientFx::tsunami);
        // Crashes the cinematic and any legacy wave with the same seed, in either mode.
        ClientFxRegistry.register(SunaFx.TSUNAMI_END, (level, entity, p) -> {
            TsunamiCinematic.crash(p.seed());
            SandWaveEffect wave = VfxManager.find(SandWaveEffect.class, e -> e.seed == p.seed());
            if (wave != null) wave.crash();
        });
        ClientFxRegistry.register(SunaFx.SABLES, SunaClientFx::sables);
        ClientFxRegistry.register(SunaFx.SABLES_END, SunaClientFx::sablesEnd);

        // Charge visuals.
        ChargeVisuals.register(SunaAbilities.SAND_TSUNAMI.id(), new ChargeVisuals.ChargeVisual() {
            @Override
            public void start(ClientLevel level, Entity entity, ChargePayload c) {
                // The sound below plays in both modes; only the visual depends on the setting.
                if (VfxSettings.legacy()) {
                    // The legacy path truncates the duration, so 20.9 becomes 20, unlike the
                    // rounded value the cinematic gets.
                    VfxManager.add(new SandRiseEffect(entity, (int) c.duration()));
                } else {
                    // Stops a charge cinematic already tied to this entity before spawning, so
                    // restarting a charge does not leave two running.
                    var old = TsunamiChargeCinematic.of(entity);
                    if (old != null) old.stop();
                    // The duration is rounded to nearest and floored at 1. For example, 0.3 gives
                    // 1 and 20.6 gives 21, so the cinematic never gets a zero length.
                    VfxDirector.spawn(new TsunamiChargeCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, 1f, c.seed(), Math.max(1, Math.round(c.duration())))));
                }
                SoundDesign.play(entity.position(), SunaSounds.TSUNAMI_CHARGE, 1.0f, 0.9f,
                        SoundDesign.layer(DFSounds.LAYER_RUMBLE, 0.6f, 0.8f));
            }

            @Override
            public void stop(ClientLevel level, Entity entity, boolean released) {
                // Ignores released and tears down both the legacy rise (matched by following this
                // entity) and the cinematic, whichever exists.
                SandRiseEffect rise = VfxManager.find(SandRiseEffect.class, e -> e.follows(entity));
                if (rise != null) rise.stop();
                var charge = TsunamiChargeCinematic.of(entity);
                if (charge != null) charge.stop();
            }
        });
        ChargeVisuals.register(SunaAbilities.SABLES_PESADO.id(), new ChargeVisuals.ChargeVisual() {
            @Override
            public void start(ClientLevel level, Entity entity, ChargePayload c) {
                if (VfxSettings.legacy()) {
                    VfxManager.add(new SandGatherEffect(entity, (int) c.duration()));
                } else {
                    // Same replace-then-spawn order as the tsunami charge, so only one Pesado
                    // charge cinematic exists per entity.
                    var old = PesadoChargeCinematic.of(entity);
                    if (old != null) old.stop();
                    VfxDirector.spawn(new PesadoChargeCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, 1f, c.seed(), Math.max(1, Math.round(c.duration())))));
                }
                SoundDesign.play(entity.position(), SunaSounds.PESADO_CHARGE, 0.7f, 1.0f);
            }

            @Override
            public void stop(ClientLevel level, Entity entity, boolean released) {
                // Both lookups run regardless of mode; a missing effect is simply skipped.
                SandGatherEffect gather = VfxManager.find(SandGatherEffect.class, e -> e.follows(entity));
                if (gather != null) {
                    gather.finish();
                }
                var charge = PesadoChargeCinematic.of(entity);
                if (charge != null) charge.stop();
            }
        });
    }

    /**
     * A positive extra selects the heavy shot. That means the release sound instead of the blast
     * sound, a louder and lower gust layer, a larger burst and a stronger camera punch plus shake.
     */
    private static void pesado(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        boolean heavy = p.extra() > 0;
        RandomSource r = Fx.random();
        // Pitch is randomised between 0.9 and 1.1.
        SoundDesign.play(p.pos(), heavy ? SunaSounds.PESADO_RELEASE : SunaSounds.PESADO_BLAST,
                heavy ? 1.0f : 0.8f, 0.9f + r.nextFloat() * 0.2f,
                SoundDesign.layer(SunaSounds.LAYER_GUST, heavy ? 0.7f : 0.4f, heavy ? 0.8f : 1.3f));
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new PesadoCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            // Compares squared distance against 1.6 squared (2.56), so atEyes is true when the
            // camera is within 1.6 blocks of the muzzle, as when the local player fires in first
            // person.
            boolean atEyes = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                    .distanceToSqr(p.pos()) < 1.6 * 1.6;
            if (!atEyes) {
                // Skipped at the eyes so the burst does not fill the camera view.
                SandCinematic.burst(r, p.pos(), p.dir(), 0.35f, heavy ? 0.35f : 0.5f, heavy ? 8f : 5f,
                        heavy ? 4f : 2f, SandBlastCinematic.tint(level, p.pos()));
            }
            // Camera feedback applies only when the caster is the local player.
            if (entity == Minecraft.getInstance().player) {
                CameraEffects.fovPunch(heavy ? 0.06f : 0.025f);
                if (heavy) CameraEffects.shake(0.12f);
            }
            // Returns so the legacy ball and particles below do not also appear.
            return;
        }
        // Tagged with the payload seed so pesadoImpact and crumble can find and finish this exact
        // ball later.
        VfxManager.add(new SandBallEffect(p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        // Muzzle cloud skipped in first person to keep the camera clear.
        boolean atEyes = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(p.pos()) < 1.6 * 1.6;
        // Zero particles at the eyes makes the loop below do nothing. Otherwise the base count is
        // 10 for heavy and 5 for light.
        int n = atEyes ? 0 : Fx.count(heavy ? 10 : 5);
        // Normalising first makes the 0.05–0.20 speed range independent of how long the sent
        // direction is.
        Vec3 dir = p.dir().normalize();
        for (int i = 0; i < n; i++) {
            double speed = 0.05 + r.nextDouble() * 0.15;
            Fx.spawn(SunaParticles.GRAIN.get(), p.pos().x, p.pos().y, p.pos().z,
                    dir.x * speed + Fx.spread(0.06), dir.y * speed + Fx.spread(0.06), dir.z * speed + Fx.spread(0.06));
        }
        if (entity == Minecraft.getInstance().player) {
            CameraEffects.fovPunch(heavy ? 0.06f : 0.025f);
            if (heavy) CameraEffects.shake(0.12f);
        }
    }

    /**
     * The legacy ball is finished by seed before the mode check, so it is cleared in either mode.
     */
    private static void pesadoImpact(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        SandBallEffect ball = VfxManager.find(SandBallEffect.class, e -> e.seed == p.seed());
        if (ball != null) {
            ball.finish();
        }
        RandomSource r = Fx.random();
        Vec3 at = p.pos();
        // A near-zero direction falls back to straight down. The reversed burst below then points
        // up: (0,1,0) plus 0.4 gives (0,1.4,0).
        Vec3 dir = p.dir().lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : p.dir().normalize();
        if (!VfxSettings.legacy()) {
            // Ends the flying cinematic with this seed before the impact visuals are added.
            PesadoCinematic.impact(p.seed());
            // extra 0 is the light hit: a small puff, a quiet high-pitched sound and no shake. Any
            // other value gives the full blast.
            if (p.extra() == 0) {
                int tint = SandBlastCinematic.tint(level, at);
                SandCinematic.burst(r, at, dir.reverse().add(0, 0.4, 0), 0.6f, 0.3f, 10f, 3f, tint);
                // The clouds drift opposite the travel direction horizontally, at 5% of its x and
                // z.
                SandCinematic.clouds(r, at.x, at.y, at.z, -dir.x * 0.05, 0.01, -dir.z * 0.05, 0.8f, 3f, tint);
                SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 0.6f, 1.4f);
                return;
            }
            // Power is floored at 1, so a weak shot still gets a blast of size 1.
            SandBlastCinematic.at(level, at, dir, Math.max(1f, p.power()), p.seed());
            SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 1.0f, 0.9f + r.nextFloat() * 0.15f,
                    SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.5f, 1.2f),
                    SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.7f));
            CameraEffects.shakeAt(at, 0.3f, 18);
            return;
        }
        // Legacy light hit: a base of 12 particles kicked back against the travel direction and
        // upward.
        if (p.extra() == 0) {
            int n = Fx.count(12);
            for (int i = 0; i < n; i++) {
                double speed = 0.08 + r.nextDouble() * 0.18;
                // One draw in three, on average, spawns a clump instead of a grain.
                Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                        at.x, at.y, at.z,
                        -dir.x * speed * 0.5 + Fx.spread(0.12),
                        0.10 + r.nextDouble() * 0.15,
                        -dir.z * speed * 0.5 + Fx.spread(0.12));
            }
            SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 0.6f, 1.4f);
            return;
        }
        // Worked example: power 3 gives radius 3, a base of 78 grains and 24 dust, and grain
        // speeds from 0.15 to 0.50. Power 0.5 is raised to radius 1, which gives 26 grains, 8 dust
        // and speeds up to about 0.27.
        float radius = Math.max(1, p.power());
        int n = Fx.count((int) (26 * radius));
        for (int i = 0; i < n; i++) {
            // Each grain takes a random compass angle and an upward speed from 0.10 to 0.45,
            // giving a ring-shaped splash.
            double a = r.nextDouble() * Math.PI * 2;
            double up = r.nextDouble();
            double speed = 0.15 + r.nextDouble() * 0.35 * (radius / 3.0f);
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    at.x, at.y + 0.2, at.z,
                    Math.cos(a) * speed, 0.10 + up * 0.35, Math.sin(a) * speed);
        }
        int dust = Fx.count((int) (8 * radius));
        for (int i = 0; i < dust; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Dust is placed within 0.8 of the radius around the hit and drifts outward slowly.
            double d = r.nextDouble() * radius * 0.8;
            Fx.spawn(SunaParticles.DUST.get(), at.x + Math.cos(a) * d, at.y + 0.10 + r.nextDouble() * 0.6,
                    at.z + Math.sin(a) * d, Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
        }
        // A ground shockwave sized by the same radius, centred slightly above the impact point.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND,
                        at.add(0, 0.15, 0), Vec3.ZERO, radius, 0.0f, 9, 2, 0.75f)
                .tint(0xB8, 0x8C, 0x48).shell(0xC4, 0x9C, 0x58));
        SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 1.0f, 0.9f + r.nextFloat() * 0.15f,
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.5f, 1.2f),
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.7f));
        // Positional shake at the impact, unlike the caster-only shake in pesado.
        CameraEffects.shakeAt(at, 0.25f, 16);
    }

    /**
     * The legacy path adds a seeded blade effect. The cinematic path spawns the cinematic plus an
     * upward burst and a ground decal, both tinted from the level at that spot.
     */
    private static void spada(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxSettings.legacy()) {
            VfxManager.add(new SandBladeEffect(p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        } else {
            VfxDirector.spawn(new SpadaCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            RandomSource r = Fx.random();
            int tint = SandBlastCinematic.tint(level, p.pos());
            SandCinematic.burst(r, p.pos().add(0, 0.2, 0), new Vec3(0, 1, 0),
                    0.6f, 0.3f, 14f, 5f, tint);
            SandCinematic.decal(r, p.pos().x, p.pos().y, p.pos().z, 2.6f, tint);
        }
        // The cast sound plays in both modes, with pitch from 0.9 to 1.05.
        SoundDesign.play(p.pos(), SunaSounds.SPADA_CAST, 1.0f, 0.9f + Fx.random().nextFloat() * 0.15f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.8f));
        // Shake applies only when the caster is the local player.
        if (entity == Minecraft.getInstance().player) CameraEffects.shake(0.10f);
    }

    /**
     * In cinematic mode only the cinematic is stopped and the method returns. The blade lookup and
     * its debris run only on the legacy path.
     */
    private static void spadaEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (!VfxSettings.legacy()) {
            SpadaCinematic.stop(p.seed(), p.pos());
            return;
        }
        SandBladeEffect blade = VfxManager.find(SandBladeEffect.class, e -> e.seed == p.seed());
        if (blade != null) blade.stop(p.pos());
        RandomSource r = Fx.random();
        int n = Fx.count(10);
        for (int i = 0; i < n; i++) {
            // One draw in three spawns dust, the rest clumps, popping upward at 0.12 to 0.22.
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DUST.get() : SunaParticles.CLUMP.get(),
                    p.pos().x + Fx.spread(0.4), p.pos().y + 0.3, p.pos().z + Fx.spread(0.4),
                    Fx.spread(0.12), 0.12 + r.nextDouble() * 0.10, Fx.spread(0.12));
        }
    }

    /**
     * The legacy crescent and the cinematic are both tagged with the seed that BARJAN_END and
     * crumble case 2 use to stop them.
     */
    private static void barjan(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxSettings.legacy()) {
            VfxManager.add(new SandCrescentEffect(p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        } else {
            VfxDirector.spawn(new BarjanCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
        }
        SoundDesign.play(p.pos(), SunaSounds.BARJAN_SWING, 1.0f, 0.9f + Fx.random().nextFloat() * 0.15f,
                SoundDesign.layer(SunaSounds.LAYER_GUST, 0.7f, 1.1f));
        // A small FOV punch applies only for the local player.
        if (entity == Minecraft.getInstance().player) CameraEffects.fovPunch(0.04f);
    }

    /**
     * The seed guard makes a repeated payload for the same cast replay only the sound, not a
     * second dry patch or cinematic.
     */
    private static void secco(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxManager.find(DryGroundEffect.class, e -> e.seed == p.seed()) == null) {
            // The x component of dir is truncated to an int and passed as a constructor argument,
            // so 5.7 becomes 5. This effect is created in both modes.
            VfxManager.add(new DryGroundEffect(level, p.pos(), p.power(), (int) p.dir().x, p.extra(), p.seed()));
            if (!VfxSettings.legacy()) {
                // Only outside legacy mode does the cinematic, with its upward burst and settling
                // clouds, layer on top of the dry ground.
                VfxDirector.spawn(new SeccoCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
                RandomSource r = Fx.random();
                int tint = SandBlastCinematic.tint(level, p.pos());
                SandCinematic.burst(r, p.pos().add(0, 0.1, 0), new Vec3(0, 1, 0), 0.8f, 0.18f, 10f, 6f, tint);
                SandCinematic.clouds(r, p.pos().x, p.pos().y + 0.3, p.pos().z, 0, 0.02, 0, 1.2f, 4f, tint);
            }
        }
        SoundDesign.play(p.pos(), SunaSounds.DESICCATE, 1.0f, 0.8f,
                SoundDesign.layer(SunaSounds.LAYER_HISS, 0.8f, 0.7f));
    }

    /**
     * The throw sound is layered with the forming sound and plays before the mode check, so it
     * sounds in both modes.
     */
    private static void laSpada(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        RandomSource r = Fx.random();
        SoundDesign.play(p.pos(), SunaSounds.LA_SPADA_THROW, 0.9f, 0.9f + r.nextFloat() * 0.2f,
                SoundDesign.layer(SunaSounds.LA_SPADA_FORM, 0.5f, 1.1f));
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new LaSpadaCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            if (entity == Minecraft.getInstance().player) CameraEffects.fovPunch(0.02f);
            return;
        }
        // Tagged with the seed so laSpadaImpact and crumble case 1 can finish this spear.
        VfxManager.add(new SandSpearEffect(p.pos(), p.dir(), p.extra(), p.seed()));
        boolean atEyes = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(p.pos()) < 1.6 * 1.6;
        // The same 1.6-block eye check as pesado suppresses the five-grain puff in first person.
        int n = atEyes ? 0 : Fx.count(5);
        for (int i = 0; i < n; i++) {
            Fx.spawn(SunaParticles.GRAIN.get(), p.pos().x + Fx.spread(0.2), p.pos().y + Fx.spread(0.2),
                    p.pos().z + Fx.spread(0.2), Fx.spread(0.04), 0.03, Fx.spread(0.04));
        }
        if (entity == Minecraft.getInstance().player) {
            CameraEffects.fovPunch(0.02f);
        }
    }

    /**
     * extra 1 is passed to the cinematic shatter as a flag. In legacy mode it raises the debris
     * base count from 10 to 14.
     */
    private static void laSpadaImpact(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (!VfxSettings.legacy()) {
            LaSpadaCinematic.shatter(level, p.seed(), p.pos(), p.dir(), p.extra() == 1);
            SoundDesign.play(p.pos(), SunaSounds.LA_SPADA_IMPACT, 0.8f, 0.9f + Fx.random().nextFloat() * 0.25f);
            return;
        }
        SandSpearEffect spear = VfxManager.find(SandSpearEffect.class, e -> e.seed == p.seed());
        if (spear != null) spear.finish();
        RandomSource r = Fx.random();
        // A zero direction gives no push, so the grains only spread and rise.
        Vec3 dir = p.dir().lengthSqr() < 1.0e-6 ? Vec3.ZERO : p.dir().normalize();
        int n = Fx.count(p.extra() == 1 ? 14 : 10);
        for (int i = 0; i < n; i++) {
            double speed = 0.05 + r.nextDouble() * 0.15;
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    p.pos().x, p.pos().y, p.pos().z,
                    -dir.x * speed + Fx.spread(0.12), 0.08 + r.nextDouble() * 0.12,
                    -dir.z * speed + Fx.spread(0.12));
        }
        SoundDesign.play(p.pos(), SunaSounds.LA_SPADA_IMPACT, 0.8f, 0.9f + r.nextFloat() * 0.25f);
    }

    /**
     * extra names what broke: 0 is the Pesado ball, 1 the spear, 2 the Barjan crescent, and any
     * other value the Spada blade. Each case clears both the cinematic and the legacy effect with
     * this seed before the shared debris below.
     */
    private static void crumble(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        long seed = p.seed();
        switch (p.extra()) {
            case 0 -> {
                // Pesado ball: implode the sphere.
                PesadoCinematic.impact(seed);
                SandBallEffect ball = VfxManager.find(SandBallEffect.class, e -> e.seed == seed);
                if (ball != null) ball.finish();
            }
            case 1 -> {
                // Spear: shatter in place.
                if (!VfxSettings.legacy()) LaSpadaCinematic.shatter(level, seed, at, p.dir(), false);
                SandSpearEffect spear = VfxManager.find(SandSpearEffect.class, e -> e.seed == seed);
                if (spear != null) spear.finish();
            }
            case 2 -> {
                // Barjan: the crescent falls apart mid-flight.
                BarjanCinematic.stop(seed, at);
                SandCrescentEffect crescent = VfxManager.find(SandCrescentEffect.class,
                        e -> e.seed == seed);
                if (crescent != null) crescent.stop(at);
            }
            default -> {
                // Spada: the blade stops where it was hit.
                SpadaCinematic.stop(seed, at);
                SandBladeEffect blade = VfxManager.find(SandBladeEffect.class, e -> e.seed == seed);
                if (blade != null) blade.stop(at);
            }
        }
        RandomSource r = Fx.random();
        // Power is clamped to 0.4–4. For example, power 10 gives size 4, a base of 56 grains and
        // sound volume 1.2, while power 0 gives size 0.4, a base of 5.6 grains and volume 0.66.
        float size = Mth.clamp(p.power(), 0.4f, 4f);
        Vec3 push = p.dir().lengthSqr() < 1.0e-6 ? Vec3.ZERO : p.dir().normalize();
        if (!VfxSettings.legacy()) {
            int tint = SandBlastCinematic.tint(level, at);
            // Cloud size and count grow with size, from 1.0 and 5.2 at size 0.4 up to 2.8 and 16
            // at size 4.
            SandCinematic.clouds(r, at.x, at.y, at.z, push.x * 0.06, 0, push.z * 0.06,
                    0.8f + 0.5f * size, 4f + 3f * size, tint);
            for (int i = 0; i < Fx.count(14 * size); i++) {
                // Offsets scale with size, so x and z fall within ±0.3×size of the point and y
                // within ±0.25×size. Each grain also drifts outward in proportion to its offset.
                double ox = (r.nextDouble() - 0.5) * 0.6 * size;
                double oy = (r.nextDouble() - 0.5) * 0.5 * size;
                double oz = (r.nextDouble() - 0.5) * 0.6 * size;
                SandCinematic.grains(r, at.x + ox, at.y + oy, at.z + oz,
                        push.x * 0.08 + ox * 0.12, 0.04 + r.nextDouble() * 0.08, push.z * 0.08 + oz * 0.12,
                        tint);
            }
            // Haze patches are a base of 2 plus size, spread across a square the width of size.
            for (int i = 0; i < Fx.count(2 + size); i++) {
                SandCinematic.haze(r, at.x + (r.nextDouble() - 0.5) * size, at.y,
                        at.z + (r.nextDouble() - 0.5) * size,
                        push.x * 0.02, 0.005, push.z * 0.02, tint);
            }
            SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 0.6f + 0.15f * size, 1.3f + r.nextFloat() * 0.2f,
                    SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 1.1f));
            return;
        }
        // The legacy count is cast to int, so size 0.4 gives a base of 5 rather than 5.6.
        for (int i = 0; i < Fx.count((int) (14 * size)); i++) {
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    at.x + Fx.spread(0.3 * size), at.y + Fx.spread(0.3 * size), at.z + Fx.spread(0.3 * size),
                    push.x * 0.08 + Fx.spread(0.08), 0.05 + r.nextDouble() * 0.08, push.z * 0.08 + Fx.spread(0.08));
        }
        SoundDesign.play(at, SunaSounds.PESADO_IMPACT, 0.6f + 0.15f * size, 1.3f + r.nextFloat() * 0.2f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 1.1f));
    }

    /**
     * Both branches follow the entity, so a payload without one plays nothing, not even the sound.
     */
    private static void encierro(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) return;
        // A reapply doesn't stack a second grip or a second cinematic.
        if (VfxManager.find(SandGripEffect.class, e -> e.seed == p.seed()) != null) {
            return;
        }
        // The cinematic is also looked up by seed, so a reapply is blocked in either mode.
        if (EncierroCinematic.of(p.seed()) != null) return;
        if (VfxSettings.legacy()) {
            // Power is cast to int before use, so 3.8 becomes 3.
            VfxManager.add(new SandGripEffect(entity, p.extra(), (int) p.power(), p.seed()));
        } else {
            VfxDirector.spawn(new EncierroCinematic(level, VfxAnchor.of(entity, entity.position()),
                    VfxParams.of(p)));
        }
        SoundDesign.play(p.pos(), SunaSounds.ENCIERRO_GRIP, 1.0f, 0.9f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.7f));
    }

    /**
     * The legacy grip is released in any mode before the cinematic check.
     */
    private static void encierroEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        SandGripEffect grip = VfxManager.find(SandGripEffect.class, e -> e.seed == p.seed());
        if (grip != null) grip.release();
        // A running cinematic handles its own release; otherwise scatter flakes and grains.
        EncierroCinematic cinematic = EncierroCinematic.of(p.seed());
        if (cinematic != null) {
            cinematic.release();
            return;
        }
        RandomSource r = Fx.random();
        int n = Fx.count(14);
        for (int i = 0; i < n; i++) {
            // Flakes and grains are split evenly on average and spawn 0.3 to 1.7 above the
            // position.
            Fx.spawn(r.nextInt(2) == 0 ? SunaParticles.DRY_FLAKE.get() : SunaParticles.GRAIN.get(),
                    p.pos().x + Fx.spread(0.5), p.pos().y + 0.3 + r.nextDouble() * 1.4, p.pos().z + Fx.spread(0.5),
                    Fx.spread(0.1), 0.05, Fx.spread(0.1));
        }
    }

    /**
     * The legacy wave and the cinematic share the seed that TSUNAMI_END uses to crash them.
     */
    private static void tsunami(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxSettings.legacy()) {
            VfxManager.add(new SandWaveEffect(level, p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        } else {
            VfxDirector.spawn(new TsunamiCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
        }
        SoundDesign.play(p.pos(), SunaSounds.TSUNAMI_LOOP, 2.0f, 0.6f,
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 1.0f, 0.6f),
                SoundDesign.layer(SunaSounds.LAYER_SAND, 1.0f, 0.5f));
        // The third argument grows with power, so power 8 passes 20.
        CameraEffects.shakeAt(p.pos(), 0.3f, p.power() + 12.0f);
    }

    /**
     * The legacy storm is deduplicated by seed, but the cinematic by an exact position match on
     * its anchor fallback. In cinematic mode, a repeat at the same position is skipped whatever
     * its seed.
     */
    private static void sables(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxManager.find(SandstormEffect.class, e -> e.seed == p.seed()) != null
                || VfxDirector.find(SablesCinematic.class, c -> c.anchor().fallback().equals(p.pos())) != null) return;
        if (VfxSettings.legacy()) {
            VfxManager.add(new SandstormEffect(p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        } else {
            // Anchored with no entity, so the storm stays at the cast position.
            VfxDirector.spawn(new SablesCinematic(level, VfxAnchor.of(null, p.pos()), VfxParams.of(p)));
            RandomSource r = Fx.random();
            int tint = SandBlastCinematic.tint(level, p.pos());
            SandCinematic.burst(r, p.pos().add(0, 0.3, 0), new Vec3(0, 1, 0), 0.5f, 0.4f, 30f, 12f, tint);
            // The decal size is three times the power, so power 4 gives 12.
            SandCinematic.decal(r, p.pos().x, p.pos().y, p.pos().z, p.power() * 3f, tint);
        }
        SoundDesign.play(p.pos(), SunaSounds.SABLES_CAST, 2.0f, 0.8f,
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 1.0f, 0.5f),
                SoundDesign.layer(SunaSounds.LAYER_GUST, 1.0f, 0.6f));
    }

    /**
     * Both the legacy storm and the cinematic are blown apart without a mode check, using the same
     * seed and position.
     */
    private static void sablesEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        SandstormEffect storm = VfxManager.find(SandstormEffect.class, e -> e.seed == p.seed());
        if (storm != null) storm.blowApart(p.pos());
        SablesCinematic.blowApart(p.seed(), p.pos());
        SoundDesign.play(p.pos(), SunaSounds.SABLES_END, 2.0f, 0.8f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 1.0f, 0.6f));
    }

    /**
     * The seed guard stops a repeated payload from adding a second funnel, cinematic, sound or
     * shake.
     */
    private static void girasole(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxManager.find(SandFunnelEffect.class, e -> e.seed == p.seed()) != null) return;
        // The funnel is created in both modes and also receives the payload's entity id. Outside
        // legacy mode the cinematic is added on top of it.
        VfxManager.add(new SandFunnelEffect(level, p.entityId(), p.pos(), p.power(), p.dir(),
                p.extra(), p.seed()));
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new GirasoleCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
        }
        SoundDesign.play(p.pos(), SunaSounds.GIRASOLE_OPEN, 1.6f, 0.9f,
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 0.8f, 0.7f),
                SoundDesign.layer(SunaSounds.LAYER_SAND, 1.0f, 0.6f));
        CameraEffects.shakeAt(p.pos(), 0.2f, p.power() + 10.0f);
    }

    /**
     * The funnel is closed in either mode. Cinematic mode then closes the cinematic, plays the
     * sound and returns before the legacy debris.
     */
    private static void girasoleEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        SandFunnelEffect funnel = VfxManager.find(SandFunnelEffect.class, e -> e.seed == p.seed());
        if (funnel != null) funnel.close();
        if (!VfxSettings.legacy()) {
            GirasoleCinematic.close(p.seed(), level);
            SoundDesign.play(p.pos(), SunaSounds.GIRASOLE_CLOSE, 1.2f, 0.9f + Fx.random().nextFloat() * 0.1f,
                    SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.7f));
            return;
        }
        RandomSource r = Fx.random();
        Vec3 at = p.pos();
        int n = Fx.count(24);
        for (int i = 0; i < n; i++) {
            // Each grain leaves at a random angle with horizontal speed 0.05 to 0.20 and lift 0.15
            // to 0.35.
            double a = r.nextDouble() * Math.PI * 2;
            double s = 0.05 + r.nextDouble() * 0.15;
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DUST.get() : SunaParticles.GRAIN.get(),
                    at.x + Fx.spread(1.2), at.y + 0.1, at.z + Fx.spread(1.2),
                    Math.cos(a) * s, 0.15 + r.nextDouble() * 0.2, Math.sin(a) * s);
        }
        SoundDesign.play(at, SunaSounds.GIRASOLE_CLOSE, 1.2f, 0.9f + r.nextFloat() * 0.1f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.8f, 0.7f));
    }

    /* ---------------- shared shapes ---------------- */

    private static void awaken(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The column and its base count of 40 need only the position. The swirl is skipped when
        // the entity is null.
        column(p.pos(), 40);
        swirl(entity, 30, 1.4);
        SoundDesign.play(p.pos(), SunaSounds.AWAKEN, 1.0f, 1.0f,
                SoundDesign.layer(SunaSounds.LAYER_GUST, 0.8f, 0.7f),
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 0.4f, 1.2f));
        // Shake applies only when the awakened entity is the local player.
        if (entity != null && entity == Minecraft.getInstance().player) {
            CameraEffects.shakeAt(p.pos(), 0.4f, 8.0);
        }
    }

    /** A rushing column of sand standing at {@code at}. */
    private static void column(Vec3 at, int count) {
        // Each particle gets an outward horizontal speed of 0.05 to 0.17 at a random angle and a
        // lift of 0.25 to 0.60, starting up to 0.4 above the base.
        RandomSource r = Fx.random();
        int n = Fx.count(count);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double speed = 0.05 + r.nextDouble() * 0.12;
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    at.x + Fx.spread(0.4), at.y + r.nextDouble() * 0.4, at.z + Fx.spread(0.4),
                    Math.cos(a) * speed, 0.25 + r.nextDouble() * 0.35, Math.sin(a) * speed);
        }
    }

    /** An orbiting swirl of dust around the caster. */
    private static void swirl(@Nullable Entity entity, int count, double radius) {
        // Needs the entity for its position and height, so a null entity spawns nothing.
        if (entity == null) return;
        RandomSource r = Fx.random();
        int n = Fx.count(count);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Heights are spread across the entity's bounding-box height.
            double y = r.nextDouble() * entity.getBbHeight();
            // The velocity (−sin a, cos a) is perpendicular to the radial offset (cos a, sin a),
            // so each particle moves around the entity rather than away from it.
            Fx.spawn(SunaParticles.DUST.get(),
                    entity.getX() + Math.cos(a) * radius, entity.getY() + y, entity.getZ() + Math.sin(a) * radius,
                    -Math.sin(a) * 0.12, 0.04, Math.cos(a) * 0.12);
        }
    }

    private static void desiccate(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        RandomSource r = Fx.random();
        Vec3 c = p.pos();
        // The radius is floored at 1. The count scales with disc area: radius 3 gives ceil(14.4) =
        // 15 and radius 1 gives 2.
        double radius = Math.max(1.0, p.power());
        int n = Fx.count((int) Math.ceil(radius * radius * 1.6));
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area instead of bunching them at the centre.
            double d = Math.sqrt(r.nextDouble()) * radius;
            double x = c.x + Math.cos(a) * d;
            double z = c.z + Math.sin(a) * d;
            double y = c.y + 0.1 + r.nextDouble() * 0.4;
            // One draw in three spawns a dry flake, the rest dust, rising slowly from 0.1 to 0.5
            // above the centre.
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DRY_FLAKE.get() : SunaParticles.DUST.get(), x, y, z,
                    Fx.spread(0.02), 0.03 + r.nextDouble() * 0.03, Fx.spread(0.02));
        }
        SoundDesign.play(c, SunaSounds.DESICCATE, 0.9f, 0.9f + r.nextFloat() * 0.2f,
                SoundDesign.layer(SunaSounds.LAYER_HISS, 0.7f, 0.8f));
    }

    /**
     * The count is 16 × max(0.5, power), so power 0 gives a base of 8 and power 2 gives 32.
     */
    private static void burst(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        RandomSource r = Fx.random();
        // dir is not normalised, so its length scales every particle's speed; a direction of
        // length 2 doubles it.
        Vec3 dir = p.dir();
        int n = Fx.count((int) (16 * Math.max(0.5f, p.power())));
        for (int i = 0; i < n; i++) {
            double speed = 0.25 + r.nextDouble() * 0.35;
            // One draw in four spawns dust, the rest grains, each with a slight 0.03 upward lift.
            Fx.spawn(r.nextInt(4) == 0 ? SunaParticles.DUST.get() : SunaParticles.GRAIN.get(),
                    p.pos().x, p.pos().y, p.pos().z,
                    dir.x * speed + Fx.spread(0.06), dir.y * speed + Fx.spread(0.06) + 0.03,
                    dir.z * speed + Fx.spread(0.06));
        }
        SoundDesign.play(p.pos(), SunaSounds.TECHNIQUE, 0.8f, 1.0f,
                SoundDesign.layer(SunaSounds.LAYER_SAND, 0.6f, 1.1f));
    }

    /**
     * Static-only holder that is never instantiated.
     */
    private SunaClientFx() {
    }
}
