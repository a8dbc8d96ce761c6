/*
 * Runs a scripted visual pass over the sand fruit: write registers actions on the AutoTest
 * timeline at tick offsets from start and returns an offset past its last action. The actions mix
 * camera changes, ability key taps, presses and releases, named captures, effects added straight
 * to the client VfxManager, and server-side setup passed through s.server. The private helpers do
 * that setup: building and clearing walls, restoring blocks, spawning targets and moving the
 * player. Sections run in a fixed order, and the later ones hang off the local bases c, g and w,
 * so changing one base moves every step of its block together. Many positions use absolute x and
 * z, with only the height taken from the test origin.
 */
package com.dravozo.fruits.suna_suna.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaDamage;
import com.dravozo.core.logia.LogiaDash;
import com.dravozo.core.logia.LogiaHits;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.world.BlockRestoreData;
import com.dravozo.core.world.CastBudget;
import com.dravozo.fruits.suna_suna.Desiccation;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaSuna;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** AutoTest do fruto da areia. */
public final class SunaAutotest implements AutoTest.Script {

    /**
     * Every offset counts from start. With c = start + 530, g = c + 520 and w = g + 270, the last
     * action lands at start + 1336 and write returns start + 1350.
     */
    @Override
    public int write(AutoTest s, int start) {
        int t = start;

        // Entrada: camera frontal, concede o fruto e captura o despertar.
        s.add(t, mc -> { s.camera(mc, CameraType.THIRD_PERSON_FRONT); s.refresh(mc, SunaSuna.ID); });
        // Power is granted on the server 8 ticks after the camera turns to face the player, and
        // the awakening capture follows 8 ticks later.
        s.add(t + 8, mc -> s.server(mc, p -> FruitRules.grantPower(p, SunaSuna.fruit(), true)));
        s.add(t + 16, mc -> s.shot(mc, "suna_00_awaken"));

        // Corpo de areia: parcial, soco atravessando e forma elemental completa.
        s.add(t + 60, mc -> s.shot(mc, "suna_01_sand_body_idle"));
        s.add(t + 64, mc -> s.server(mc, p -> LogiaManager.partial(p, 12, 40)));
        s.add(t + 76, mc -> s.shot(mc, "suna_02_sand_arms"));
        // The punch runs 46 ticks after the partial form is requested, and the pass-through
        // capture comes 6 ticks after the hits are added.
        s.add(t + 110, mc -> s.server(mc, SunaAutotest::punch));
        s.add(t + 116, mc -> s.shot(mc, "suna_03_punch_through"));
        // Full elemental form is on from t + 140 to t + 162, which brackets the all-sand capture
        // at t + 156; the reforming capture comes 6 ticks after it is switched off.
        s.add(t + 140, mc -> s.server(mc, p -> LogiaManager.setElemental(p, true)));
        s.add(t + 156, mc -> s.shot(mc, "suna_04_all_sand"));
        // Reforma e Sand Step.
        s.add(t + 162, mc -> s.server(mc, p -> LogiaManager.setElemental(p, false)));
        s.add(t + 168, mc -> s.shot(mc, "suna_05_reforming"));
        s.add(t + 186, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        // Sand Step: dash com camera por tras; capturas durante o avanco e na chegada.
        s.add(t + 190, mc -> s.server(mc, p -> LogiaDash.dash(p, p.getEyePosition(),
                new Vec3(0.6, 0.0, -0.8), 7.0)));
        s.add(t + 194, mc -> s.shot(mc, "suna_06_reform_step_flowing"));
        s.add(t + 199, mc -> s.shot(mc, "suna_06b_reform_step_arriving"));

        // Pesado: modelo da esfera, soltura por tap, carga visivel e impacto.
        s.add(t + 200, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, SunaSuna.ID); });
        // This sand ball barely moves (x speed 0.0005). It sits 0.9, 2.1 and 2.6 blocks off the
        // origin's bottom centre, so its model can be captured at t + 205, before the ability is
        // used.
        s.add(t + 201, mc -> VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandBallEffect(
                Vec3.atBottomCenterOf(s.origin()).add(0.9, 2.1, 2.6),
                new Vec3(0.0005, 0.0, 0.0), 1.2F, 30, 4242L)));
        s.add(t + 205, mc -> s.shot(mc, "suna_06c_pesado_ball_model"));
        s.add(t + 206, mc -> s.tap(SunaAbilities.SABLES_PESADO));
        s.add(t + 213, mc -> s.shot(mc, "suna_07_pesado_blast"));
        // After the tap at t + 206, the charged version is held for 32 ticks, from t + 250 to t +
        // 282, with the charging capture 20 ticks into the hold.
        s.add(t + 250, mc -> s.press(SunaAbilities.SABLES_PESADO));
        s.add(t + 270, mc -> s.shot(mc, "suna_08_pesado_charging"));
        s.add(t + 282, mc -> s.release(SunaAbilities.SABLES_PESADO));
        s.add(t + 288, mc -> s.shot(mc, "suna_09_pesado_ball"));
        s.add(t + 294, mc -> s.shot(mc, "suna_10_pesado_impact"));
        // Pesado em primeira pessoa: carga e arremesso.
        s.add(t + 310, mc -> { s.camera(mc, CameraType.FIRST_PERSON); s.refresh(mc, SunaSuna.ID); });
        // In first person the hold lasts 20 ticks, from t + 314 to t + 334, with captures 4 ticks
        // before and 6 ticks after the release.
        s.add(t + 314, mc -> s.press(SunaAbilities.SABLES_PESADO));
        s.add(t + 330, mc -> s.shot(mc, "suna_11_pesado_first_person"));
        s.add(t + 334, mc -> s.release(SunaAbilities.SABLES_PESADO));
        s.add(t + 340, mc -> s.shot(mc, "suna_12_pesado_first_person_throw"));

        // Desidratacao: jardim montado e seco na superficie.
        s.add(t + 360, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, SunaSuna.ID);
            // The garden is planted in the same tick the camera is set, 12 ticks before the
            // before-drying capture.
            s.server(mc, SunaAutotest::garden);
        });
        s.add(t + 372, mc -> s.shot(mc, "suna_13_before_drying"));
        // Drying is centred one block south of the origin (offset z + 1), at the bottom centre of
        // that block, with argument 4.5 and the SURFACE options.
        s.add(t + 376, mc -> s.server(mc, p -> Desiccation.dry(p.serverLevel(), p,
                Vec3.atBottomCenterOf(s.origin().offset(0, 0, 1)), 4.5, Desiccation.Options.SURFACE,
                new CastBudget(400, 0))));
        s.add(t + 386, mc -> s.shot(mc, "suna_14_dried_land"));

        // Girasole: abertura, giro, frente, engolimento, primeira pessoa e fechamento.
        s.add(t + 392, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, SunaSuna.ID); });
        s.add(t + 396, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            // The player goes to absolute x 0.5, z -2.5, with only the height from the origin,
            // facing yaw 180 (toward negative Z) and pitched 12 down.
            p.teleportTo(p.serverLevel(), 0.5, o.getY(), -2.5, 180F, 12F);
            // Porcos em arco a frente como alvos.
            for (int i = 0; i < 5; ++i) {
                net.minecraft.world.entity.animal.Pig pig = net.minecraft.world.entity.EntityType.PIG
                        .create(p.serverLevel());
                // create may return null; a pig that fails to create is skipped and the loop goes
                // on.
                if (pig != null) {
                    // The angles step by 1.26, so i = 0 to 4 gives 0 to 5.04 radians and spreads
                    // the pigs almost evenly round a circle of radius 5.5 centred at (0.5, -10).
                    // Pig 1, for example, lands near (2.2, -4.8), just over 2 blocks ahead of the
                    // player.
                    double a = i * 1.26;
                    pig.moveTo(0.5 + Math.cos(a) * 5.5, o.getY(), -10.0 + Math.sin(a) * 5.5,
                            i * 70F, 0F);
                    pig.setPersistenceRequired();
                    p.serverLevel().addFreshEntity(pig);
                }
            }
        }));
        // Girasole is held for 106 ticks, from t + 402 to t + 508, while the camera switches
        // between back, front and first person, so one cast yields five captures.
        s.add(t + 402, mc -> s.press(SunaAbilities.DESERT_GIRASOLE));
        s.add(t + 412, mc -> s.shot(mc, "suna_15_girasole_opening"));
        s.add(t + 440, mc -> s.shot(mc, "suna_16_girasole_whirl"));
        s.add(t + 444, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 452, mc -> s.shot(mc, "suna_16b_girasole_front"));
        s.add(t + 456, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 490, mc -> s.shot(mc, "suna_17_girasole_swallowing"));
        s.add(t + 494, mc -> s.camera(mc, CameraType.FIRST_PERSON));
        s.add(t + 504, mc -> s.shot(mc, "suna_18_girasole_first_person"));
        s.add(t + 508, mc -> s.release(SunaAbilities.DESERT_GIRASOLE));
        s.add(t + 512, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 520, mc -> s.shot(mc, "suna_19_girasole_closed"));

        // Corredor com paredes e alvos: Spada, Barjan e La Spada.
        final int c = t + 530;
        // The corridor block starts 10 ticks after the last Girasole capture.
        s.add(c, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, SunaSuna.ID); });
        // In one server action the player is reset, five husks without AI are placed at z -8.5,
        // and the three walls are built, all 2 ticks before the effect samples appear.
        s.add(c + 4, mc -> s.server(mc, p -> { north(s, p); targets(s, p, -9, true); walls(s, p, true); }));
        // These client-only samples stand 5 to 6.5 blocks north of the origin and are captured 3
        // ticks later, before Spada is pressed.
        s.add(c + 6, mc -> {
            Vec3 o = Vec3.atBottomCenterOf(s.origin());
            // Amostras dos modelos de lamina, meia-lua e lanca.
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandBladeEffect(
                    o.add(-1.6, 0.0, -6.5), new Vec3(0.004, 0.0, 0.0), 2.0F, 6, 501L));
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandCrescentEffect(
                    o.add(1.4, 0.7, -6.0), new Vec3(0.0, 0.0, -0.004), 6.0F, 6, 502L));
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandSpearEffect(
                    o.add(2.4, 1.9, -5.0), new Vec3(0.004, 0.0, 0.0), 6, 503L));
        });
        s.add(c + 9, mc -> s.shot(mc, "suna_20b_models_blade_crescent_spear"));
        // Teleporting to the player's own coordinates changes only the view, here to yaw 180 and
        // pitch 24.
        s.add(c + 10, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 180F, 24F)));
        s.add(c + 12, mc -> s.press(SunaAbilities.DESERT_SPADA));
        s.add(c + 15, mc -> s.shot(mc, "suna_21_spada_running"));
        s.add(c + 18, mc -> s.shot(mc, "suna_22_spada_cut"));
        s.add(c + 28, mc -> s.shot(mc, "suna_22b_spada_tunnel"));
        // Twenty ticks after Spada is pressed, walls restores the broken corridor blocks and
        // clears the walls, and north puts the player back on the start mark for Barjan.
        s.add(c + 32, mc -> s.server(mc, p -> { walls(s, p, false); north(s, p); }));
        s.add(c + 40, mc -> s.press(SunaAbilities.BARJAN));
        s.add(c + 43, mc -> s.shot(mc, "suna_23_barjan"));
        // Offset c + 43 holds both the Barjan capture and this re-aim to pitch 38, which serves
        // the from-above capture at c + 45.
        s.add(c + 43, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 180F, 38F)));
        s.add(c + 45, mc -> s.shot(mc, "suna_24_barjan_above"));
        s.add(c + 48, mc -> s.shot(mc, "suna_24b_barjan_far"));
        s.add(c + 52, mc -> s.server(mc, p -> north(s, p)));
        s.add(c + 70, mc -> s.press(SunaAbilities.DESERT_LA_SPADA));
        s.add(c + 78, mc -> s.shot(mc, "suna_25_la_spada"));
        s.add(c + 84, mc -> s.shot(mc, "suna_26_la_spada_volley"));

        // Ground Secco e Encierro.
        s.add(c + 100, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, SunaSuna.ID);
                s.server(mc, p -> north(s, p)); });
        // Ground Secco is held for 60 ticks, from c + 106 to c + 166, across back, front and
        // first-person captures; the release and the return to the back camera happen in one
        // action.
        s.add(c + 106, mc -> s.press(SunaAbilities.GROUND_SECCO));
        s.add(c + 140, mc -> s.shot(mc, "suna_27_ground_secco"));
        s.add(c + 142, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(c + 147, mc -> s.shot(mc, "suna_27b_ground_secco_front"));
        s.add(c + 150, mc -> s.camera(mc, CameraType.FIRST_PERSON));
        s.add(c + 162, mc -> s.shot(mc, "suna_28_ground_secco_first_person"));
        s.add(c + 166, mc -> { s.release(SunaAbilities.GROUND_SECCO); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        // Encierro: Husk logo a frente do jogador como alvo.
        s.add(c + 180, mc -> s.server(mc, p -> {
            // The player stands 4 blocks east of the start mark, facing negative Z, and the husk
            // stands 2.1 blocks ahead at z -4.6. Unlike the corridor husks, it keeps its AI.
            p.teleportTo(p.serverLevel(), 4.5, s.origin().getY(), -2.5, 180F, 14F);
            net.minecraft.world.entity.monster.Husk husk = net.minecraft.world.entity.EntityType.HUSK
                    .create(p.serverLevel());
            if (husk != null) {
                husk.moveTo(4.5, s.origin().getY(), -4.6, 0F, 0F);
                husk.setPersistenceRequired();
                p.serverLevel().addFreshEntity(husk);
            }
        }));
        // Encierro is pressed 6 ticks after the husk spawns and held for 28 ticks, with the
        // capture 20 ticks in.
        s.add(c + 186, mc -> s.press(SunaAbilities.DESERT_ENCIERRO));
        s.add(c + 206, mc -> s.shot(mc, "suna_29_encierro"));
        s.add(c + 214, mc -> s.release(SunaAbilities.DESERT_ENCIERRO));

        // Tsunami e Sables, cada um com seus alvos.
        s.add(c + 230, mc -> { s.refresh(mc, SunaSuna.ID);
                // The line of husks sits at z -11.5 this time; the Sables step later puts pigs on
                // the same line.
                s.server(mc, p -> { north(s, p); targets(s, p, -12, true); }); });
        // Tsunami charges for 42 ticks, from c + 236 to c + 278, with captures 26 ticks into the
        // hold and 8 and 18 ticks after the release.
        s.add(c + 236, mc -> s.press(SunaAbilities.SAND_TSUNAMI));
        s.add(c + 262, mc -> s.shot(mc, "suna_30_tsunami_charging"));
        s.add(c + 278, mc -> s.release(SunaAbilities.SAND_TSUNAMI));
        s.add(c + 286, mc -> s.shot(mc, "suna_31_tsunami_rolling"));
        s.add(c + 296, mc -> s.shot(mc, "suna_32_tsunami_far"));
        s.add(c + 330, mc -> { s.refresh(mc, SunaSuna.ID);
                s.server(mc, p -> { north(s, p); targets(s, p, -12, false); }); });
        // Sables is pressed once and captured 24, 64 and 114 ticks later.
        s.add(c + 336, mc -> s.press(SunaAbilities.SABLES));
        s.add(c + 360, mc -> s.shot(mc, "suna_33_sables_rising"));
        s.add(c + 400, mc -> s.shot(mc, "suna_34_sables_raging"));
        s.add(c + 450, mc -> s.shot(mc, "suna_35_sables_wandering"));

        // === Galeria: efeitos adicionados direto no cliente, longe da area de teste.
        final int g = c + 520;
        // The gallery mark at x 60.5 is 60 blocks east of the corridor's start mark, which keeps
        // these effects clear of that area.
        s.add(g, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK);
                s.server(mc, p -> p.teleportTo(p.serverLevel(), 60.5, s.origin().getY(), 0.5, 180F, 10F)); });
        // Lamina, meia-lua e lanca com sementes fixas.
        s.add(g + 6, mc -> {
            Vec3 o = new Vec3(60.5, s.origin().getY(), 0.5);
            // Each sample gets a small drift and a fixed seed from 601 to 603; the capture follows
            // 6 ticks after they are added.
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandBladeEffect(
                    o.add(-2.4, 0.0, -4.2), new Vec3(0.004, 0.0, 0.0), 2.0F, 40, 601L));
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandCrescentEffect(
                    o.add(1.0, 0.6, -6.0), new Vec3(-0.002, 0.0, -0.004), 7.0F, 40, 602L));
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandSpearEffect(
                    o.add(1.9, 1.3, -2.6), new Vec3(0.004, 0.001, -0.001), 40, 603L));
        });
        s.add(g + 12, mc -> s.shot(mc, "suna_36_gallery_fin_crescent_blade"));
        // Mesma cena vista de cima.
        s.add(g + 13, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), 60.5, s.origin().getY(), 0.5, 180F, 45F)));
        s.add(g + 15, mc -> s.shot(mc, "suna_36b_gallery_from_above"));
        s.add(g + 16, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), 60.5, s.origin().getY(), 0.5, 180F, 10F)));
        // Onda de areia vindo de frente.
        s.add(g + 16, mc -> {
            Vec3 o = new Vec3(60.5, s.origin().getY(), 0.5);
            // The wave starts 22 blocks north of the gallery mark with velocity (0, 0, 0.6), which
            // points toward the camera; its capture comes 22 ticks later.
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandWaveEffect(mc.level,
                    o.add(0.0, 0.0, -22.0), new Vec3(0.0, 0.0, 0.6), 13.0F, 970, 604L));
        });
        s.add(g + 38, mc -> s.shot(mc, "suna_37_gallery_wave_front"));
        s.add(g + 60, mc -> {
            Vec3 o = new Vec3(60.5, s.origin().getY(), 0.5);
            VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx.SandstormEffect(
                    o.add(0.0, 0.0, -13.0), new Vec3(0.0, 0.0, 0.0001), 5.0F, 200, 605L));
        });
        s.add(g + 110, mc -> s.shot(mc, "suna_38_gallery_storm"));
        // Registra o FPS com uma tempestade e depois com varias tempestades e ondas.
        s.add(g + 108, mc -> DravoZo.LOGGER.info("[dravozo autotest] fps with 1 sandstorm: {}", mc.getFps()));
        s.add(g + 113, mc -> {
            Vec3 o = new Vec3(60.5, s.origin().getY(), 0.5);
            // Four storms (x offsets -12, -4, 4 and 12, z -20, seeds 700 to 703) and three waves
            // (x -10, 0 and 10, z -30, seeds 710 to 712) are added at g + 113, one tick after
            // storm 605 is told to finish.
            for (int i = 0; i < 4; ++i) VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx
                    .SandstormEffect(o.add(-12 + i * 8, 0.0, -20.0), new Vec3(0.0, 0.0, 0.0001),
                    5.0F, 40, 700L + i));
            for (int i = 0; i < 3; ++i) VfxManager.add(new com.dravozo.fruits.suna_suna.client.vfx
                    .SandWaveEffect(mc.level, o.add(-10 + i * 10, 0.0, -30.0), new Vec3(0.0, 0.0, 0.6),
                    13.0F, 40, 710L + i));
        });
        s.add(g + 130, mc -> DravoZo.LOGGER.info("[dravozo autotest] fps with 5 sandstorms and 3 sand waves: {}", mc.getFps()));
        // The storm is found by its seed, 605. The null check skips finish when no matching storm
        // is present.
        s.add(g + 112, mc -> {
            com.dravozo.fruits.suna_suna.client.vfx.SandstormEffect storm =
                    VfxManager.find(com.dravozo.fruits.suna_suna.client.vfx.SandstormEffect.class,
                            e -> e.seed == 605L);
            if (storm != null) storm.finish();
        });
        // Prisao: Husk parado preso pelo efeito de agarrar.
        s.add(g + 114, mc -> s.server(mc, p -> {
            net.minecraft.world.entity.monster.Husk husk = net.minecraft.world.entity.EntityType.HUSK
                    .create(p.serverLevel());
            if (husk != null) {
                // The husk spawns at (60.5, -3.0), three blocks in front of the gallery mark and
                // 0.4 above the origin height.
                husk.moveTo(60.5, s.origin().getY() + 0.4, -3.0, 0F, 0F);
                husk.setNoAi(true);              // parado durante a captura
                husk.setPersistenceRequired();   // e nao despawnar no meio do close-up
                p.serverLevel().addFreshEntity(husk);
            }
        }));
        s.add(g + 120, mc -> {
            // Six ticks after the server spawn, the client level is searched in a box spanning x
            // 58 to 63 and z -6 to 0, from 2 below to 3 above the origin height. The first husk
            // found becomes the grip target, with seed 606.
            net.minecraft.world.entity.monster.Husk husk =
                    mc.level.getEntitiesOfClass(net.minecraft.world.entity.monster.Husk.class,
                            new net.minecraft.world.phys.AABB(58.0, s.origin().getY() - 2, -6.0,
                                    63.0, s.origin().getY() + 3, 0.0))
                            .stream().findFirst().orElse(null);
            // The husk or the local player can each be missing on the client; either case skips
            // the grip, and the capture at g + 134 still runs.
            if (husk != null && mc.player != null) {
                com.dravozo.fruits.suna_suna.client.vfx.SandGripEffect grip =
                        new com.dravozo.fruits.suna_suna.client.vfx.SandGripEffect(
                                mc.player, husk.getId(), 100, 606L);
                VfxManager.add(grip);
            }
        });
        s.add(g + 134, mc -> s.shot(mc, "suna_39_gallery_prison"));

        // Areia molhada: balde de agua e tentativa de Pesado.
        s.add(g + 150, mc -> s.server(mc, p -> LogiaManager.trigger(p, CounterTrigger.Kind.WATER_BUCKET, null)));
        s.add(g + 157, mc -> s.tap(SunaAbilities.SABLES_PESADO));
        s.add(g + 162, mc -> s.shot(mc, "suna_40_wet"));

        // Nuvem de Areia: chao de areia preparado no servidor; tecla pressionada duas vezes.
        final int w = g + 270;
        s.add(w, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.refresh(mc, SunaSuna.ID);
            s.server(mc, p -> {
                BlockPos o = s.origin();
                // Chao de areia sob a area da galeria.
                for (int x = -4; x <= 4; ++x) for (int z = -12; z <= 2; ++z)
                    p.serverLevel().setBlockAndUpdate(new BlockPos(60 + x, o.getY() - 1, z),
                            net.minecraft.world.level.block.Blocks.SAND.defaultBlockState());
                p.teleportTo(p.serverLevel(), 60.5, o.getY(), 0.5, 180F, 15F);
            });
        });
        // Sand Cloud is pressed at w + 4 and again 12 ticks later, with no release between; the
        // capture at w + 14 falls between the two presses.
        s.add(w + 4, mc -> s.press(SunaAbilities.SAND_CLOUD));
        s.add(w + 14, mc -> s.shot(mc, "suna_41_sand_cloud"));
        s.add(w + 16, mc -> s.press(SunaAbilities.SAND_CLOUD));
        // The returned offset is 14 ticks after the second press.
        return w + 30;
    }

    /**
     * Resets the player to the corridor start mark (0.5, origin height, -2.5), facing negative Z
     * at pitch 8, undoing any movement or re-aim from the previous ability.
     */
    private static void north(AutoTest s, ServerPlayer p) {
        BlockPos o = s.origin();
        p.teleportTo(p.serverLevel(), 0.5, o.getY(), -2.5, 180F, 8F);
    }

    /** Paredes de pedra, tronco e obsidiana ao norte; sem build, restaura o corredor e as remove. */
    private static void walls(AutoTest s, ServerPlayer p, boolean build) {
        BlockPos o = s.origin();
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // Restoring runs before the loop, so any wall block put back here is then set to air. The
        // box spans x -4 to +5, y -2 to +4 and z -28 to 0 around the origin, so it covers all
        // three walls.
        if (!build) {
            // Restaura os blocos quebrados no corredor antes de limpar as paredes.
            BlockRestoreData.get(level).restoreInside(level,
                    new AABB(o.getX() - 4, o.getY() - 2, o.getZ() - 28, o.getX() + 5, o.getY() + 4, o.getZ()));
        }
        // Each wall is 5 wide (x -2 to 2) and 3 high (y 0 to 2), so 15 blocks, at z -15, -19 and
        // -25 from the origin; with build false the same 45 positions become air.
        for (int x = -2; x <= 2; ++x) for (int y = 0; y < 3; ++y) {
            level.setBlockAndUpdate(o.offset(x, y, -15),
                    build ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(o.offset(x, y, -19),
                    build ? net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(o.offset(x, y, -25),
                    build ? net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
    }

    private static void targets(AutoTest s, ServerPlayer p, int z, boolean husks) {
        // Cinco alvos em linha; husks ficam sem IA.
        for (int i = -2; i <= 2; ++i) {
            net.minecraft.world.entity.Mob mob = husks
                    ? net.minecraft.world.entity.EntityType.HUSK.create(p.serverLevel())
                    : net.minecraft.world.entity.EntityType.PIG.create(p.serverLevel());
            if (mob != null) {
                // The x positions i * 1.8 + 0.5 give -3.1, -1.3, 0.5, 2.3 and 4.1, all at absolute
                // z + 0.5. Pigs get setNoAi(false) and keep moving.
                mob.moveTo(i * 1.8 + 0.5, s.origin().getY(), z + 0.5, 0F, 0F);
                mob.setNoAi(husks);                // husks parados durante a prova
                mob.setPersistenceRequired();      // nao despawn no meio da prova
                p.serverLevel().addFreshEntity(mob);
            }
        }
    }

    // Tres golpes que atravessam o corpo de areia a frente do jogador.
    private static void punch(ServerPlayer p) {
        // The same PASS, MELEE and 0 decision is shared by all three hits.
        LogiaDamage.Decision pass = new LogiaDamage.Decision(HitRule.PASS, DamageCategory.MELEE, 0);
        Vec3 feet = p.position();
        // Pitch 0 with the body yaw gives a horizontal unit vector along the body's facing. Each
        // hit point lies 2 blocks along it, and front scaled by -1 points back at the player.
        Vec3 front = Vec3.directionFromRotation(0, p.yBodyRot);
        // The three points differ in height above the feet (1.2, 1.6 and 0.5) and in a world-X
        // shift of 0, +0.35 and -0.4; the shift does not turn with the facing.
        LogiaHits.add(p, feet.add(front.scale(2.0)).add(0.0, 1.2, 0.0), front.scale(-1.0), pass, -1);
        LogiaHits.add(p, feet.add(front.scale(2.0)).add(0.35, 1.6, 0.0), front.scale(-1.0), pass, -1);
        LogiaHits.add(p, feet.add(front.scale(2.0)).add(-0.4, 0.5, 0.0), front.scale(-1.0), pass, -1);
    }

    /** Jardim de trigo, flores e grama perto da origem do mundo. */
    private static void garden(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // The height is read only from column (0, 0), so every plant in the patch uses that
        // surface level.
        BlockPos o = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types
                .MOTION_BLOCKING_NO_LEAVES, net.minecraft.core.BlockPos.ZERO);
        int y = o.getY();
        // The patch covers x -4 to 4 and z 1 to 2, 18 columns in all.
        for (int x = -4; x <= 4; ++x) for (int z = 1; z <= 2; ++z) {
            // Java's % keeps the sign, so for a negative x + z only 0 picks wheat, while -1 and -2
            // fall to grass. For example, x -4, z 1 gives -3 % 3 = 0 and wheat, while x -3, z 1
            // gives -2 and short grass.
            if ((x + z) % 3 == 0) {
                // Wheat needs farmland beneath it, so the farmland goes one block below the crop.
                level.setBlockAndUpdate(new BlockPos(x, y - 1, z),
                        net.minecraft.world.level.block.Blocks.FARMLAND.defaultBlockState());
                level.setBlockAndUpdate(new BlockPos(x, y, z),
                        net.minecraft.world.level.block.Blocks.WHEAT.defaultBlockState());
            } else if ((x + z) % 3 == 1) {
                // x % 2 is -1 for odd negative x, but any non-zero value still selects dandelion,
                // as at x -1, z 2.
                level.setBlockAndUpdate(new BlockPos(x, y, z),
                        (x % 2 == 0 ? net.minecraft.world.level.block.Blocks.POPPY
                                : net.minecraft.world.level.block.Blocks.DANDELION).defaultBlockState());
            } else {
                level.setBlockAndUpdate(new BlockPos(x, y, z),
                        net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState());
            }
        }
    }
}
