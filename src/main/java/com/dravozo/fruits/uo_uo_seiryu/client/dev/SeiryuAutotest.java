package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.form.FormManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuItems;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;

import java.util.function.Predicate;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;

/**
 * Screenshot script for the Uo-Uo no Mi: Seiryu.
 *
 * <p>Captures the techniques in first- and third-person, the in-hand weapon
 * model, the hybrid and dragon transformations, and the dragon in flight.</p>
 */
public final class SeiryuAutotest implements AutoTest.Script {

    @Override
    public int write(AutoTest s, int start) {
        // Every event is keyed by an absolute tick, start plus an offset. Each section moves t
        // past its largest offset so sections never overlap; for example, section 6 schedules up
        // to t + 60 and then advances t by 70.
        int t = start;

        // -- 1. Human form --------------------------------------------------
        s.add(t, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, UoUoSeiryu.ID); });
        s.add(t + 12, mc -> s.shot(mc, "seiryu_00_human_back"));
        s.add(t + 14, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 20, mc -> s.shot(mc, "seiryu_01_human_front"));

        // -- 2. The iron club -----------------------------------------------
        s.add(t + 22, mc -> s.server(mc, p ->
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SeiryuItems.HASSAIKAI.get()))));
        s.add(t + 28, mc -> s.shot(mc, "seiryu_02_hassaikai_front"));
        s.add(t + 30, mc -> s.camera(mc, CameraType.FIRST_PERSON));
        s.add(t + 36, mc -> s.shot(mc, "seiryu_03_hassaikai_fp"));
        s.add(t + 38, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));

        // -- 3. Thunder Bagua: full swing --------------------------------------
        t += 40;
        s.add(t, mc -> s.tap(SeiryuAbilities.THUNDER_BAGUA));
        s.add(t + 5, mc -> s.shot(mc, "seiryu_04_bagua_windup"));
        s.add(t + 10, mc -> s.shot(mc, "seiryu_05_bagua_impact"));
        s.add(t + 16, mc -> s.shot(mc, "seiryu_06_bagua_late"));

        // -- 4. Blast breath: charge, then release -----------------------------
        t += 30;
        s.add(t, mc -> {
            s.refresh(mc, UoUoSeiryu.ID);
            // The key stays held until the release at t + 32, so the charge shot at t + 18 falls
            // inside the hold.
            s.press(SeiryuAbilities.BLAST_BREATH);
        });
        s.add(t + 18, mc -> s.shot(mc, "seiryu_07_breath_charge"));
        s.add(t + 32, mc -> s.release(SeiryuAbilities.BLAST_BREATH));
        s.add(t + 34, mc -> s.shot(mc, "seiryu_08_breath_burst"));

        // -- 5. Flame Cloud + Dragon Dash (with flame trail) ---------------------
        t += 50;
        s.add(t, mc -> s.refresh(mc, UoUoSeiryu.ID));
        s.add(t + 2, mc -> s.tap(SeiryuAbilities.FLAME_CLOUD));
        s.add(t + 5, mc -> s.shot(mc, "seiryu_09_flame_cloud"));
        s.add(t + 14, mc -> s.shot(mc, "seiryu_10_flame_trail"));

        s.add(t + 30, mc -> s.refresh(mc, UoUoSeiryu.ID));
        s.add(t + 32, mc -> s.tap(SeiryuAbilities.DRAGON_DASH));
        s.add(t + 35, mc -> s.shot(mc, "seiryu_11_dragon_dash"));

        // -- 6. First person combat ---------------------------------------------
        t += 50;
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.FIRST_PERSON); });
        s.add(t + 4, mc -> s.tap(SeiryuAbilities.THUNDER_BAGUA));
        s.add(t + 7, mc -> s.shot(mc, "seiryu_12_fp_bagua_windup"));
        s.add(t + 10, mc -> s.shot(mc, "seiryu_13_fp_bagua_impact"));

        // The breath is held for 20 ticks, from t + 30 to t + 50, before release.
        s.add(t + 30, mc -> s.press(SeiryuAbilities.BLAST_BREATH));
        s.add(t + 50, mc -> s.release(SeiryuAbilities.BLAST_BREATH));
        s.add(t + 52, mc -> s.shot(mc, "seiryu_14_fp_breath"));
        s.add(t + 60, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        t += 70;

        // -- 7. Hybrid awakening -------------------------------------------------
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.tap(SeiryuAbilities.TRANSFORM_HYBRID); });
        s.add(t + 15, mc -> s.shot(mc, "seiryu_15_hybrid_windup"));
        // The hybrid showcase starts at t + 64, 24 ticks after this shot.
        s.add(t + 40, mc -> s.shot(mc, "seiryu_16_hybrid"));

        // -- 8. Hybrid showcase ----------------------------------------------------
        t = hybrid(s, t + 64);

        // -- 9. Awaken the dragon ---------------------------------------------------
        s.add(t, mc -> { s.camera(mc, CameraType.THIRD_PERSON_BACK); s.refresh(mc, UoUoSeiryu.ID); });
        s.add(t + 2, mc -> s.tap(SeiryuAbilities.TRANSFORM_DRAGON));
        s.add(t + 28, mc -> s.shot(mc, "seiryu_17_dragon_windup"));
        s.add(t + 58, mc -> s.shot(mc, "seiryu_18_dragon"));

        // -- 10. Dragon form ------------------------------------------------------------
        t = dragon(s, t + 60);

        // -- 11. Revert ------------------------------------------------------------------
        s.add(t, mc -> s.server(mc, p -> FormManager.revert(p, FormManager.Reason.COMMAND)));
        s.add(t + 8, mc -> s.shot(mc, "seiryu_19_reverted"));

        // The returned tick is the first free one after the final screenshot at t + 8.
        return t + 10;
    }

    /**
     * The dragon form: flies forward holding W, shoots the hovering pose from
     * front, back and first person, logs the fps with and without duplicate
     * bodies, then tries serpentine flight before the techniques.
     */
    private static int dragon(AutoTest s, int start) {
        int t = start;
        // -- Free flight ------------------------------------------------------
        s.add(t, mc -> look(mc, -12));
        // W stays held until t + 58. It has to be released there, or forward flight carries on
        // into the hover section.
        s.add(t + 2, mc -> mc.options.keyUp.setDown(true));
        s.add(t + 30, mc -> s.shot(mc, "seiryu_d00_flying_back"));
        s.add(t + 32, mc -> look(mc, 8));
        s.add(t + 44, mc -> s.shot(mc, "seiryu_d01_flying_turn"));
        s.add(t + 46, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 56, mc -> s.shot(mc, "seiryu_d02_flying_front"));
        s.add(t + 58, mc -> mc.options.keyUp.setDown(false));
        // The first hover event comes 95 ticks after this point, leaving a long gap after W is
        // released before the hovering pose is shot.
        t += 60;

        // -- Hover: the stationary coiled pose ---------------------------------
        s.add(t + 95, mc -> s.shot(mc, "seiryu_d03_coiled_front"));
        s.add(t + 97, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 99, mc -> look(mc, 35));
        s.add(t + 104, mc -> s.shot(mc, "seiryu_d04_coiled_back"));
        s.add(t + 106, mc -> { s.camera(mc, CameraType.FIRST_PERSON); look(mc, 55); });
        s.add(t + 112, mc -> s.shot(mc, "seiryu_d05_first_person"));
        t += 114;

        // -- Stress test: stack seven duplicate bodies + uncap the framerate;
        //    log the fps with eight dragons on screen, then with one --------
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            look(mc, 10);
            // Seven copies plus the real body make the eight bodies in the log line, so the
            // count() * 8 there must change with this value.
            DragonRenderer.debugCopies = 7;
            // Raising the limit and turning vsync off keep the fps reading from being capped by
            // the frame limit or the display refresh. updateVsync also applies the change to the
            // window.
            mc.options.framerateLimit().set(260);
            mc.options.enableVsync().set(false);
            mc.getWindow().updateVsync(false);
        });
        // After 40 ticks, about two seconds at 20 ticks per second, getFps() reports a full second
        // measured under the new load.
        s.add(t + 40, mc -> {
            DravoZo.LOGGER.info("[dravozo autotest] fps with {} dragon bodies: {}",
                    DragonRenderer.count() * 8, mc.getFps());
            s.shot(mc, "seiryu_d06_eight_dragons");
        });
        s.add(t + 42, mc -> DragonRenderer.debugCopies = 0);
        // The same 40-tick wait after the copies are cleared at t + 42 lets the single-body
        // reading settle.
        s.add(t + 82, mc -> DravoZo.LOGGER.info("[dravozo autotest] fps with {} dragon body: {}",
                DragonRenderer.count(), mc.getFps()));
        t += 84;

        // -- Serpentine flight --------------------------------------------------
        s.add(t, mc -> s.tap(SeiryuAbilities.SERPENTINE_FLIGHT));
        s.add(t + 30, mc -> { look(mc, 15); mc.options.keyUp.setDown(true); });
        s.add(t + 60, mc -> s.shot(mc, "seiryu_d07_slither"));
        s.add(t + 62, mc -> mc.options.keyUp.setDown(false));
        s.add(t + 64, mc -> s.tap(SeiryuAbilities.SERPENTINE_FLIGHT));

        return techniques(s, t + 70);
    }

    /**
     * Every dragon technique, fired for real. For the coil crush a stationary
     * husk dummy is spawned 7 blocks away and removed again afterwards.
     */
    private static int techniques(AutoTest s, int start) {
        int t = start;
        // -- Blast Breath: charge, then release --------------------------------
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        s.add(t + 3, mc -> look(mc, 2));
        s.add(t + 4, mc -> s.press(SeiryuAbilities.BLAST_BREATH));
        s.add(t + 24, mc -> s.shot(mc, "seiryu_d08_breath_charge"));
        s.add(t + 34, mc -> s.release(SeiryuAbilities.BLAST_BREATH));
        s.add(t + 46, mc -> s.shot(mc, "seiryu_d09_breath_beam"));
        s.add(t + 48, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 58, mc -> s.shot(mc, "seiryu_d10_breath_front"));
        t += 100;

        // -- Bolo Breath: spit the meteors, watch them fall --------------------
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        s.add(t + 3, mc -> look(mc, 10));
        s.add(t + 2, mc -> s.press(SeiryuAbilities.BOLO_BREATH));
        s.add(t + 26, mc -> s.release(SeiryuAbilities.BOLO_BREATH));
        s.add(t + 30, mc -> s.shot(mc, "seiryu_d11_meteor_spit"));
        s.add(t + 32, mc -> look(mc, -8)); // up at the meteors
        s.add(t + 54, mc -> s.shot(mc, "seiryu_d12_meteors_falling"));
        s.add(t + 70, mc -> s.shot(mc, "seiryu_d13_meteors_impact"));
        t += 110;

        // -- Roar + Tail Whip ---------------------------------------------------
        s.add(t, mc -> s.refresh(mc, UoUoSeiryu.ID));
        s.add(t + 3, mc -> look(mc, 4));
        s.add(t + 2, mc -> s.tap(SeiryuAbilities.ROAR));
        s.add(t + 12, mc -> s.shot(mc, "seiryu_d14_roar"));
        t += 40;

        s.add(t, mc -> s.refresh(mc, UoUoSeiryu.ID));
        s.add(t + 3, mc -> look(mc, 55)); // look down
        s.add(t + 2, mc -> s.tap(SeiryuAbilities.TAIL_WHIP));
        s.add(t + 7, mc -> s.shot(mc, "seiryu_d15_tail_whip"));
        s.add(t + 13, mc -> s.shot(mc, "seiryu_d16_tail_whip_end"));

        // -- Coil crush on a stationary husk dummy -------------------------------
        s.add(t + 60, mc -> s.server(mc, p -> {
            Husk husk = EntityType.HUSK.create(p.serverLevel());
            if (husk != null) {
                // Placed seven blocks along +Z, the husk faces -Z at yaw 180, which points it back
                // toward the player.
                husk.moveTo(p.getX(), p.getY(), p.getZ() + 7.0, 180.0F, 0.0F);
                // Without AI the dummy stays where it was placed.
                husk.setNoAi(true);
                // The max health is raised before setHealth, because setHealth clamps to the
                // current maximum.
                husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
                husk.setHealth(400.0F);
                // The cleanup at t + 150 finds the dummy by this tag. If create returned null,
                // nothing is spawned and the cleanup finds nothing.
                husk.addTag("dravozo_autotest");
                p.serverLevel().addFreshEntity(husk);
            }
        }));
        s.add(t + 62, mc -> { s.refresh(mc, UoUoSeiryu.ID); });
        s.add(t + 65, mc -> look(mc, 20));
        s.add(t + 64, mc -> s.tap(SeiryuAbilities.TAIL_WHIP));
        s.add(t + 66, mc -> s.tap(SeiryuAbilities.TAIL_WHIP));
        s.add(t + 98, mc -> s.shot(mc, "seiryu_d17_coil_crush"));
        s.add(t + 100, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 106, mc -> s.shot(mc, "seiryu_d18_coil_crush_front"));
        s.add(t + 150, mc -> s.server(mc, p -> p.serverLevel().getEntities(EntityType.HUSK,
                        (Predicate<Husk>) h -> h.getTags().contains("dravozo_autotest"))
                .forEach(Entity::discard)));
        t += 152;

        // -- Dragon Twister, nine blocks up -------------------------------------------
        s.add(t, mc -> {
            s.refresh(mc, UoUoSeiryu.ID);
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            // The player is raised nine blocks before the technique. The key is then held from t +
            // 4 until t + 60.
            s.server(mc, p -> p.teleportTo(p.getX(), p.getY() + 9, p.getZ()));
        });
        s.add(t + 3, mc -> look(mc, 18));
        s.add(t + 4, mc -> s.press(SeiryuAbilities.DRAGON_TWISTER));
        s.add(t + 30, mc -> s.shot(mc, "seiryu_d19_twister"));
        s.add(t + 32, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 50, mc -> s.shot(mc, "seiryu_d20_twister_front"));
        s.add(t + 60, mc -> s.release(SeiryuAbilities.DRAGON_TWISTER));
        t += 80;

        // -- Thunder Storm: rise, call, rain ---------------------------------------
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        // A negative pitch looks up, so W is held for 37 ticks along an upward view before the
        // storm is called at t + 44.
        s.add(t + 3, mc -> { look(mc, -12); mc.options.keyUp.setDown(true); });
        s.add(t + 40, mc -> { mc.options.keyUp.setDown(false); look(mc, -14); });
        s.add(t + 44, mc -> s.tap(SeiryuAbilities.THUNDER_STORM));
        s.add(t + 54, mc -> s.shot(mc, "seiryu_d21_storm_call"));
        s.add(t + 82, mc -> s.shot(mc, "seiryu_d22_storm"));
        s.add(t + 84, mc -> look(mc, 12)); // look down as strikes fall
        s.add(t + 117, mc -> s.shot(mc, "seiryu_d23_storm_strikes"));

        // This leaves 93 ticks after the last screenshot at t + 117 before the caller's next
        // event.
        return t + 210;
    }

    /** Sets the player's pitch, current and previous, so it does not interpolate. */
    private static void look(Minecraft mc, float pitch) {
        // Nothing happens while there is no client player.
        if (mc.player != null) {
            mc.player.setXRot(pitch);
            // xRotO is the previous-tick pitch. Setting it as well stops the frame from blending
            // in from the old angle.
            mc.player.xRotO = pitch;
        }
    }

    /**
     * Hybrid form: front, side, other side and back shots by turning the body,
     * then a Draconic Cataclysm leap, then first-person shots of the claw and
     * the club. Uses body yaw only, so the third-person camera stays put.
     */
    private static int hybrid(AutoTest s, int start) {
        int t = start;

        // -- Walk around the form (body yaw spins, camera stays in front) ------
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.THIRD_PERSON_FRONT); });
        s.add(t + 10, mc -> s.shot(mc, "seiryu_h00_front"));
        // The offset is relative to the head yaw, so 70 and -70 show opposite sides and 0 lines
        // the body up with the view again.
        s.add(t + 12, mc -> turnBody(mc, 70));
        s.add(t + 16, mc -> s.shot(mc, "seiryu_h01_side"));
        s.add(t + 18, mc -> turnBody(mc, -70));
        s.add(t + 22, mc -> s.shot(mc, "seiryu_h02_other_side"));
        s.add(t + 24, mc -> { turnBody(mc, 0); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        s.add(t + 30, mc -> s.shot(mc, "seiryu_h03_back"));
        t += 34;

        // -- Draconic Cataclysm: leap, then smash
        s.add(t, mc -> { s.refresh(mc, UoUoSeiryu.ID); s.camera(mc, CameraType.THIRD_PERSON_BACK); });
        // Step back two blocks with a fixed facing just before the technique fires.
        s.add(t + 28, mc -> {
            s.refresh(mc, UoUoSeiryu.ID);
            // This moves the player 2 blocks toward -Z and fixes yaw 180 (facing -Z) and pitch 12,
            // so the leap always starts from a set position and direction.
            s.server(mc, p -> p.teleportTo(p.serverLevel(),
                    p.getX(), p.getY(), p.getZ() - 2.0, 180.0F, 12.0F));
        });
        s.add(t + 30, mc -> s.tap(SeiryuAbilities.DRACONIC_CATACLYSM));
        s.add(t + 46, mc -> s.shot(mc, "seiryu_h09_cataclysm_air"));
        s.add(t + 62, mc -> s.shot(mc, "seiryu_h10_cataclysm_smash"));
        t += 90;

        // -- First person: bare claw, then the club -------------------------------
        s.add(t - 4, mc -> s.server(mc, p -> FormManager.request(p, "hybrid", FormManager.Reason.COMMAND)));
        s.add(t, mc -> {
            s.refresh(mc, UoUoSeiryu.ID);
            s.camera(mc, CameraType.FIRST_PERSON);
            // An empty main hand is needed for the bare-claw shots.
            s.server(mc, p -> p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY));
        });
        s.add(t + 8, mc -> s.shot(mc, "seiryu_h13_fp_claw"));
        // The shot 3 ticks after the swing catches the arm mid-motion.
        s.add(t + 10, mc -> { if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND); });
        s.add(t + 13, mc -> s.shot(mc, "seiryu_h14_fp_claw_swing"));
        // Put the iron club back in hand for the club shot.
        s.add(t + 16, mc -> s.server(mc, p ->
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SeiryuItems.HASSAIKAI.get()))));
        s.add(t + 24, mc -> s.shot(mc, "seiryu_h15_fp_club"));
        return t + 26;
    }

    /** Rotates only the player's body; the camera stays put. */
    private static void turnBody(Minecraft mc, float offset) {
        if (mc.player != null) {
            mc.player.yBodyRot = mc.player.getYRot() + offset;
            // Matching the previous body yaw stops the renderer from blending in from the old
            // angle.
            mc.player.yBodyRotO = mc.player.yBodyRot;
        }
    }
}
