/*
 * Builds a timed schedule on an AutoTest for filming the Hellfire Ray, where each entry runs at a
 * given tick on the client or, through test.server, on the server player. write first sizes the
 * window, sets quality and builds the arena, then chains takes, and each take starts at the end
 * tick the previous one returned. take resets the arena, sets the tick rate, switches the camera
 * and casts the ray by command, and a Beats callback schedules stills relative to the release
 * tick. The quality tier and world time are state shared across takes, so the comparison sections
 * change them at one take's end and restore them later.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.form.FormManager;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.entity.PirateFighter;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Capture script for the Hellfire Ray: a standing Deckhand dummy in a
 * walled arena, filmed from several rigs, quality tiers and times of day.
 *
 * The dummy never strikes back and never dies, so the same target takes
 * every take.
 */
public final class HellfireCaptureScript implements AutoTest.Script {

    /** Player's first position, and the dummy's standing spot down range. */
    private static final double START_Z = -2.5;
    private static final double DUMMY_Z = -10.5;
    /** Hold length, in ticks, of a full take. */
    private static final int FULL = 78;
    private static final String P = "vfx_hr_";

    /**
     * Runs the command as the player at permission level 4 with output suppressed, so gamerule,
     * time and tick commands succeed without feedback messages.
     */
    private static void command(ServerPlayer player, String run) {
        player.getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), run);
    }

    /**
     * Lays a 15 by 19 floor one block below the origin height, from x -7 to 7 and z -16 to 2.
     * Cells on any bound get polished andesite and the rest get stone bricks. x and z are absolute
     * coordinates; only the height follows the origin.
     */
    private static void arena(AutoTest test, ServerPlayer host) {
        ServerLevel level = host.serverLevel();
        int y = test.origin().getY();
        for (int x = -7; x <= 7; x++) {
            for (int z = -16; z <= 2; z++) {
                boolean border = x == -7 || x == 7 || z == -16 || z == 2;
                level.setBlockAndUpdate(new BlockPos(x, y - 1, z),
                        border ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                               : Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        // Clears weather, freezes the daylight cycle so the time set by write holds across takes,
        // and turns mob griefing off.
        command(host, "weather clear");
        command(host, "gamerule doDaylightCycle false");
        command(host, "gamerule mobGriefing false");
    }

    /** Clears the arena's mobs, respawns the dummy and puts the player back at the start. */
    private static void reset(AutoTest test, ServerPlayer host) {
        ServerLevel level = host.serverLevel();
        double y = test.origin().getY();
        // The sweep box, x -30..30 and z -40..20, reaches well past the arena, so dummies from
        // earlier takes are caught too.
        AABB area = new AABB(-30, y - 10, -40, 30, y + 30, 20);
        level.getEntitiesOfClass(PirateFighter.class, area).forEach(PirateFighter::discard);
        level.getEntitiesOfClass(Husk.class, area).forEach(Husk::discard);

        // The target: a stationary Deckhand with a cutlass.
        PirateFighter dummy = Pirates.DECKHAND.get().create(level);
        // If create returns null, no target is spawned and the take still runs.
        if (dummy != null) {
            // Stands eight blocks down range of the player's start (-10.5 against -2.5) at yaw 0,
            // facing +z toward the player, who is teleported facing yaw 180.
            dummy.moveTo(0.5, y, DUMMY_Z, 0f, 0f);
            dummy.setYHeadRot(0f);
            dummy.setYBodyRot(0f);
            // With no AI the dummy neither moves nor strikes back.
            dummy.setNoAi(true);
            dummy.setPersistenceRequired();
            dummy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Pirates.CUTLASS.get()));
            // Effectively unkillable and immovable, so every take of the
            // sweep hits the same standing target.
            dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(4000.0);
            // Full knockback resistance keeps hits from pushing it off its spot.
            dummy.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
            // Max health is raised first because setHealth clamps to max health, so 4000 would
            // otherwise be cut down to the default.
            dummy.setHealth(4000.0f);
            level.addFreshEntity(dummy);
        }

        host.teleportTo(level, 0.5, y, START_Z, 180f, 8f);
        // Zeroing velocity keeps motion from the previous take from carrying over after the
        // teleport.
        host.setDeltaMovement(Vec3.ZERO);
    }

    private static void quality(CoreClientConfig.CinematicQuality tier) {
        CoreClientConfig.CINEMATIC_QUALITY.set(tier);
    }

    /** One hellfire take; `cuts` supply the tick-relative stills. */
    private static int take(AutoTest test, int start, int rate, int duration,
                            Consumer<Minecraft> camera, Beats cuts) {
        // At the take's first tick, resets the arena and sets the server tick rate for this take.
        test.add(start, mc -> test.server(mc, player -> {
            reset(test, player);
            command(player, "tick rate " + rate);
        }));
        // The camera switches three ticks after the reset, once the player has been moved.
        test.add(start + 3, camera);
        // The ray is cast eight ticks after start and held for duration ticks.
        int release = start + 8;
        test.add(release, mc -> test.server(mc, player ->
                command(player, "devilfruit cast dravozo:uo_uo_seiryu/hellfire_ray " + duration)));
        // Stills are scheduled as offsets from the release tick.
        cuts.add(release);
        // Leaves 50 ticks after the hold ends. With FULL, a take starting at 70 releases at 78 and
        // returns 206 as the next start.
        return release + duration + 50;
    }

    /**
     * Receives the release tick so a take can place its stills relative to the cast.
     */
    @FunctionalInterface
    private interface Beats { void add(int release); }

    /** Third-person camera on the capture rig, following the player. */
    private static Consumer<Minecraft> rig(double distance, float yaw, float pitch, double height) {
        // The follow call is skipped when there is no client player, but the camera type still
        // switches.
        return mc -> {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            if (mc.player != null) CaptureRig.follow(mc.player, distance, yaw, pitch, height);
        };
    }

    private static Consumer<Minecraft> firstPerson() {
        return mc -> {
            // The rig is turned off first so it no longer drives the camera in first person.
            CaptureRig.off();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        };
    }

    @Override
    public int write(AutoTest test, int start) {
        int t = start;
        test.add(t, mc -> {
            // Fixed 1080p window, no GUI, ULTRA quality and flashing reduction off, so every still
            // is taken with the same settings.
            VfxCapture.exactWindow(1920, 1080);
            mc.options.hideGui = true;
            quality(CoreClientConfig.CinematicQuality.ULTRA);
            CoreClientConfig.REDUCE_FLASHING.set(false);
            test.refresh(mc, UoUoSeiryu.ID);
        });
        // Four ticks later, on the server: build the arena, set night (15000) and request the
        // hybrid form.
        test.add(t + 4, mc -> test.server(mc, host -> {
            arena(test, host);
            command(host, "time set 15000");
            FormManager.request(host, "hybrid", FormManager.Reason.COMMAND);
        }));
        // Gives setup 70 ticks before the first take.
        t += 70;

        // Three reusable third-person framings, given as distance, yaw, pitch and height.
        Consumer<Minecraft> wide = rig(16, 148f, 15f, 1.0);
        Consumer<Minecraft> close = rig(8.5, 206f, 9f, 0.6);
        Consumer<Minecraft> low = rig(10, 96f, -5f, -0.4);

        // 1. Wide: release, sustain, explosion and aftermath.
        t = take(test, t, 5, FULL, wide, c -> {
            test.add(c + 10, mc -> test.shot(mc, P + "02_release_flash"));
            test.add(c + 26, mc -> test.shot(mc, P + "03_sustain_wide"));
            // At release+84 the hold of 78 has ended, so the explosion and aftermath fall after
            // the beam.
            test.add(c + 84, mc -> test.shot(mc, P + "09_explosion_wide"));
            test.add(c + 104, mc -> test.shot(mc, P + "10_aftermath"));
        });

        // 2. Close: anticipation through collapse and explosion on the dummy.
        t = take(test, t, 5, FULL, close, c -> {
            test.add(c + 5,  mc -> test.shot(mc, P + "01_anticipation"));
            test.add(c + 20, mc -> test.shot(mc, P + "04_sustain_close"));
            test.add(c + 35, mc -> test.shot(mc, P + "06_hit_on_target"));
            test.add(c + 81, mc -> test.shot(mc, P + "07_collapse"));
            test.add(c + 85, mc -> test.shot(mc, P + "08_explosion"));
        });

        // 3. Sustain from a low angle.
        t = take(test, t, 5, FULL, low, c -> test.add(c + 30, mc -> test.shot(mc, P + "05_sustain_low_angle")));

        // 4. First person.
        t = take(test, t, 5, FULL, firstPerson(), c -> {
            test.add(c + 10, mc -> test.shot(mc, P + "11_first_person_release"));
            test.add(c + 26, mc -> test.shot(mc, P + "12_first_person_sustain"));
        });

        // 5. One continuous clip.
        t = take(test, t, 3, 40, rig(13, 160f, 13f, 0.8),
                c -> test.add(c - 1, mc -> VfxCapture.clip(P + "clip", 138, 40.0 / 60)));

        // 6. Quality and time-of-day comparisons.
        t += 10;
        // The tier is set two ticks before the take starts, so it is in place before the reset and
        // cast.
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(test, t + 2, 5, FULL, close, c -> {
            test.add(c + 26, mc -> test.shot(mc, P + "cmp_low_sustain"));
            test.add(c + 85, mc -> test.shot(mc, P + "cmp_low_explosion"));
        });
        // Restores ULTRA before the matching close take.
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(test, t + 2, 5, FULL, close, c -> {
            test.add(c + 26, mc -> test.shot(mc, P + "cmp_ultra_sustain"));
            test.add(c + 85, mc -> test.shot(mc, P + "cmp_ultra_explosion"));
        });
        // Switches to day (6000) for the day comparison; the next scheduled step returns to night.
        test.add(t, mc -> test.server(mc, host -> command(host, "time set 6000")));
        t = take(test, t + 2, 5, FULL, wide, c -> {
            test.add(c + 26, mc -> test.shot(mc, P + "13_day_sustain"));
            test.add(c + 85, mc -> test.shot(mc, P + "14_day_explosion"));
        });
        test.add(t, mc -> test.server(mc, host -> command(host, "time set 15000")));

        // 7. Frame-rate runs at a fixed tick rate, ULTRA then LOW.
        t = take(test, t + 2, 20, FULL, wide, c -> {
            // Measures frame rate from release+10 to release+FULL at a tick rate of 20.
            test.add(c + 10, mc -> VfxCapture.fps("ULTRA"));
            test.add(c + FULL, mc -> VfxCapture.fpsEnd());
        });
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(test, t + 2, 20, FULL, wide, c -> {
            test.add(c + 10, mc -> VfxCapture.fps("LOW"));
            test.add(c + FULL, mc -> VfxCapture.fpsEnd());
        });

        // Restores ULTRA, turns the rig off, shows the GUI and returns to third person after the
        // final take.
        test.add(t, mc -> {
            quality(CoreClientConfig.CinematicQuality.ULTRA);
            CaptureRig.off();
            mc.options.hideGui = false;
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        // Returns five ticks past the cleanup as the next free tick.
        return t + 5;
    }
}
