/*
 * Scripts screenshot runs for the Doru Doru fruit, and the mode given to the constructor picks one
 * of seven scripts, with the wax gallery as the fallback. Each script queues client and server
 * actions with s.add at tick offsets from the tick it is given. Those actions build or clear a
 * scene on the server, place the camera, take named shots and log state read back from the server.
 * Each script returns the tick after its last action, so takes can chain. Static helpers build
 * shapes in quarter-block cells and pour them as wax under the player's owner index, and several
 * scripts change the server tick rate and set it back to 20 before moving on.
 */
package com.dravozo.fruits.doru_doru.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.ClientFruitState;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.input.DFKeys;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.form.FruitForm;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.ability.CandleServiceAbility;
import com.dravozo.fruits.doru_doru.ability.WaxToolsAbility;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.ShapeKind;
import com.dravozo.fruits.doru_doru.atelier.UndoHistory;
import com.dravozo.fruits.doru_doru.atelier.VoxelSet;
import com.dravozo.fruits.doru_doru.client.atelier.SculptClient;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;
import com.dravozo.registry.DFAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Capture stages for Doru Doru: wax primitives, the atelier, sculpting depth, wax tools, the candle
 * service, the champion form and input checks. Each stage logs what the server did back.
 */
public final class DoruCapture extends CaptureStage {
    /**
     * Chooses the script in takes; any value not matched there, not only "wax", runs the wax
     * gallery.
     */
    private final String mode;

    /**
     * The prefix is built from the mode, so mode "tools" passes "doru_tools_".
     */
    public DoruCapture(String mode) {
        super("doru_" + mode + "_");
        this.mode = mode;
    }

    /**
     * Every line gets the "[dravozo autotest] doru " prefix, and each {} placeholder in the
     * message takes the next arg in order.
     */
    static void log(String message, Object... args) {
        DravoZo.LOGGER.info("[dravozo autotest] doru " + message, args);
    }

    /**
     * Reports DoruDoru.ID as the fruit these stages use.
     */
    @Override protected ResourceLocation fruit() {
        return DoruDoru.ID;
    }
    @Override
    protected void setup(ServerPlayer player) {
        // Fixes the day time at 6000 ticks, which is noon in vanilla time, so each run starts at
        // the same time of day.
        command(player, "time set 6000");
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // Each branch returns the tick after its own last scheduled action, and the caller uses
        // that value to place whatever follows.
        return switch (mode) {
            case "atelier" -> atelier(s, t);
            case "depth" -> depth(s, t);
            case "tools" -> tools(s, t);
            case "service" -> service(s, t);
            case "champion" -> champion(s, t);
            case "checks" -> checks(s, t);
            default -> wax(s, t);
        };
    }

    private int wax(AutoTest s, int t) {
        // Set the stage on the server
        s.add(t, mc -> s.server(mc, p -> {
            ServerLevel level = p.serverLevel();
            int y = s.origin().getY();
            // The player's UUID is turned into an owner index once, and every pour below stamps
            // that index, so the final count covers all of this stage's wax.
            int owner = WaxOwners.get(level.getServer()).index(p.getUUID());
            // An upper half ball of radius 2.75 blocks, centred on block x -4, z -9, resting on
            // the origin's floor.
            pour(level, sphere(-4, y, -9, 2.75, true), 0, owner);                            // dome
            VoxelSet wall = new VoxelSet();
            // The upper bounds are exclusive, so this fills blocks x 1..3, y and y+1, z -13: 3 by
            // 2 by 1 blocks, or 12 by 8 by 4 = 384 cells.
            box(wall, 1, y, -13, 4, y + 2, -12);
            pour(level, wall, 0, owner);                                                     // wall
            // A ring of cells whose centres lie 2.5 to 3.5 blocks from the axis, four cells deep
            // in z, which lands in block z -16.
            pour(level, arch(0, y, -15.5, 3.0, 0.5, 0.5), 0, owner);                         // arch
            VoxelSet ramp = new VoxelSet();
            // Coordinates here are already in cells: x cells 12..27 are blocks 3..6, and z cells
            // -36..-29 are blocks -9 and -8.
            for (int ox = 0; ox < 16; ox++) {
                for (int oz = 0; oz < 8; oz++) {
                    // The height rises one cell every two cells of x, so ox 15 gives h 7 and a
                    // column of 8 cells, two blocks tall.
                    int h = ox / 2;
                    // y is a block coordinate, so 4 * y is the floor of the origin block in cell
                    // units.
                    for (int oy = 0; oy <= h; oy++) ramp.add(12 + ox, 4 * y + oy, -36 + oz);
                }
            }
            pour(level, ramp, 0, owner);                                                     // ramp
            // The dye ladder: one slab per color
            for (int color = 0; color < 16; color++) {
                VoxelSet cube = new VoxelSet();
                for (int ox = 0; ox < 4; ox++) {
                    for (int oz = 0; oz < 4; oz++) {
                        // Colour c takes block x c - 8, so colour 0 sits at -8 and colour 15 at 7.
                        // Each slab is 2 cells (half a block) tall in block z -4.
                        for (int oy = 0; oy < 2; oy++) cube.add(4 * (color - 8) + ox, 4 * y + oy, -16 + oz);
                    }
                }
                pour(level, cube, color, owner);
            }
            // A wax block between a lava cauldron and a campfire, left to melt
            VoxelSet hot = new VoxelSet();
            // One full block at (5, y, -6). This is the position the last step reads back.
            box(hot, 5, y, -6, 6, y + 1, -5);
            pour(level, hot, 0, owner);
            // The lava cauldron is the block east of the wax, and the campfire sits diagonally at
            // (4, y, -5).
            level.setBlockAndUpdate(new BlockPos(6, y, -6), Blocks.LAVA_CAULDRON.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(4, y, -5), Blocks.CAMPFIRE.defaultBlockState());
            p.teleportTo(level, 0.5, y, 2.5, 180f, 20f);
            // Counts every wax block poured above under the player's UUID.
            log("wax blocks owned: {}", WaxOwners.get(level.getServer()).count(p.getUUID()));
        }));

        // Wide: the whole gallery.
        view(s, t + 10, 0.5, 5.0, 4.5, 180f, 32f);
        shot(s, t + 30, "wide");

        // Close-ups
        view(s, t + 32, -4, 2.2, -3.0, 180f, 18f);
        shot(s, t + 50, "dome");
        view(s, t + 52, 0.5, 2.0, -8.0, 180f, 8f);
        shot(s, t + 70, "arch");
        view(s, t + 72, 5.5, 2.4, -2.0, 180f, 30f);
        shot(s, t + 90, "melting");

        view(s, t + 92, 0.5, 3.0, -0.5, 180f, 48f);
        shot(s, t + 110, "dyes");
        view(s, t + 112, 6.0, 2.0, -9.0, 90f, 20f);
        shot(s, t + 130, "ramp");

        // The fruit in hand, first and third person
        s.add(t + 132, mc -> s.server(mc,
            p -> p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DoruItems.FRUIT.get()))));
        view(s, t + 134, 0.5, 0.0, 1.5, 180f, 10f);
        // With hideGui off the first person hand and the held fruit are drawn; the later step at t
        // + 172 turns the GUI off again.
        s.add(t + 136, mc -> mc.options.hideGui = false);
        shot(s, t + 150, "fruit_first_person");
        // Switches to a rigged third person camera for the same held item.
        s.add(t + 152, rig(2.6, 200f, 10f, 0.2));
        shot(s, t + 170, "fruit_third_person");

        // Back to the heated block
        s.add(t + 172, mc -> mc.options.hideGui = true);
        view(s, t + 174, 5.5, 2.4, -2.0, 180f, 30f);
        shot(s, t + 190, "melted");

        // The melting block's state, read back from the block entity.
        s.add(t + 192, mc -> s.server(mc, p -> {
            // The same block as the one placed between the cauldron and the campfire.
            BlockPos at = new BlockPos(5, s.origin().getY(), -6);
            // A 64-bit mask counted with Long.bitCount gives the remaining cells. Anything that is
            // not a WaxBlockEntity at that spot, including no block entity at all, logs "gone".
            log("melting block: {}", p.serverLevel().getBlockEntity(at) instanceof WaxBlockEntity be
                ? "mask " + Long.bitCount(be.mask()) + " cells, state " + be.melt() + ", heat " + be.heat()
                : "gone");
        }));
        // Leaves 8 ticks after the last read before the next script may start.
        return t + 200;
    }

    /** Flies the player to a fixed viewpoint, then switches to first person. */
    private void view(AutoTest s, int tick, double x, double dy, double z, float yaw, float pitch) {
        // Flight is switched on so the player hovers at the raised viewpoint instead of falling.
        // onUpdateAbilities sends the change to the client.
        s.add(tick, mc -> s.server(mc, p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), x, s.origin().getY() + dy, z, yaw, pitch);
        }));
        // First person is set one tick after the teleport has been queued.
        s.add(tick + 1, firstPerson());
    }

    // ---- The atelier: design, ghost, pour ----

    private int atelier(AutoTest s, int t) {
        // view() or an earlier stage can leave flight on; turning it off here puts the user on the
        // ground before the atelier opens.
        s.add(t, mc -> s.server(mc, p -> {
            int y = s.origin().getY();
            p.teleportTo(p.serverLevel(), 0.5, y, 0.5, 180f, 22f);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            log("atelier: user at {} {} {}", p.getX(), p.getY(), p.getZ());
        }));
        // Pairs with the tap at the end of this script.
        s.add(t + 4, mc -> s.tap(DoruAbilities.ATELIER));
        s.add(t + 8, firstPerson());
        // Designs begin 12 ticks after the setup tick.
        t += 12;

        // Each design takes 64 ticks, so these five run for 320 ticks. The point lambdas receive
        // the origin's y and return world positions.
        t = design(s, t, "arch", ShapeKind.ARCH, new float[] {4, 1, 1},
            y2 -> List.of(new Vec3(-3.5, y2, -6.5), new Vec3(3.5, y2, -6.5)), 0, 0);
        // The only design here with a nonzero shell, 0.75, and a dye, 3.
        t = design(s, t, "dome", ShapeKind.DOME, new float[] {3.5F},
            y2 -> List.of(new Vec3(-3.5, y2, -12.5)), 0.75F, 3);
        t = design(s, t, "column", ShapeKind.COLUMN, new float[] {1.25F},
            y2 -> List.of(new Vec3(4.5, y2, -12.5), new Vec3(4.5, y2 + 7, -12.5)), 0, 0);
        t = design(s, t, "spiral", ShapeKind.SPIRAL, new float[] {3.5F, 2, 5},
            y2 -> List.of(new Vec3(4.5, y2, -12.5), new Vec3(4.5, y2 + 7, -12.5)), 0, 0);
        // Expected to report unsupported cells in its ghost
        t = design(s, t, "unsupported", ShapeKind.SPIRAL, new float[] {3, 1.5F, 5},
            y2 -> List.of(new Vec3(-4.5, y2, -1.5), new Vec3(-4.5, y2 + 8, -1.5)), 0, 0);

        // Releases the sculpt client before the final wide shot and the counts.
        s.add(t, mc -> SculptClient.debugRelease());
        // The finished atelier, pulled out wide
        s.add(t + 2, rig(14.0, 165f, 28f, 3.0));
        shot(s, t + 20, "wide");
        // Logs owned wax blocks and the number of running build jobs; jobs still running show that
        // a pour had not finished.
        s.add(t + 22, mc -> s.server(mc, p -> log("atelier: {} wax blocks owned, {} jobs running",
            WaxOwners.get(p.getServer()).count(p.getUUID()), BuildEngine.running())));
        s.add(t + 24, mc -> s.tap(DoruAbilities.ATELIER));
        // Closes the atelier with the same tap that opened it.
        return t + 30;
    }

    /** Sculpting against existing wax and blocks: strokes, casts, a radial design and an undo. */
    private int depth(AutoTest s, int t2) {
        // Builds the sculpting targets: a wax wall, a wax dome and a plain block house.
        s.add(t2, mc -> s.server(mc, p -> {
            ServerLevel level = p.serverLevel();
            int y = s.origin().getY();
            int owner = WaxOwners.get(level.getServer()).index(p.getUUID());
            // A wax wall and a wax dome
            VoxelSet foundation = new VoxelSet();
            // Blocks x -6..-2, y..y+3, z -8, a wall 5 wide, 4 high and 1 deep.
            box(foundation, -6, y, -8, -1, y + 4, -7);
            pour(level, foundation, 0, owner);
            // A radius 3 dome centred on block x -4, z -13.
            pour(level, sphere(-4, y, -13, 3, true), 0, owner);
            // A small house with a door, windows and a plank roof
            for (int x = 3; x <= 7; x++) {
                for (int z = -14; z <= -10; z++) {
                    for (int oy = 0; oy < 4; oy++) {
                        // A wall is any block on the edge of the 5 by 5 square; inner blocks under
                        // the roof are left as they were.
                        boolean wall = x == 3 || x == 7 || z == -14 || z == -10;
                        BlockPos at = new BlockPos(x, y + oy, z);
                        // The fourth layer is spruce over the whole 5 by 5, walls and interior
                        // alike.
                        if (oy == 3) {
                            level.setBlockAndUpdate(at, Blocks.SPRUCE_PLANKS.defaultBlockState());
                        } else if (wall) {
                            // x == 5 puts windows in the north and south walls, and z == -12 puts
                            // them in the west and east walls.
                            boolean window = oy == 1 && (x == 5 || z == -12);
                            boolean door = z == -10 && x == 5 && oy < 2;
                            // The door is tested before the window, so (5, y+1, -10), which
                            // matches both, becomes air.
                            level.setBlockAndUpdate(at, door ? Blocks.AIR.defaultBlockState()
                                : window ? Blocks.GLASS.defaultBlockState()
                                : oy == 0 ? Blocks.COBBLESTONE.defaultBlockState()
                                : Blocks.OAK_PLANKS.defaultBlockState());
                        }
                    }
                }
            }
            // A red wool marker on the middle of the roof.
            level.setBlockAndUpdate(new BlockPos(5, y + 4, -12), Blocks.RED_WOOL.defaultBlockState());
            p.teleportTo(level, 0.5, y, 1.5, 180f, 20f);
        }));
        // Pairs with the closing tap at t2 + 282.
        s.add(t2 + 6, mc -> s.tap(DoruAbilities.ATELIER));
        s.add(t2 + 10, rig(9.0, 200, 25, 2.0));
        shot(s, t2 + 20, "before");

        // Strokes along the wax wall and over the dome
        s.add(t2 + 22, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), -3.5, s.origin().getY(), -2.5, 180f, 15f)));
        // The strokes are timed from this tick.
        int tick = t2 + 24;
        // Nine points from x -6.5 to -0.5 are 0.75 apart. They run at y+3.6 and z -6.4, 0.6 blocks
        // south of the wall's face at z -7.
        s.add(tick, mc -> SculptClient.debugStroke(0, 0.6F, 1, line(s, -6.5, 3.6, -6.4, -0.5, 3.6, -6.4, 9), 0));
        s.add(tick + 2, rig(4.5, 205, 8, 1.2));
        shot(s, tick + 26, "drips");

        // Four points 0.6 apart go from z -8.4 to -6.6, crossing the whole one block wall.
        s.add(tick + 30, mc -> SculptClient.debugStroke(1, 0.8F, 0, line(s, -4, 1.6, -8.4, -4, 1.6, -6.6, 4), 0));
        shot(s, tick + 56, "window");
        // Five points across the dome at y+3, the height of its top for radius 3.
        s.add(tick + 60, mc -> SculptClient.debugStroke(3, 1.5F, 0, line(s, -5.5, 3, -13, -2.5, 3, -13, 5), 14));
        // Runs along the wall's middle at z -7.5, just under its top at y+4.
        s.add(tick + 72, mc -> SculptClient.debugStroke(2, 1.0F, 0, line(s, -6.0, 3.9, -7.5, -1.0, 3.9, -7.5, 8), 0));
        shot(s, tick + 90, "dye_smooth");

        // Casts: one over the house, then a ghost and two placed casts
        s.add(t2 + 116, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), 1.5, 180f, 20f)));
        s.add(t2 + 117, rig(9.0, 200, 25, 2.0));
        // The two corners span the house from a low corner to just above the opposite roof corner.
        s.add(t2 + 118, mc -> SculptClient.debugCast(0, at(s, 3.5, 0.5, -13.5), at(s, 7.5, 4.5, -9.5), 0, false, 2));
        // A ghost at the same point where the cast at t2 + 134 is placed.
        s.add(t2 + 124, mc -> SculptClient.debugCastGhost(0, at(s, 0, 0, -3.5), 0, false, 2));
        shot(s, t2 + 132, "cast_ghost");
        // With a null second corner, this places a single point cast at the ghost's position.
        s.add(t2 + 134, mc -> SculptClient.debugCast(0, at(s, 0, 0, -3.5), null, 0, false, 2));
        // The second placed cast differs in three arguments and sits beside the first at x 5.
        s.add(t2 + 160, mc -> SculptClient.debugCast(0, at(s, 5, 0, -4), null, 1, true, 1));
        s.add(t2 + 186, rig(10.0, 160, 30, 2.0));
        shot(s, t2 + 200, "casts");

        // A column designed with radial symmetry
        s.add(t2 + 204, mc -> SculptClient.debugDesign(ShapeKind.COLUMN, new float[] {0.5F},
            List.of(at(s, -3, 0, 2), at(s, -3, 3, 2)), 0, SculptRequest.Symmetry.RADIAL, 6, at(s, -3, 0, 0), 2));
        // The column stands 2 blocks from the centre (-3, y, 0) along +z, and 6 is the radial
        // count.
        shot(s, t2 + 210, "radial_ghost");
        // Pours the radial design shown in the ghost shot.
        s.add(t2 + 212, mc -> SculptClient.debugPour());
        s.add(t2 + 216, rig(8.0, 200, 35, 1.5));
        shot(s, t2 + 240, "radial");

        // One undo command, then the history counts
        s.add(t2 + 244, mc -> PacketDistributor.sendToServer(new DoruNetwork.CommandPayload(0)));
        // Shot 12 ticks after the command is sent.
        shot(s, t2 + 256, "undone");
        s.add(t2 + 258, mc -> {
            // The sculpt client is released before the counts are logged.
            SculptClient.debugRelease();
            // Logs the owned wax and the sizes of the undo and redo stacks after the one undo.
            s.server(mc, sp -> log("depth: {} wax blocks owned, undo {} redo {}",
                WaxOwners.get(sp.getServer()).count(sp.getUUID()),
                UndoHistory.undoCount(sp.getUUID()), UndoHistory.redoCount(sp.getUUID())));
        });
        s.add(t2 + 262, rig(16.0, 170, 35, 4.0));
        shot(s, t2 + 280, "wide");
        s.add(t2 + 282, mc -> s.tap(DoruAbilities.ATELIER));
        return t2 + 290;
    }

    /**
     * Only y is relative; the origin's y is added, while x and z are world coordinates.
     */
    private static Vec3 at(AutoTest s, double x, double y, double z) {
        return new Vec3(x, s.origin().getY() + y, z);
    }

    private static List<Vec3> line(AutoTest s, double x0, double y0, double z0,
                                   double x1, double y1, double z1, int n) {
        // Returns n points from the start to the end, both ends included.
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // For n 4 the fractions are 0, 1/3, 2/3 and 1. The n == 1 case returns just the start
            // and avoids dividing by zero.
            double t = n == 1 ? 0 : (double) i / (n - 1);
            out.add(at(s, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, z0 + (z1 - z0) * t));
        }
        return out;
    }

    /** Designs one shape, logs and shoots its ghost, pours it at a slow tick rate and shoots the
     *  pour in progress and once it is set. */
    private int design(AutoTest s, int t, String name, ShapeKind kind, float[] params,
                       IntFunction<List<Vec3>> points, float shell, int dye) {
        // With NONE symmetry, 4 and Vec3.ZERO fill the slots that the radial design in depth fills
        // with 6 and a centre point.
        s.add(t, mc -> SculptClient.debugDesign(kind, params, points.apply(s.origin().getY()),
            shell, SculptRequest.Symmetry.NONE, 4, Vec3.ZERO, dye));
        s.add(t + 2, rig(6.5, 205, 18, 1.2));
        // A null ghost logs "none" and skips the format.
        s.add(t + 10, mc -> {
            SculptClient.Ghost ghost = SculptClient.debugGhost();
            // Locale.ROOT keeps the decimal point a dot whatever the system locale is.
            log("{} ghost: {}", name, ghost == null ? "none" : String.format(Locale.ROOT,
                "%.1f blocks, cost %.1f, problem %s, %d unsupported",
                ghost.blocks(), ghost.cost(), ghost.problem(), ghost.unsupported()));
        });
        shot(s, t + 12, name + "_ghost");

        // Slow the tick rate to catch the pour mid-build
        s.add(t + 14, mc -> s.server(mc, p -> command(p, "tick rate 4")));
        // The pour starts 4 ticks after the rate drops to 4 ticks a second.
        s.add(t + 18, mc -> SculptClient.debugPour());
        shot(s, t + 20, name + "_pour_a");
        shot(s, t + 23, name + "_pour_b");
        s.add(t + 24, firstPerson());
        shot(s, t + 26, name + "_pour_fp");
        s.add(t + 28, rig(6.5, 205, 18, 1.2));
        shot(s, t + 30, name + "_pour_c");
        // Returns the server to 20 ticks a second; without this the next design and shot would run
        // slowed.
        s.add(t + 34, mc -> s.server(mc, p -> command(p, "tick rate 20")));
        shot(s, t + 60, name + "_set");
        // Each design uses 64 ticks: 34 of scripted steps plus 30 for the set shot and a gap.
        return t + 64;
    }

    /** Fills the stage area with air, stops crouching and dissolves any held wax tools. */
    private static void clear(AutoTest s, ServerPlayer p) {
        // The fill covers x -7..7, y..y+8, z -16..2, which is 15 by 9 by 19 = 2565 blocks, under
        // vanilla's fill size limit.
        int y = s.origin().getY();
        command(p, "fill -7 " + y + " -16 7 " + (y + 8) + " 2 minecraft:air");
        // Undoes the crouch used for the dome, so a later cast does not run crouched.
        p.setShiftKeyDown(false);
        // Removes any formed tools so each take starts empty-handed.
        WaxTools.dissolveAll(p, false);
    }

    /**
     * Turns an ability's id into the string form that castAbility is given.
     */
    private static String id(Ability ability) {
        return ability.id().toString();
    }

    // ---- Wax Tools: tools, wall, dome, lance, encasing ----

    private int tools(AutoTest s, int t) {
        // The formed tool, then the sword
        t = take(s, t, 20, p -> {
            // take runs this setup on the player, then the cast lambda, then the camera action,
            // and gives the last callback a base tick c. Its return becomes t for the next take.
            clear(s, p);
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 10f);
        }, 4, p -> castAbility(p, id(DoruAbilities.TOOLS), 0),
            mc -> { firstPerson().accept(mc); mc.options.hideGui = false; }, 74, c -> {
                shot(s, c + 4, "tool_forming");
                shot(s, c + 26, "pickaxe_fp");
                // Choice 4 is the sword; checks sends the same 4 in a ToolChoicePayload.
                s.add(c + 28, mc -> s.server(mc, p -> WaxToolsAbility.choose(p, 4)));
                shot(s, c + 52, "sword_fp");
                s.add(c + 54, rig(3.2, 210f, 12f, 0.3));
                shot(s, c + 66, "sword_tp");
                // Hides the GUI again after the hand shots.
                s.add(c + 70, mc -> mc.options.hideGui = true);
            });
        // The wall rising
        t = take(s, t, 8, p -> { clear(s, p);
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 24f); }, 4,
            p -> castAbility(p, id(DoruAbilities.WALL), 0),
            rig(9.0, 125f, 16f, 1.0), 70, c -> {
                // Shots 3 and 8 ticks in catch the wall while it is still rising.
                shot(s, c + 3, "wall_rise_a");
                shot(s, c + 8, "wall_rise_b");
                // Back to 20 ticks a second before the settled shots.
                s.add(c + 30, mc -> s.server(mc, p -> command(p, "tick rate 20")));
                shot(s, c + 50, "wall_set");
                s.add(c + 52, rig(7.0, 200f, 6f, 0.8));
                shot(s, c + 66, "wall_front");
            });
        // The same ability cast while crouching raises a dome
        t = take(s, t, 8, p -> {
            clear(s, p);
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 10f);
            // Casting WALL while the shift key is held gives the crouching variant, the dome.
            p.setShiftKeyDown(true);
        }, 6, p -> castAbility(p, id(DoruAbilities.WALL), 0),
            rig(10.0, 150f, 28f, 1.5), 60, c -> {
                shot(s, c + 4, "dome_rise");
                // Releases the crouch and restores the tick rate in one step.
                s.add(c + 20, mc -> s.server(mc, p -> { p.setShiftKeyDown(false);
                    command(p, "tick rate 20"); }));
                shot(s, c + 40, "dome_set");
                s.add(c + 42, mc -> s.server(mc,
                    p -> log("dome: {} wax blocks owned", WaxOwners.get(p.getServer()).count(p.getUUID()))));
            });
        // Lance thrust at the dummy
        t = take(s, t, 8, p -> { clear(s, p);
            dummyTo(s, p, -7.5);
            // A low 4 degree pitch keeps the dummy ahead in view.
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 4f); }, 4,
            p -> castAbility(p, id(DoruAbilities.LANCE), 2),
            rig(6.0, 115f, 10f, 0.6), 50, c -> {
                // Shots 1, 4 and 9 ticks in cover the lance forming, thrusting and hitting.
                shot(s, c + 1, "lance_form");
                shot(s, c + 4, "lance_thrust");
                shot(s, c + 9, "lance_hit");
                s.add(c + 20, mc -> s.server(mc, p -> command(p, "tick rate 20")));
                shot(s, c + 36, "lance_coated");
                // Logs coating stacks on every living entity within 12 blocks except the player.
                s.add(c + 40, mc -> s.server(mc, p -> p.serverLevel()
                    .getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(12), e -> e != p)
                    .forEach(e -> log("lance: {} coated {} stacks", e.getName().getString(),
                        WaxCoating.get(e).stacks()))));
            });
        // Charged lance throw into a brick wall
        t = take(s, t, 8, p -> { clear(s, p);
            dummyTo(s, p, 1.5);
            int y = s.origin().getY();
            // A stone brick wall at z -13 across x -3..3 and y..y+5, 7 by 6 = 42 blocks.
            command(p, "fill -3 " + y + " -13 3 " + (y + 5) + " -13 minecraft:stone_bricks");
            // A negative pitch of -4 tilts the view slightly upward for the throw.
            p.teleportTo(p.serverLevel(), 0.5, y, -2.5, 180f, -4f); }, 4,
            p -> castAbility(p, id(DoruAbilities.LANCE), 30),
            rig(7.0, 120f, 10f, 1.0), 90, c -> {
                shot(s, c + 10, "lance_charge");
                s.add(c + 12, rig(5.0, 90f, 6f, 1.0));
                shot(s, c + 22, "lance_charge_side");
                s.add(c + 24, rig(7.0, 120f, 10f, 1.0));
                shot(s, c + 34, "lance_flight");
                s.add(c + 40, mc -> s.server(mc, p -> command(p, "tick rate 20")));
                s.add(c + 60, rig(6.0, 150f, 14f, 2.0));
                shot(s, c + 76, "lance_peg");
                // Logs the owned wax count after the throw has landed.
                s.add(c + 78, mc -> s.server(mc, p -> log("throw: {} wax blocks owned",
                    WaxOwners.get(p.getServer()).count(p.getUUID()))));
            });
        // Encase: enough coating stacks to wrap the dummy, then it breaks free
        t = take(s, t, 20, p -> { clear(s, p);
            dummyTo(s, p, -7.5);
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -4f, 180f, 12f); }, 4,
            p -> p.serverLevel()
                .getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8), e -> e != p)
                .forEach(e -> WaxCoating.add(e, 10, p)), firstPerson(), 80, c -> {
                    shot(s, c + 3, "encase");
                    shot(s, c + 30, "encased");
                    shot(s, c + 62, "break_free");
                    shot(s, c + 70, "free");
                });
        // A final clear after the last take.
        s.add(t, mc -> s.server(mc, p -> clear(s, p)));
        return t + 4;
    }

    private int service(AutoTest s, int t) {
        // Sets the scene for the candle service: a raised slab, two husks and the existing mobs
        // gathered in one spot.
        t = take(s, t, 8, p -> {
                clear(s, p);
                ServerLevel level = p.serverLevel();
                int y = s.origin().getY();
                // A raised slab and two husks
                p.teleportTo(level, 0.5, y, 1.5, 180f, 10f);
                // Every mob in range is moved before the summons below, so the new husks keep
                // their own positions.
                level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(30))
                    .forEach(e -> e.moveTo(-5.5, y, -5.0, 0f, 0f));
                // A slab at y+3 covering x 4..7 and z -7..-3, 20 blocks; the first husk stands
                // under it.
                command(p, "fill 4 " + (y + 3) + " -7 7 " + (y + 3) + " -3 minecraft:smooth_stone");
                // NoAI keeps the husk still, and PersistenceRequired keeps it from despawning.
                command(p, "summon minecraft:husk 5.5 " + y + " -5.0 {NoAI:1b,PersistenceRequired:1b}");
                command(p, "summon minecraft:husk -7.0 " + y + " -8.0 {NoAI:1b,PersistenceRequired:1b}");
            }, 6, p -> castAbility(p, id(DoruAbilities.SERVICE), 0),
            rig(11.0, 25f, 24f, 2.5), 420, c -> {
            shot(s, c + 6, "rise_a");
            shot(s, c + 18, "rise_b");
            // Back to 20 ticks a second before the lit shots.
            s.add(c + 30, mc -> s.server(mc, p -> command(p, "tick rate 20")));
            shot(s, c + 46, "lit_wide");

            view(s, c + 48, 6.5, 6.0, 1.0, 135f, 22f);
            shot(s, c + 62, "candles");
            view(s, c + 64, -5.5, 1.6, -1.0, 180f, 8f);
            shot(s, c + 76, "dummy_coating");
            shot(s, c + 125, "dummy_encased");
            // The (int) casts truncate toward zero, so x -5.5 logs as -5.
            s.add(c + 127, mc -> s.server(mc, p -> p.serverLevel()
                .getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(30))
                .forEach(e -> log("service: {} at {} {} has {} stacks, encased {}", e.getName().getString(),
                    (int) e.getX(), (int) e.getZ(), WaxCoating.get(e).stacks(),
                    WaxCoating.get(e).encased(e.level().getGameTime())))));
            // Logs what CandleServiceAbility.running reports for the player while the service is
            // up.
            s.add(c + 143, mc -> s.server(mc, p -> log("service: stand integrity {}",
                CandleServiceAbility.running(p))));
            view(s, c + 144, 0.5, 9.0, 11.0, 180f, 30f);
            shot(s, c + 158, "wide_high");
            // Sprint ahead while the candles burn down
            s.add(c + 160, mc -> s.server(mc, p -> command(p, "tick sprint 380")));
            view(s, c + 250, 6.5, 6.0, 1.0, 135f, 22f);
            shot(s, c + 264, "burnt_down");

            // A second sprint of 260 ticks toward the service ending.
            s.add(c + 266, mc -> s.server(mc, p -> command(p, "tick sprint 260")));
            view(s, c + 330, 6.5, 6.0, 3.0, 140f, 24f);
            shot(s, c + 344, "out");

            shot(s, c + 410, "melted");
            // The log label marks -1 as the value for a service that is over.
            s.add(c + 412, mc -> s.server(mc, p -> log("service: running {} (-1 = over), {} wax blocks owned",
                CandleServiceAbility.running(p), WaxOwners.get(p.getServer()).count(p.getUUID()))));
        });
        // The kill selector has no limit, so it removes every loaded husk, not just the two
        // summoned here.
        s.add(t, mc -> s.server(mc, p -> {
            clear(s, p);
            command(p, "kill @e[type=minecraft:husk]");
        }));
        return t + 4;
    }

    /**
     * Returns the first mob within 30 blocks in the order the query gives, or null if there is
     * none; every caller checks for null.
     */
    private static Mob dummy(ServerPlayer p) {
        return p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(30))
            .stream().findFirst().orElse(null);
    }

    /** The Champion form: the suit forming, a walk, a punch, a stomp, first person, and the revert. */
    private int champion(AutoTest s, int t) {
        // The form is cast from a clear stage with the player facing north.
        t = take(s, t, 20, p -> {
                clear(s, p);
                p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 6f);
            }, 4, p -> castAbility(p, id(DoruAbilities.CHAMPION), 0),
            rig(12.6, 140f, 8f, 2.9), 330, c -> {
                shot(s, c + 14, "windup");
                shot(s, c + 38, "rising");
                shot(s, c + 66, "suit");
                // Logs the form name, absorption, scale and hitbox height once the suit is up.
                s.add(c + 68, mc -> s.server(mc, p -> log("champion: form {}, absorption {}, scale {}, height {}",
                    DFAttachments.data(p).formName(), p.getAbsorptionAmount(),
                    p.getScale(), p.getBbHeight())));
                // The suit from the front, the head close up, and the side
                s.add(c + 70, rig(12.6, 180f, 6f, 3.4));
                shot(s, c + 80, "front");
                s.add(c + 81, rig(5.0, 160f, 4f, 4.4));
                shot(s, c + 85, "head");
                s.add(c + 86, rig(12.6, 90f, 6f, 3.4));
                shot(s, c + 92, "side");
                s.add(c + 94, rig(14.4, 150f, 10f, 3.4));
                // Walk forward a little each tick
                for (int i = 0; i < 24; i++) {
                    // k is a final copy of i for the lambda. The 24 steps of 0.16 go from z -0.5
                    // to -4.18, one per tick.
                    final int k = i;
                    s.add(c + 96 + i, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(),
                        0.5, s.origin().getY(), -0.5 - k * 0.16, 180f, 6f)));
                }
                // The shot falls at step 14, near z -2.74.
                shot(s, c + 110, "walk");
                // Punch: the dummy in front, two husks beside it
                s.add(c + 124, mc -> s.server(mc, p -> { int y = s.origin().getY();
                    p.teleportTo(p.serverLevel(), 0.5, y, -2.5, 180f, 6f);
                    // The dummy is moved 2.6 blocks in front of the player, if one is found.
                    Mob d = dummy(p);
                    if (d != null) d.moveTo(0.5, y, -5.1, 0f, 0f);
                    // The husks flank it at x -1.3 and 2.3, half a block further back.
                    command(p, "summon minecraft:husk -1.3 " + y + " -5.5 {NoAI:1b,PersistenceRequired:1b}");
                    command(p, "summon minecraft:husk 2.3 " + y + " -5.5 {NoAI:1b,PersistenceRequired:1b}");
                }));
                // Slows the server to 8 ticks a second so the punch spans both shots.
                s.add(c + 134, mc -> s.server(mc, p -> command(p, "tick rate 8")));
                s.add(c + 136, rig(11.7, 125f, 8f, 2.9));
                s.add(c + 140, mc -> s.server(mc, p -> {
                    // Taken again from dummy(), which now also sees the husks summoned at c + 124.
                    Mob attacker = dummy(p);
                    // The true flag sends the swing to the player's own client as well as to
                    // onlookers.
                    p.swing(InteractionHand.MAIN_HAND, true);
                    if (attacker != null) p.attack(attacker);
                }));
                shot(s, c + 142, "punch_a");
                shot(s, c + 145, "punch_b");
                // Restores the rate, then logs the health of everything within 8 blocks and the
                // player's absorption.
                s.add(c + 150, mc -> s.server(mc, p -> {
                    command(p, "tick rate 20");
                    p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(8), e -> e != p)
                        .forEach(e -> log("champion punch: {} health {}", e.getName().getString(), e.getHealth()));
                    log("champion: absorption after punching {}", p.getAbsorptionAmount());
                    // The husks are removed before the stomp so only the dummy stays.
                    command(p, "kill @e[type=minecraft:husk]");
                }));
                // Stomp: drop from seven blocks up
                s.add(c + 160, mc -> s.server(mc, p -> {
                    Mob d = dummy(p);
                    if (d != null) d.moveTo(0.5, s.origin().getY(), -6.0, 0f, 0f);
                    // Seven blocks above the origin, so the fall into the stomp is captured.
                    p.teleportTo(p.serverLevel(), 0.5, s.origin().getY() + 7, -2.5, 180f, 6f);
                }));
                s.add(c + 162, rig(18.0, 130f, 12f, 2.4));
                shot(s, c + 168, "stomp_fall");
                // Slowed again to 8 ticks a second around the landing.
                s.add(c + 174, mc -> s.server(mc, p -> command(p, "tick rate 8")));
                shot(s, c + 182, "stomp_a");
                shot(s, c + 186, "stomp_b");
                // First person: the fist, then a swing
                s.add(c + 192, mc -> s.server(mc, p -> command(p, "tick rate 20")));
                // First person with the GUI shown, so the fist is drawn.
                s.add(c + 200, firstPerson());
                s.add(c + 201, mc -> mc.options.hideGui = false);
                shot(s, c + 214, "fp_fist");
                // A swing sent to the player's own client as well, for the first person punch
                // shot.
                s.add(c + 216, mc -> s.server(mc, p -> p.swing(InteractionHand.MAIN_HAND, true)));
                shot(s, c + 219, "fp_punch");
                s.add(c + 224, mc -> mc.options.hideGui = true);
                s.add(c + 226, rig(12.6, 150f, 10f, 2.9));
                // Cast again to revert the form
                s.add(c + 240, mc -> s.server(mc, p -> castAbility(p, id(DoruAbilities.CHAMPION), 0)));
                // Shots 10 and 28 ticks after the second cast.
                shot(s, c + 250, "melting");
                shot(s, c + 268, "melted");
                // Logs the form name, absorption and scale after the revert.
                s.add(c + 272, mc -> s.server(mc, p -> log("champion: after revert form '{}', absorption {}, scale {}",
                    DFAttachments.data(p).formName(), p.getAbsorptionAmount(), p.getScale())));
            });
        // Clears after the take.
        s.add(t, mc -> s.server(mc, p -> clear(s, p)));
        return t + 4;
    }

    /**
     * Checks the tool wheel through real key input and the choice packet, then frames the Champion
     * head up close.
     */
    private int checks(AutoTest s, int t) {
        // The tool wheel end to end: arm the tools, hold and release USE, then pick the sword.
        s.add(t, mc -> s.server(mc, p -> {
            // The tools cast and the dissolve happen in the same server step, so the hand is empty
            // before the wheel is used.
            clear(s, p);
            p.teleportTo(p.serverLevel(), 0.5, s.origin().getY(), -2.5, 180f, 6f);
            castAbility(p, id(DoruAbilities.TOOLS), 0);
            WaxTools.dissolveAll(p, false);
        }));
        s.add(t + 6, mc -> {
            // The TOOLS slot is selected only when the client has a form; with none, the USE press
            // goes to whatever is selected.
            FruitForm form = ClientFruitState.form();
            if (form != null) ClientFruitState.select(form.indexOf(DoruAbilities.TOOLS.id()));
            // KeyMapping.set presses USE by its key until the release 4 ticks later.
            KeyMapping.set(DFKeys.USE.getKey(), true); // hold
        });
        s.add(t + 10, mc -> {
            // Logs the class name of any open screen, or "none".
            log("wheel: screen {}", mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
            KeyMapping.set(DFKeys.USE.getKey(), false);             // release
        });
        // Logs the held item after the press, before any choice is sent.
        s.add(t + 14, mc -> s.server(mc, p ->
            log("wheel: in hand after the press {}", p.getMainHandItem().getItem())));
        // The same choice 4 as the sword in tools, sent from the client this time.
        s.add(t + 16, mc -> PacketDistributor.sendToServer(new DoruNetwork.ToolChoicePayload(4)));
        s.add(t + 20, mc -> s.server(mc, p ->
            log("wheel: in hand after picking the sword {}", p.getMainHandItem().getItem())));

        // The Champion suit's head, front and wide
        s.add(t + 22, mc -> {
            // Closes any screen left by the wheel so it does not cover the head shots.
            if (mc.screen != null) mc.setScreen(null);
            s.server(mc, p -> {
                WaxTools.dissolveAll(p, false);
                castAbility(p, id(DoruAbilities.CHAMPION), 0);
            });
        });
        // A close rig on the head, 48 ticks after the cast.
        s.add(t + 70, rig(4.5, 160f, 2f, 4.6));
        shot(s, t + 80, "head_front");
        s.add(t + 82, rig(8.0, 140f, 8f, 3.0));
        shot(s, t + 92, "head_wide");
        // A second cast of CHAMPION reverts the form.
        s.add(t + 94, mc -> s.server(mc, p -> castAbility(p, id(DoruAbilities.CHAMPION), 0)));
        // Leaves 36 ticks after the revert cast.
        return t + 130;
    }

    /** Pours every block of the set into the world with one color and owner. */
    static void pour(ServerLevel level, VoxelSet set, int color, int owner) {
        // Each entry pairs a packed block position, decoded by BlockPos.of, with the long cell
        // mask for that block.
        for (var e : set.blocks().long2LongEntrySet()) {
            // The color and owner are the same for every block of the set.
            WaxWorld.pour(level, BlockPos.of(e.getLongKey()), e.getLongValue(), color, owner, 0, 0L);
        }
    }

    /** Fills a box given in block coordinates with quarter-block cells. */
    static void box(VoxelSet set, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Block bounds times 4 give cells with exclusive upper bounds, so a 1 by 1 by 1 block box
        // adds 64 cells.
        for (int x = x0 * 4; x < x1 * 4; x++)
            for (int y = y0 * 4; y < y1 * 4; y++)
                for (int z = z0 * 4; z < z1 * 4; z++) set.add(x, y, z);
    }

    /** A ball of quarter-block cells, or its upper half, radius in blocks. */
    static VoxelSet sphere(double cx, double cy, double cz, double r, boolean upperHalf) {
        VoxelSet set = new VoxelSet();
        // One cell of margin past ceil(4r): r 2.75 gives n 12, so each axis runs from -12 to 12.
        int n = (int) Math.ceil(r * 4) + 1;
        for (int ix = -n; ix <= n; ix++)
            for (int iy = upperHalf ? 0 : -n; iy <= n; iy++)
                for (int iz = -n; iz <= n; iz++) {
                    // The test uses each cell's centre, half a cell in from its corner, measured
                    // in blocks.
                    double x = (ix + 0.5) / 4, y = (iy + 0.5) / 4, z = (iz + 0.5) / 4;
                    if (x * x + y * y + z * z <= r * r) {
                        // Cells are offset from the cell that holds the centre, so a block-aligned
                        // cy like the origin's y starts at 4 * y.
                        set.add((int) Math.floor(cx * 4) + ix, (int) Math.floor(cy * 4) + iy,
                            (int) Math.floor(cz * 4) + iz);
                    }
                }
        return set;
    }

    /** A semicircular arch: a ring of radius r in the x-y plane, extruded along z by halfDepth
     *  on each side. */
    static VoxelSet arch(double cx, double cy, double cz, double r, double halfThick, double halfDepth) {
        VoxelSet set = new VoxelSet();
        // For r 3 and halfThick 0.5, n is 15, which bounds the outer radius of 3.5 blocks.
        int n = (int) Math.ceil((r + halfThick) * 4) + 1;
        // iz runs from -nd up to but not including nd, so the depth is exactly 2 * nd cells;
        // halfDepth 0.5 gives 4 cells, one block.
        int nd = (int) Math.ceil(halfDepth * 4);
        for (int ix = -n; ix <= n; ix++)
            for (int iy = 0; iy <= n; iy++)
                for (int iz = -nd; iz < nd; iz++) {
                    double x = (ix + 0.5) / 4, y = (iy + 0.5) / 4;
                    // Keeps cells whose centre lies within halfThick of the ring radius; iy starts
                    // at 0, so only the upper half, the arch, is built.
                    if (Math.abs(Math.sqrt(x * x + y * y) - r) <= halfThick) {
                        set.add((int) Math.floor(cx * 4) + ix, (int) Math.floor(cy * 4) + iy,
                            (int) Math.floor(cz * 4) + iz);
                    }
                }
        return set;
    }
}
