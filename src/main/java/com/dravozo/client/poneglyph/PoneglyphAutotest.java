/*
 * Stages the poneglyph content in a test world and takes screenshots of it on a fixed tick
 * schedule. write queues each action on AutoTest at an offset from the starting tick t, and moves
 * t past each section so the sections never overlap; it returns the tick after the last one. World
 * and player changes run through s.server, while camera, screen and button actions run on the
 * client Minecraft. Later steps depend on earlier ones: the desk placed at (64, y, 2) and the
 * STAND field are reused, and click reads the desk puzzle that the client state holds once the
 * desk menu is open.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.poneglyph.BlueprintData;
import com.dravozo.core.poneglyph.DecipherDeskBlock;
import com.dravozo.core.poneglyph.DecipherDeskBlockEntity;
import com.dravozo.core.poneglyph.DecipherDeskMenu;
import com.dravozo.core.poneglyph.Knowledge;
import com.dravozo.core.poneglyph.PoneglyphFaceBlock;
import com.dravozo.core.poneglyph.PoneglyphFaceBlockEntity;
import com.dravozo.core.poneglyph.PoneglyphNetwork;
import com.dravozo.core.poneglyph.PoneglyphRuins;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.poneglyph.RubbingService;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.registry.DFBlocks;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Visual test of the poneglyph content: a built poneglyph monolith, the rubbing view in first and
 *  third person, the rubbings and the seastone gear in the hotbar, the full seastone armour set, the
 *  armour on an armour stand, the jitte in hand, the deciphering desk (empty, encrypted, no primer,
 *  primer, wrong answer, seal, success, sealed), the learned refining, the primer (two pages), and a
 *  ruins structure. */
final class PoneglyphAutotest implements AutoTest.Script {

    /**
     * Centre x of the monolith; (int) X gives block column 60, and teleports use 60.5 to stand in
     * the middle of that block.
     */
    private static final double X = 60.5;

    /**
     * The poneglyph id stamped on the face, revoked at the start, put into the encrypted blueprint
     * and checked again after learning.
     */
    private static final ResourceLocation ID = DravoZo.id("seastone_refining");
    /** The armour stand turned between three facings. */
    private static ArmorStand STAND;

    /**
     * Called once from the client init so the script can be run under the name "poneglyph".
     */
    static void register() {
        AutoTest.addScript(DravoZo.id("poneglyph"), new PoneglyphAutotest());
    }

    /** A cell of the monolith's 3×3 face, offset from its centre. */
    private static BlockPos face(AutoTest s, int dx, int dy) {
        // The face lies in the plane z = 4 and is centred one block above the origin's y, so
        // face(s, 0, 0) is (60, y + 1, 4), the cell the rubbing heartbeats target.
        return new BlockPos((int) X + dx, s.origin().getY() + 1 + dy, 4);
    }

    /**
     * Only schedules actions and runs none of them; each offset is counted from the t passed in.
     */
    @Override
    public int write(AutoTest s, int t) {
        s.add(t, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            s.server(mc, p -> {
                ServerLevel level = p.serverLevel();
                int oy = s.origin().getY();
                // A monolith whose face bears the poneglyph.
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) for (int dz = 0; dz <= 2; dz++) {
                    BlockPos at = new BlockPos((int) X + dx, oy + 1 + dy, 4 + dz);
                    if (dz == 0) {
                        // Numbers the cells row by row from the top, counting columns from dx =
                        // +1: dx = 1, dy = 1 gives 0, the centre gives 4, and dx = -1, dy = -1
                        // gives 8.
                        int cell = (1 - dy) * 3 + (1 - dx);
                        level.setBlock(at, Poneglyphs.PONEGLYPH_FACE.get().defaultBlockState()
                                .setValue(PoneglyphFaceBlock.FACING, Direction.NORTH)
                                .setValue(PoneglyphFaceBlock.CELL, cell), 3);
                        // The face needs its block entity to know which poneglyph it shows; if no
                        // entity is present the id is skipped.
                        if (level.getBlockEntity(at) instanceof PoneglyphFaceBlockEntity face)
                            face.setPoneglyph(ID);
                    } else level.setBlock(at, Poneglyphs.PONEGLYPH_STONE.get().defaultBlockState(), 3);
                }
                // The desk goes at (64, y, 2), the same spot that every later desk step reads
                // from.
                level.setBlock(new BlockPos((int) X + 4, oy, 2),
                        Poneglyphs.DECIPHER_DESK.get().defaultBlockState().setValue(
                                DecipherDeskBlock.FACING, Direction.WEST), 3);
                // Starts without the knowledge, so the later log of Knowledge.knows reflects the
                // blueprint just used.
                Knowledge.revoke(p, ID);
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.PAPER, 16));
                p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.INK_SAC, 16));
                // Yaw 0 faces +z, so the player at z 1.6 looks at the face at z 4.
                p.teleportTo(level, X, oy, 1.6, 0f, 8f);
            });
        });
        s.add(t + 15, mc -> s.shot(mc, "poneglyph_monolith"));

        // One rubbing heartbeat per tick, the way a held button arrives.
        for (int i = 0; i < 64; i++) s.add(t + 18 + i, mc -> s.server(mc,
                p -> RubbingService.heartbeat(p, face(s, 0, 0))));
        s.add(t + 50, mc -> s.shot(mc, "poneglyph_rubbing_fp"));
        s.add(t + 52, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 64, mc -> s.shot(mc, "poneglyph_rubbing_tp"));
        s.add(t + 84, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            s.shot(mc, "poneglyph_rubbed");
            s.server(mc, p -> DravoZo.LOGGER.info("[dravozo autotest] rubbing taken: {}",
                    p.getInventory().contains(st -> st.is(Poneglyphs.RUBBING_ITEM.get()))));
        });
        // The last action of this section sits at t + 84, so 95 leaves a gap before the next one.
        t += 95;

        // The nine rubbings in the hotbar, with an encrypted blueprint beside them.
        s.add(t, mc -> s.server(mc, p -> {
            p.getInventory().clearContent();
            // Hotbar slots 0 to 8 get the rubbing for cells 0 to 8; slot 9 is the first slot of
            // the main inventory.
            for (int c = 0; c < 9; c++) p.getInventory().setItem(c, RubbingService.rubbing(ID, c));
            p.getInventory().setItem(9, new ItemStack(Poneglyphs.ENCRYPTED_BLUEPRINT.get()));
            // Yaw 180 faces north, away from the monolith.
            p.teleportTo(p.serverLevel(), X, s.origin().getY(), 0.5, 180f, 10f);
        }));
        s.add(t + 10, mc -> s.shot(mc, "poneglyph_hotbar_rubbings"));
        // The seastone gear in the hotbar, a row of the seastone blocks, then the full armour set.
        s.add(t + 12, mc -> s.server(mc, p -> {
            ItemStack[] gear = {
                    new ItemStack(Poneglyphs.ENCRYPTED_BLUEPRINT.get()),
                    new ItemStack(Poneglyphs.DECIPHERED_BLUEPRINT.get()),
                    new ItemStack(Poneglyphs.PRIMER.get()),
                    new ItemStack(SeastoneGear.RAW_SEASTONE.get()),
                    new ItemStack(SeastoneGear.SWORD.get()),
                    new ItemStack(SeastoneGear.JITTE.get()),
                    new ItemStack(SeastoneGear.PICKAXE.get()),
                    new ItemStack(SeastoneGear.CUFFS.get()),
                    new ItemStack(SeastoneGear.ARROW.get())};
            // The array holds exactly nine stacks, one for each hotbar slot.
            for (int c = 0; c < 9; c++) p.getInventory().setItem(c, gear[c]);
            // Slot 5 holds the jitte.
            p.getInventory().selected = 5;
            Block[] ore = {SeastoneGear.SEASTONE_ORE.get(), SeastoneGear.DEEPSLATE_SEASTONE_ORE.get(),
                    DFBlocks.SEASTONE_BLOCK.get(), Poneglyphs.PONEGLYPH_STONE.get()};
            // Four blocks at x 63 to 66 and z -3, in front of the player standing at z 0.5 and
            // facing north.
            for (int i = 0; i < ore.length; i++)
                p.serverLevel().setBlock(new BlockPos((int) X + 3 + i, s.origin().getY(), -3),
                        ore[i].defaultBlockState(), 3);
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(SeastoneGear.HELMET.get()));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(SeastoneGear.CHESTPLATE.get()));
            p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(SeastoneGear.LEGGINGS.get()));
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(SeastoneGear.BOOTS.get()));
        }));
        s.add(t + 22, mc -> s.shot(mc, "poneglyph_hotbar_gear"));
        // The front camera shows the armour on the player; the teleport at t + 38 turns the player
        // to yaw 90 for a side view.
        s.add(t + 24, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 36, mc -> s.shot(mc, "poneglyph_seastone_armor"));
        s.add(t + 38, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), X, s.origin().getY(), 0.5, 90f, 10f)));
        s.add(t + 50, mc -> s.shot(mc, "poneglyph_seastone_armor_side"));
        s.add(t + 52, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            s.server(mc, p -> {
                // Only the armour is removed, so the gear stays in the hotbar for the jitte shot.
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET})
                    p.setItemSlot(slot, ItemStack.EMPTY);
            });
        });
        t += 60;

        // The armour on a stand, right arm raised, holding the jitte.
        s.add(t, mc -> s.server(mc, p -> {
            ServerLevel level = p.serverLevel();
            // create can return null; the whole step is then skipped.
            ArmorStand stand = EntityType.ARMOR_STAND.create(level);
            if (stand == null) return;
            // Yaw 180 faces the stand north, toward the player who is placed at z 0.4 facing
            // south.
            stand.moveTo(X, s.origin().getY(), 3.0, 180f, 0f);
            stand.setShowArms(true);
            stand.setNoBasePlate(true);
            // Pitch -20 raises the right arm, and roll 10 moves it out from the body.
            stand.setRightArmPose(new Rotations(-20f, 0f, 10f));
            stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(SeastoneGear.HELMET.get()));
            stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(SeastoneGear.CHESTPLATE.get()));
            stand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(SeastoneGear.LEGGINGS.get()));
            stand.setItemSlot(EquipmentSlot.FEET, new ItemStack(SeastoneGear.BOOTS.get()));
            stand.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(SeastoneGear.JITTE.get()));
            level.addFreshEntity(stand);
            // Kept in a static field because the rotate and discard steps run as separate
            // scheduled actions.
            STAND = stand;
            p.teleportTo(level, X, s.origin().getY(), 0.4, 0f, 12f);
        }));
        s.add(t + 20, mc -> s.shot(mc, "poneglyph_stand_front"));
        s.add(t + 22, mc -> s.server(mc, p -> {
            // The yaw, body and head rotations are all set so the whole model turns: 90 shows its
            // side, and 0 at t + 32 shows its back.
            STAND.setYRot(90f);
            STAND.setYBodyRot(90f);
            STAND.setYHeadRot(90f);
        }));
        s.add(t + 30, mc -> s.shot(mc, "poneglyph_stand_side"));
        s.add(t + 32, mc -> s.server(mc, p -> {
            STAND.setYRot(0f);
            STAND.setYBodyRot(0f);
            STAND.setYHeadRot(0f);
        }));
        s.add(t + 40, mc -> s.shot(mc, "poneglyph_stand_back"));
        s.add(t + 42, mc -> s.server(mc, p -> {
            STAND.discard();
            p.teleportTo(p.serverLevel(), X, s.origin().getY(), 0.5, 180f, 0f);
        }));
        // The jitte in hand, in first person.
        s.add(t + 44, mc -> {
            // Selecting slot 5 on the client puts the jitte, still in the hotbar from the gear
            // step, in the main hand.
            if (mc.player != null) mc.player.getInventory().selected = 5;
        });
        s.add(t + 75, mc -> s.shot(mc, "poneglyph_jitte_fp"));
        t += 80;

        // The desk, seen plain, then dressed the way a player dresses it.
        s.add(t, mc -> s.server(mc, p -> {
            // Places the desk again at its spot from the first step.
            BlockPos desk = new BlockPos((int) X + 4, s.origin().getY(), 2);
            p.serverLevel().setBlock(desk, Poneglyphs.DECIPHER_DESK.get().defaultBlockState().setValue(
                    DecipherDeskBlock.FACING, Direction.WEST), 3);
            // The player stands at x 62.6; yaw -90 faces east toward the desk, and pitch 38 looks
            // down onto its top.
            p.teleportTo(p.serverLevel(), X + 2.1, s.origin().getY(), 2.5, -90f, 38f);
        }));
        s.add(t + 12, mc -> s.shot(mc, "poneglyph_desk_empty"));
        s.add(t + 13, mc -> s.server(mc, p -> {
            if (p.serverLevel().getBlockEntity(new BlockPos((int) X + 4, s.origin().getY(), 2))
                    instanceof DecipherDeskBlockEntity desk) {
                ItemStack bp = new ItemStack(Poneglyphs.ENCRYPTED_BLUEPRINT.get());
                // A fresh encrypted blueprint for ID with empty progress, so the riddle starts at
                // its first round.
                bp.set(Poneglyphs.ENCRYPTED.get(),
                        new BlueprintData.Encrypted(ID, 20261011L, BlueprintData.Progress.EMPTY));
                // Slot 0 takes the blueprint and slot 1 the primer; slot 2 is where the result is
                // taken from later.
                desk.items().setItem(0, bp);
                desk.items().setItem(1, new ItemStack(Poneglyphs.PRIMER.get()));
            }
        }));
        s.add(t + 22, mc -> s.shot(mc, "poneglyph_desk_block"));
        // Take the primer out and open the desk without it.
        s.add(t + 24, mc -> s.server(mc, p -> {
            if (p.serverLevel().getBlockEntity(new BlockPos((int) X + 4, s.origin().getY(), 2))
                    instanceof DecipherDeskBlockEntity desk) {
                ItemStack primer = desk.items().removeItemNoUpdate(1);
                // removeItemNoUpdate does not mark the container as changed, so setChanged is
                // called after it.
                desk.items().setChanged();
                p.getInventory().add(primer);
                // The block position is written into the open buffer for the client-side menu.
                p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new DecipherDeskMenu(id, inv, desk),
                        Component.translatable("container.dravozo.decipher_desk")),
                        buf -> buf.writeBlockPos(desk.getBlockPos()));
            }
        }));
        s.add(t + 30, mc -> s.shot(mc, "poneglyph_desk_no_primer"));
        // Put the primer back.
        s.add(t + 32, mc -> s.server(mc, p -> {
            // Puts the primer back through the menu the player now has open, not by looking the
            // block up again.
            if (p.containerMenu instanceof DecipherDeskMenu menu && menu.desk() != null)
                menu.desk().items().setItem(1, new ItemStack(Poneglyphs.PRIMER.get()));
        }));
        s.add(t + 42, mc -> s.shot(mc, "poneglyph_desk_primer"));

        // The riddle: one wrong answer, then three right ones.
        s.add(t + 44, mc -> click(mc, false));
        s.add(t + 49, mc -> s.shot(mc, "poneglyph_desk_wrong"));
        // The right answers begin 110 ticks after the wrong click and run at r0, r0 + 30 and r0 +
        // 60.
        int r0 = t + 44 + 110;
        // Each click reads the client's desk state at its own tick, so every round uses the clue
        // shown at that moment.
        for (int i = 0; i < 3; i++) s.add(r0 + i * 30, mc -> click(mc, true));
        // The seal shot comes 4 ticks after the third right answer, and the success shot 30 ticks
        // after it.
        s.add(r0 + 60 + 4, mc -> s.shot(mc, "poneglyph_desk_seal"));
        s.add(r0 + 60 + 30, mc -> s.shot(mc, "poneglyph_desk_success"));
        // Close the screen while the desk works.
        s.add(r0 + 60 + 31, mc -> {
            if (mc.player != null) mc.player.closeContainer();
        });
        s.add(r0 + 60 + 33, mc -> s.shot(mc, "poneglyph_desk_sealed"));
        // The last desk action is at r0 + 93, so the next section starts at r0 + 96.
        t = r0 + 60 + 36;
        // Take the deciphered blueprint out of the desk and use it.
        s.add(t, mc -> {
            if (mc.player != null) mc.player.closeContainer();
            s.server(mc, p -> {
                if (p.serverLevel().getBlockEntity(new BlockPos((int) X + 4, s.origin().getY(), 2))
                        instanceof DecipherDeskBlockEntity desk) {
                    // Slot 2 holds the deciphered blueprint; using it in the main hand should
                    // teach ID and add the ingot recipe, and both are logged.
                    ItemStack out = desk.items().removeItemNoUpdate(2);
                    desk.items().setChanged();
                    p.setItemInHand(InteractionHand.MAIN_HAND, out);
                    out.use(p.serverLevel(), p, InteractionHand.MAIN_HAND);
                    DravoZo.LOGGER.info("[dravozo autotest] deciphered and learned refining: {}, "
                            + "ingot recipe in the book: {}", Knowledge.knows(p, ID),
                            p.getRecipeBook().contains(DravoZo.id("seastone/seastone_ingot")));
                }
            });
        });
        s.add(t + 20, mc -> s.shot(mc, "poneglyph_learned"));
        // The primer, its first two pages.
        s.add(t + 24, mc -> mc.setScreen(new PrimerScreen()));
        s.add(t + 32, mc -> s.shot(mc, "poneglyph_primer_1"));
        s.add(t + 34, mc -> {
            // The guard skips the page turn if the screen has already closed.
            if (mc.screen instanceof PrimerScreen screen) screen.turn(1);
        });
        s.add(t + 42, mc -> s.shot(mc, "poneglyph_primer_2"));
        s.add(t + 44, mc -> mc.setScreen(null));
        t += 50;

        // The ruins, placed the way a generated structure would be.
        s.add(t, mc -> s.server(mc, p -> {
            ServerLevel level = p.serverLevel();
            // The ruins are built at (60, y - 1, 40), one block below the origin's level.
            BlockPos origin = new BlockPos(60, s.origin().getY() - 1, 40);
            // postProcess runs inside a box reaching 10 blocks from the origin on every axis, with
            // the chunk of the origin.
            new PoneglyphRuins.Piece(origin, Rotation.NONE,
                    DravoZo.id("seastone_weapons"), 2).postProcess(level,
                    level.structureManager(), level.getChunkSource().getGenerator(), level.random,
                    new BoundingBox(origin.getX() - 10, origin.getY() - 10, origin.getZ() - 10,
                            origin.getX() + 10, origin.getY() + 10, origin.getZ() + 10),
                    new ChunkPos(origin), origin);
            // Stands 3 blocks up at z 53.5 and faces north, back toward the ruins at z 40; the
            // step at t + 27 moves to z 42.5 for a closer view.
            p.teleportTo(level, X, s.origin().getY() + 3, 53.5, 180f, 14f);
        }));
        s.add(t + 25, mc -> s.shot(mc, "poneglyph_ruins"));
        // Up close, at the monolith.
        s.add(t + 27, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(), X, s.origin().getY(), 42.5, 180f, 6f)));
        s.add(t + 45, mc -> s.shot(mc, "poneglyph_ruins_monolith"));
        return t + 50;
    }

    /** Clicks the right or a wrong option for the desk's current clue. */
    private static void click(Minecraft mc, boolean right) {
        // The desk puzzle as last received on the client; it is null or has no options when no
        // desk menu has sent one.
        PoneglyphNetwork.DeskStatePayload st = ClientPoneglyphState.desk;
        if (st == null || mc.gameMode == null || st.options().isEmpty()) {
            DravoZo.LOGGER.info("[dravozo autotest] desk: no puzzle state");
            return;
        }
        // A wrong pick is the option after the right one, wrapping around: with 4 options and the
        // clue at index 3, right picks 3 and wrong picks 0.
        int correct = st.options().indexOf(st.clue());
        int pick = right ? correct : (correct + 1) % st.options().size();
        DravoZo.LOGGER.info("[dravozo autotest] desk round {}/{} clue '{}' options {} pick {}",
                st.round() + 1, st.rounds(), st.clue(), st.options().size(),
                right ? "right" : "wrong");
        // The option index goes to the desk menu as the button id.
        mc.gameMode.handleInventoryButtonClick(st.containerId(), pick);
    }
}
