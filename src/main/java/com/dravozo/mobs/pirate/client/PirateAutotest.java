/*
 * Builds a screenshot script on the AutoTest. write chains phases, and each helper queues its
 * steps at tick offsets and returns the tick at which the next phase starts. hold and gun set the
 * player's main hand and take first-person frames; gun also drives the use and attack keys through
 * a reload and a shot. drill and the trio phase spawn pirates through spawn, which records every
 * mob in the shared SPAWNED list that clear discards. The last phase measures a deckhand's chase
 * speed, passing chaser and chaseFrom between its steps through static fields.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.npc.FactionFighter;
import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.entity.PirateFighter;
import com.dravozo.mobs.pirate.entity.PirateGunner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Screenshot contact sheet for the pirate models + weapons. Spawns each roster on the
 * floor bank (AI off, posed) so the whole line is shown in one frame, and gives the player
 * each weapon in first person so the held poses can be checked.
 */
final class PirateAutotest implements AutoTest.Script {

    /** The player's column on the bank; yaw 0 faces +Z. */
    private static final double X = 20.5;

    /**
     * Every mob spawned by this script is added here, so that clear can discard all of them
     * between phases.
     */
    private static final List<Mob> SPAWNED = new ArrayList<>();

    @Override
    public int write(AutoTest s, int start) {
        int t = start;

        s.add(t, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            // The player stands on column X at the origin's height with yaw 0, facing the mobs
            // placed at z 4 to 5.5.
            s.server(mc, p -> p.teleportTo(p.serverLevel(), X, s.origin().getY(), 0.5, 0f, 0f));
        });
        t += 10;

        // --- First person: every weapon. ---
        t = hold(s, t, "cutlass", new ItemStack(Pirates.CUTLASS.get()));
        t = hold(s, t, "captain_cutlass", new ItemStack(Pirates.CAPTAIN_CUTLASS.get()));
        // The reload tick counts only space the frames that gun takes during the charge.
        t = gun(s, t, "pistol", new ItemStack(Pirates.FLINTLOCK_PISTOL.get()), 40);
        t = gun(s, t, "musket", new ItemStack(Pirates.MUSKET.get()), 70);

        // --- The player's loaded musket seen from the front, then an empty hand again. ---
        s.add(t, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        // The frame waits 12 ticks after the camera switch.
        s.add(t + 12, mc -> s.shot(mc, "pirates_tp_player_musket_ready"));
        s.add(t + 14, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            s.server(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY));
        });
        // Moves t past the +14 step before the drill phase starts.
        t += 20;

        // --- Gunner reload actions, a frame every few ticks across the whole clip. ---
        t = drill(s, t, "musket", new ItemStack(Pirates.MUSKET.get()), 8, 16);
        t = drill(s, t, "pistol", new ItemStack(Pirates.FLINTLOCK_PISTOL.get()), 6, 12);

        // --- Third person: a trio, undrawn then armed. ---
        s.add(t, mc -> s.server(mc, p -> {
            // Clearing first leaves only this trio in SPAWNED, because the stayArmed step casts
            // every entry to FactionFighter.
            clear();
            spawn(p, Pirates.DECKHAND.get(), 18.1, 4.5, 180f, new ItemStack(Pirates.CUTLASS.get()));
            spawn(p, Pirates.GUNNER.get(), 20.5, 4.5, 180f, new ItemStack(Pirates.MUSKET.get()));
            spawn(p, Pirates.CAPTAIN.get(), 23.3, 5.5, 180f, new ItemStack(Pirates.CAPTAIN_CUTLASS.get()));
        }));
        // They spawn undrawn; stayArmed draws their weapons for the second frame.
        s.add(t + 20, mc -> s.shot(mc, "pirates_trio_unarmed"));
        // This cast needs every entry to be a fighter; the husk added later would fail it, so this
        // runs only while the trio is the list's whole content.
        s.add(t + 22, mc -> s.server(mc, p -> SPAWNED.forEach(
                m -> ((FactionFighter) m).stayArmed(200))));
        s.add(t + 45, mc -> s.shot(mc, "pirates_trio_armed"));
        s.add(t + 50, mc -> s.server(mc, p -> clear()));
        t += 60;

        // --- Deckhand pursuit speed: distance covered in 30 ticks (1.5 s) while chasing a
        // stationary husk, logged next to a walking player's speed.
        s.add(t, mc -> s.server(mc, p -> {
            ServerLevel level = p.serverLevel();
            Mob target = EntityType.HUSK.create(level);
            // If the husk cannot be created, the step ends before any chaser is spawned.
            if (target == null) return;
            target.moveTo(40.5, p.getY(), 16.0, 0f, 0f);
            target.setNoAi(true);
            target.setInvulnerable(true);
            level.addFreshEntity(target);
            SPAWNED.add(target);
            // The chaser starts 24 blocks behind the husk along Z with yaw 0, facing it. spawn
            // turns AI off, so the next line turns it back on.
            chaser = spawn(p, Pirates.DECKHAND.get(), 40.5, -8.0, 0f, new ItemStack(Pirates.CUTLASS.get()));
            chaser.setNoAi(false);
            chaser.setTarget(target);
        }));
        // The start point is taken 20 ticks after the spawn, so the chaser's setup ticks fall
        // outside the 30-tick window that is measured.
        s.add(t + 20, mc -> s.server(mc, p -> chaseFrom = chaser.position()));
        s.add(t + 50, mc -> s.server(mc, p -> {
            // Only horizontal distance counts, and dividing by 1.5 s gives the speed; for example,
            // 9 blocks covered gives 6.00 blocks/s.
            double d = chaser.position().subtract(chaseFrom).horizontalDistance();
            DravoZo.LOGGER.info("[dravozo autotest] deckhand chase speed {} blocks/s "
                    + "(a walking player: 4.32)", String.format("%.2f", d / 1.5));
            clear();
        }));
        return t + 60;
    }

    private static Vec3 chaseFrom;
    private static Mob chaser;

    /**
     * Each step gets a copy of the stack, so the shared stack is never the one placed in the hand.
     * The frame is taken at +15, and the phase takes 20 ticks.
     */
    private static int hold(AutoTest s, int t, String name, ItemStack stack) {
        s.add(t, mc -> s.server(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, stack.copy())));
        s.add(t + 15, mc -> s.shot(mc, "pirates_fp_" + name));
        return t + 20;
    }

    /**
     * With reload 40 and t 0, the empty frame is at 15, use is pressed at 17, the loading frames
     * are at 27, 37 and 47, use is released at 67, the ready frame is at 87, the shot is fired at
     * 89, the frames are at 92 and 107, and 112 is returned. For reload 70 the integer fractions
     * give 17, 35 and 52.
     */
    private static int gun(AutoTest s, int t, String name, ItemStack stack, int reload) {
        s.add(t, mc -> s.server(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, stack.copy())));
        s.add(t + 15, mc -> s.shot(mc, "pirates_fp_" + name + "_0_empty"));
        // click registers a single press and setDown keeps the key held, so the charge continues
        // until the release step.
        s.add(t + 17, mc -> { KeyMapping.click(mc.options.keyUse.getKey()); mc.options.keyUse.setDown(true); });
        s.add(t + 17 + reload / 4, mc -> s.shot(mc, "pirates_fp_" + name + "_1_loading"));
        s.add(t + 17 + reload / 2, mc -> s.shot(mc, "pirates_fp_" + name + "_2_loading"));
        s.add(t + 17 + reload * 3 / 4, mc -> s.shot(mc, "pirates_fp_" + name + "_3_loading"));
        s.add(t + 17 + reload + 10, mc -> mc.options.keyUse.setDown(false));
        int ready = t + 17 + reload + 30;
        s.add(ready, mc -> s.shot(mc, "pirates_fp_" + name + "_4_ready"));
        // One click fires the loaded gun.
        s.add(ready + 2, mc -> KeyMapping.click(mc.options.keyAttack.getKey()));
        s.add(ready + 5, mc -> s.shot(mc, "pirates_fp_" + name + "_5_shot"));
        s.add(ready + 20, mc -> s.shot(mc, "pirates_fp_" + name + "_6_after"));
        return ready + 25;
    }

    /**
     * Two gunners play a reload action; a frame is shot every {@code every} ticks across
     * the clip, and one more after it ends.
     */
    private static int drill(AutoTest s, int t, String name, ItemStack gun, int action, int every) {
        // Two gunners face different ways, at yaw 180 and 90, so each frame shows the action from
        // two sides; stayArmed keeps their guns drawn for 400 ticks.
        s.add(t, mc -> s.server(mc, p -> {
            clear();
            List<PirateGunner> gunners = List.of(
                    spawn(p, Pirates.GUNNER.get(), 19.3, 4.0, 180f, gun.copy()),
                    spawn(p, Pirates.GUNNER.get(), 22.1, 4.4, 90f, gun.copy()));
            gunners.forEach(g -> g.stayArmed(400));
        }));
        // All gunners start the same action at +20, with the clip's full length from PirateClips,
        // and the frames below count from +21.
        s.add(t + 20, mc -> s.server(mc, p -> SPAWNED.forEach(m -> {
            ((FactionFighter) m).setFlag(8, false);
            ((FactionFighter) m).playAction(action, PirateClips.LENGTH[action]);
        })));
        int length = PirateClips.LENGTH[action];
        // Frames fall at every multiple of every up to the clip length. For example, a length of
        // 40 with every 16 gives frames 000, 016 and 032, so the last tick may be missed; the
        // after frame covers the end.
        for (int k = 0; k <= length; k += every) {
            // Zero-padding to three digits keeps the frame files in tick order by name.
            String tick = String.format("%03d", k);
            s.add(t + 21 + k, mc -> s.shot(mc, "pirates_reload_" + name + "_" + tick));
        }
        s.add(t + 21 + length + 20, mc -> s.shot(mc, "pirates_reload_" + name + "_after"));
        s.add(t + 21 + length + 25, mc -> s.server(mc, p -> clear()));
        return t + 21 + length + 30;
    }

    /**
     * Spawns at the player's Y with AI off and persistence on, and records the mob in SPAWNED; it
     * throws rather than return null if the type cannot be created.
     */
    private static <T extends PirateFighter> T spawn(
            ServerPlayer p, EntityType<T> type, double x, double z, float yaw, ItemStack hand) {
        ServerLevel level = p.serverLevel();
        T mob = type.create(level);
        if (mob == null) throw new IllegalStateException("no " + type);
        mob.moveTo(x, p.getY(), z, yaw, 0f);
        // Setting the head and body rotations along with yaw makes the model face that way at
        // once.
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.setItemSlot(EquipmentSlot.MAINHAND, hand);
        level.addFreshEntity(mob);
        SPAWNED.add(mob);
        return mob;
    }

    private static void clear() {
        // Discards every tracked mob and then empties the list, so the next phase starts with
        // nothing tracked.
        SPAWNED.forEach(Entity::discard);
        SPAWNED.clear();
    }
}
