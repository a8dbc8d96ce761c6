package com.dravozo.fruits.kilo_kilo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Watches the floors give way under the player's feet, and leaves screenshots.
 *
 * <p><b>The ground</b>: the player stands on a 3x3 patch of dirt {@link #HANG}
 * blocks above the origin and grows heavy; the script logs when the dirt is gone
 * and how far the player has dropped.
 *
 * <p><b>The raft</b>: the player steps onto a 5x5 plank floor, assembled into a
 * Sable structure when physics is active, and grows heavy; the script logs when
 * the player is no longer standing on the structure.
 */
public final class KiloFloorCheck implements AutoTest.Script {

    /** Height of the dirt floor above the origin. */
    private static final int HANG = 6;

    private PhysicsStructure raft;

    private boolean dirtGone;
    private boolean raftGone;

    private static void log(String message, Object... args) {
        DravoZo.LOGGER.info("[dravozo autotest] kilo floor " + message, args);
    }

    /**
     * Runs the command as the player at permission level 4 with chat feedback suppressed, so the
     * script can use operator commands such as the Sable assembly.
     */
    private static void command(ServerPlayer p, String command) {
        p.server.getCommands().performPrefixedCommand(
                p.createCommandSourceStack().withSuppressedOutput().withPermission(4), command);
    }

    @Override
    public int write(AutoTest s, int start) {
        int t = start;

        /* A block of dirt under the player's feet. */
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.refresh(mc, KiloKilo.ID);
            s.server(mc, p -> {
                BlockPos o = s.origin();
                ServerLevel level = p.serverLevel();
                // The 3x3 dirt patch spans x -21..-19 and z -1..1 in absolute coordinates. Only
                // its height follows the origin.
                for (int x = -21; x <= -19; x++)
                    for (int z = -1; z <= 1; z++)
                        level.setBlockAndUpdate(new BlockPos(x, o.getY() + HANG, z),
                                Blocks.DIRT.defaultBlockState());
                // A plain plank floor for the raft, assembled into a structure when Sable is present.
                for (int x = -2; x <= 2; x++)
                    for (int z = 9; z <= 13; z++)
                        level.setBlockAndUpdate(new BlockPos(x, o.getY(), z),
                                Blocks.OAK_PLANKS.defaultBlockState());
                // The area is the plank floor's corners, one block thick. Without Sable the planks
                // stay plain blocks, structureUnder finds nothing, and the raft polls below never
                // log.
                if (PhysicsWorld.active()) command(p, String.format(
                        "sable assemble area %d %d %d %d %d %d",
                        -2, o.getY(), 9, 2, o.getY(), 13));
            });
        });
        /* Up onto the dirt, facing it. */
        s.add(t + 20, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            // x -19.5, z 0.5 is the centre of block (-20, 0), the middle of the dirt patch. HANG +
            // 1 stands him on its top.
            p.teleportTo(p.serverLevel(), -19.5, o.getY() + HANG + 1, 0.5, 90f, 30f);
            // Clears fall distance so the next landing does not count whatever fall came before
            // the teleport.
            p.fallDistance = 0;
        }));
        /* Grow heavy on the dirt. */
        s.add(t + 40, mc -> {
            s.server(mc, p -> log("on the dirt floor: weight {} kg, on ground {}",
                    KiloKilo.weight(p).kg(), p.onGround()));
            s.tap(KiloAbilities.PRESS);
        });

        /* --- The dirt breaks under him. --- */
        for (int i = t + 42; i <= t + 110; i += 2) s.add(i, mc -> s.server(mc, p -> {
            // Only the centre block, the one under his feet, is watched.
            boolean gone = p.serverLevel().getBlockState(
                    new BlockPos(-20, s.origin().getY() + HANG, 0)).isAir();
            // Latched, so the give-way is logged once however many polls see air.
            if (gone && !dirtGone) {
                dirtGone = true;
                log("the dirt floor gave way at {} kg", KiloKilo.weight(p).kg());
            }
        }));
        /* Screenshots while it cracks and after it gives way. */
        s.add(t + 72, mc -> s.shot(mc, "vfx_kilo_floor_1_creak"));
        s.add(t + 100, mc -> s.shot(mc, "vfx_kilo_floor_2_through"));
        s.add(t + 112, mc -> {
            // Positive when he is below the dirt's top. With HANG 6, standing at origin + 3 logs
            // 4.
            s.server(mc, p -> log("dirt floor gone {}, user {} blocks under its top",
                    dirtGone, (s.origin().getY() + HANG + 1) - p.getY()));
            s.tap(KiloAbilities.PRESS);
        });

        /* --- The raft. Teleport onto the planks and stand still. --- */
        s.add(t + 180, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            // x 0.5, z 11.5 is the centre of the 5x5 planks. Their top is at origin + 1, so 1.6
            // drops him 0.6 onto them.
            p.teleportTo(p.serverLevel(), 0.5, o.getY() + 1.6, 11.5, 180f, 30f);
            p.fallDistance = 0;
        }));
        s.add(t + 210, mc -> {
            s.server(mc, p -> {
                // Kept in a field so the polls below can still report its mass and validity once
                // he has left it.
                raft = PhysicsWorld.structureUnder(p);
                log("on the raft: {} (sable {}), mass {}, weight {} kg",
                        raft != null, PhysicsWorld.active(),
                        raft != null ? raft.mass() : 0.0,
                        KiloKilo.weight(p).kg());
            });
            s.tap(KiloAbilities.PRESS);
        });
        for (int i = t + 212; i <= t + 290; i += 2) s.add(i, mc -> s.server(mc, p -> {
            // Needs a raft seen at t+210. If he was not on a structure then, nothing is ever
            // logged here.
            if (!raftGone && raft != null && PhysicsWorld.structureUnder(p) == null) {
                raftGone = true;
                log("off the raft at {} kg: in water {}, raft mass now {} (valid {})",
                        KiloKilo.weight(p).kg(), p.isInWater(), raft.mass(), raft.isValid());
            }
        }));
        s.add(t + 242, mc -> s.shot(mc, "vfx_kilo_floor_3_raft_creak"));
        s.add(t + 275, mc -> s.shot(mc, "vfx_kilo_floor_4_raft_through"));
        s.add(t + 292, mc -> {
            s.server(mc, p -> log("raft: user went through {}, in water {}, y {}",
                    raftGone, p.isInWater(), (p.getY() - s.origin().getY())));
            s.tap(KiloAbilities.PRESS);
        });

        // The next script starts at t+300, after the last press at t+292.
        return t + 300;
    }
}
