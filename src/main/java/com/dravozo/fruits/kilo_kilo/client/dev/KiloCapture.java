/*
 * Schedules a scripted showcase run on an AutoTest timeline, with each step registered through
 * s.add at a tick offset from start. write returns a tick past the last step so a following script
 * can start there. Client steps switch the camera, tap abilities, hold movement keys and take
 * screenshots. s.server steps act on the server player to grant the fruit, build blocks, teleport
 * and run commands. Steps rely on their order: the hut is built before the player is dropped onto
 * it, and the raft is assembled before the player is placed on it. Measurements are written to the
 * log rather than checked.
 */
package com.dravozo.fruits.kilo_kilo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.registry.DFAttachments;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;

/**
 * The Kilo-Kilo showcase capture: awakening, the light ramp, jump and glide,
 * the HUD, the heavy walk, footsteps, first person, Press through a
 * three-floor hut, and a sable raft at 10 t. Shots are prefixed "vfx_kilo_"
 * when wide, else "kilo_".
 */
public final class KiloCapture implements AutoTest.Script {

    /**
     * This flag changes only the screenshot prefix; the schedule is the same either way.
     */
    private final boolean wide;

    public KiloCapture(boolean wide) {
        this.wide = wide;
    }

    private static void log(String text, Object... args) {
        DravoZo.LOGGER.info("[dravozo autotest] kilo " + text, args);
    }

    /** Runs a command as the player at permission level 4, with output suppressed. */
    private static void command(ServerPlayer p, String command) {
        // The command runs at permission level 4 whatever the player's own level is, and
        // suppressed output keeps its feedback out of chat.
        p.server.getCommands().performPrefixedCommand(
                p.createCommandSourceStack().withSuppressedOutput().withPermission(4), command);
    }

    @Override
    public int write(AutoTest s, int start) {
        int t = start;
        String prefix = wide ? "vfx_kilo_" : "kilo_";

        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_FRONT);
            s.refresh(mc, KiloKilo.ID);
        });
        s.add(t + 6, mc -> s.server(mc, p -> FruitRules.grantPower(p, KiloKilo.fruit(), true)));
        s.add(t + 14, mc -> s.shot(mc, prefix + "00_awaken"));
        // Tap One Kilo: the weight ramps down.
        s.add(t + 40, mc -> s.tap(KiloAbilities.ONE_KILO));
        s.add(t + 52, mc -> s.shot(mc, prefix + "01_light_ramping"));
        s.add(t + 80, mc -> s.shot(mc, prefix + "02_light_front"));
        s.add(t + 84, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 88, mc -> {
            s.shot(mc, prefix + "03_hud_light");
            log("weight {} kg, gravity {}, jump {}", KiloKilo.weight(mc.player).kg(),
                    mc.player.getAttributeValue(Attributes.GRAVITY),
                    mc.player.getAttributeValue(Attributes.JUMP_STRENGTH));
        });
        // Jump while light, remembering the starting height.
        int[] jumpFrom = {0};
        // A one-element array lets these lambdas share the starting height between the tick-92
        // step and the tick-215 log, because lambdas can only capture effectively final locals.
        s.add(t + 92, mc -> {
            jumpFrom[0] = (int) Math.floor(mc.player.getY());
            mc.player.jumpFromGround();
        });
        s.add(t + 98, mc -> s.shot(mc, prefix + "04_light_jump"));
        s.add(t + 150, mc -> s.shot(mc, prefix + "05_light_high"));
        s.add(t + 215, mc -> log("jump rose {} blocks so far (apex after ~120 ticks)",
                mc.player.getY() - jumpFrom[0]));
        s.add(t + 220, mc -> mc.options.keyJump.setDown(true)); // hold jump to glide
        s.add(t + 250, mc -> s.shot(mc, prefix + "06_glide"));
        s.add(t + 262, mc -> {
            mc.options.keyJump.setDown(false);
            log("glide fall speed {} blocks/tick", mc.player.getDeltaMovement().y);
        });
        s.add(t + 270, mc -> {
            s.refresh(mc, KiloKilo.ID);
            s.tap(KiloAbilities.PRESS);
        });
        s.add(t + 280, mc -> s.shot(mc, prefix + "07_heavy_ramping"));
        s.add(t + 312, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 316, mc -> s.shot(mc, prefix + "08_heavy_front"));
        s.add(t + 320, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            // A fixed yaw with forward held makes the player walk in a known direction until the
            // key is released at t + 352.
            mc.player.setYRot(90f);
            mc.options.keyUp.setDown(true);
        });
        s.add(t + 330, mc -> s.shot(mc, prefix + "09_hud_heavy_walking"));
        s.add(t + 346, mc -> s.shot(mc, prefix + "10_footsteps"));
        s.add(t + 352, mc -> {
            mc.options.keyUp.setDown(false);
            s.camera(mc, CameraType.FIRST_PERSON);
        });
        s.add(t + 362, mc -> s.shot(mc, prefix + "11_first_person_heavy"));
        // Tap Press again and build the three-floor hut on the server.
        s.add(t + 370, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.tap(KiloAbilities.PRESS);
            // The hut is placed relative to s.origin(), the same point used later for the drop and
            // for the floor count.
            s.server(mc, p -> hut(p.serverLevel(), s.origin()));
        });
        // Clear cooldowns and drop the player from 30 blocks above the hut, flight off.
        s.add(t + 420, mc -> s.server(mc, p -> {
            DFAttachments.data(p).clearCooldowns();
            BlockPos o = s.origin();
            // The hut spans x offsets -16 to -12, so -13.5 is the centre of its middle column
            // (-14). A pitch of 70 looks steeply down.
            p.teleportTo(p.serverLevel(), o.getX() - 13.5, o.getY() + 30, o.getZ() + 0.5, -90f, 70f);
            // Flight is turned off and synced with onUpdateAbilities so the player falls from the
            // teleport height.
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }));
        // Press is tapped 12 ticks after the teleport, while the player is in the air.
        s.add(t + 432, mc -> s.tap(KiloAbilities.PRESS));
        s.add(t + 435, mc -> s.shot(mc, prefix + "12_press_plunge"));
        s.add(t + 440, mc -> s.shot(mc, prefix + "13_press_falling"));
        s.add(t + 444, mc -> s.shot(mc, prefix + "14_press_through"));
        s.add(t + 448, mc -> s.shot(mc, prefix + "15_press_impact"));
        s.add(t + 456, mc -> s.shot(mc, prefix + "16_press_after"));
        // Count the hut floors Press broke through.
        s.add(t + 470, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            int open = 0;
            // hut places floors at y offsets 3, 6 and 9 on layer o.getY() + y - 1. The check
            // samples the centre column (x - 14, z 0), so each air block there counts as one
            // broken floor.
            for (int y = 3; y <= 9; y += 3) {
                if (p.serverLevel().getBlockState(new BlockPos(o.getX() - 14, o.getY() + y - 1, o.getZ())).isAir()) {
                    open++;
                }
            }
            log("press: {} of 3 floors broken, now {} blocks above the hut floor", open, p.getY() - o.getY());
        }));
        s.add(t + 478, mc -> s.tap(KiloAbilities.PRESS));
        // Raft: a 5x5 plank floor assembled into a sable structure (skipped without sable).
        s.add(t + 480, mc -> s.server(mc, p -> {
            if (!PhysicsWorld.active()) {
                log("sable not installed: raft skipped");
                return;
            }
            BlockPos o = s.origin();
            ServerLevel level = p.serverLevel();
            // The planks use absolute x -2 to 2 and z 9 to 13, with only y taken from the origin.
            // The assemble command below uses the same bounds.
            for (int x = -2; x <= 2; x++) {
                for (int z = 9; z <= 13; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, o.getY(), z), Blocks.OAK_PLANKS.defaultBlockState());
                }
            }
            command(p, String.format("sable assemble area %d %d %d %d %d %d",
                    -2, o.getY(), 9, 2, o.getY(), 13));
        }));
        // Stand on the raft.
        s.add(t + 520, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            // The player is placed at x 1.6, z 12.6, inside the plank area and 1.5 blocks above
            // the plank layer.
            p.teleportTo(p.serverLevel(), 1.6, o.getY() + 1.5, 12.6, 200f, 35f);
            command(p, "devilfruit sable info");
        }));
        s.add(t + 540, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_FRONT);
            s.server(mc, p -> {
                // structureUnder can return null here, so the log reports false and a mass of 0.0
                // when no raft is found.
                PhysicsStructure raft = PhysicsWorld.structureUnder(p);
                log("raft under the user: {} mass {} at y {}", raft != null,
                        raft != null ? raft.mass() : 0.0, p.getY());
            });
        });
        s.add(t + 546, mc -> s.shot(mc, prefix + "17_raft_normal"));
        // The 10 t shot follows 50 ticks after this tap, and the sinking check follows 90 ticks
        // after it.
        s.add(t + 550, mc -> s.tap(KiloAbilities.PRESS));
        s.add(t + 600, mc -> s.shot(mc, prefix + "18_raft_10t"));
        s.add(t + 640, mc -> {
            s.shot(mc, prefix + "19_raft_sinking");
            s.server(mc, p -> {
                PhysicsStructure raft = PhysicsWorld.structureUnder(p);
                log("raft after 4 s of 10 t: under {} y {} in water {}", raft != null, p.getY(), p.isInWater());
                // These test commands all run in the same tick, after the raft state has been
                // logged.
                command(p, "devilfruit sable test jump 1");
                command(p, "devilfruit sable test jump 10000");
                command(p, "devilfruit sable test load 10000 2");
                command(p, "devilfruit sable test slam 10000 3");
            });
        });
        s.add(t + 690, mc -> {
            s.shot(mc, prefix + "20_raft_commands");
            s.tap(KiloAbilities.PRESS);
        });
        // This leaves ten ticks of slack past the last step at t + 690.
        return t + 700;
    }

    /** A 5x5 hut west of the origin: stone brick corner pillars, plank floors every third layer, air between. */
    private static void hut(ServerLevel level, BlockPos o) {
        // y runs from 1 to 9, but blocks go on layer o.getY() + y - 1, so the hut fills layers 0
        // to 8 above the origin, with floors where y is 3, 6 and 9.
        for (int y = 1; y <= 9; y++) {
            for (int x = -16; x <= -12; x++) {
                for (int z = -2; z <= 2; z++) {
                    // Only the four corner columns are pillars. Every other cell becomes plank on
                    // a floor layer and air otherwise, so any blocks already in the hut's volume
                    // are replaced.
                    boolean pillar = (x == -16 || x == -12) && (z == -2 || z == 2);
                    boolean floor = y % 3 == 0;
                    level.setBlockAndUpdate(new BlockPos(o.getX() + x, o.getY() + y - 1, o.getZ() + z),
                            pillar ? Blocks.STONE_BRICKS.defaultBlockState()
                                    : floor ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }
}
