package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.camera.ShoulderCamera;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.registry.DFAttachments;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Capture stage for the over-the-shoulder camera: the perspective cycle, a shoulder swap, walls beside and behind the player, aiming and the hybrid form.
 */
public final class ShoulderCapture extends CaptureStage {
    public ShoulderCapture() {
        super("vfx_sh_");
    }

    @Override
    protected ResourceLocation fruit() {
        return UoUoSeiryu.ID;
    }

    @Override
    protected void setup(ServerPlayer p) {
        DFAttachments.data(p).setMastery(10);
        command(p, "time set 6000");
    }

    @Override
    protected void onReset(ServerPlayer p) {
        PlayerFruitData data = DFAttachments.data(p);
        data.clearCooldowns();
        // The energy is refilled to the mastery-derived maximum, and cooldowns are cleared, so
        // every take can cast.
        data.setEnergy(Mastery.maxEnergy(data));
    }

    private static void log(String message) {
        DravoZo.LOGGER.info("[dravozo autotest] shoulder: {}", message);
    }

    /** One F5 press, then a log of the camera state two ticks later. */
    private static void f5(AutoTest s, int tick) {
        // Goes through the bound perspective key mapping, the same path as a real keypress, not a
        // direct camera set.
        s.add(tick, mc -> KeyMapping.click(mc.options.keyTogglePerspective.getKey()));
        // Logged two ticks later so the toggle has taken effect.
        s.add(tick + 2, mc -> log("F5 -> " + ShoulderCamera.describe()));
    }

    /** Build (or tear down) a four-block-tall stone brick wall, either at the side or behind. */
    private static void wall(AutoTest s, ServerPlayer p, boolean side, boolean build) {
        ServerLevel level = p.serverLevel();
        int y = s.origin().getY();
        // Tearing down writes air over the same 36 positions.
        var state = build ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState();
        for (int h = 0; h < 4; h++)
            for (int i = -4; i <= 4; i++)
                level.setBlock(side ? new BlockPos(1, y + h, i - 2) : new BlockPos(i, y + h, -2), state, 2);
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // Does nothing; passed to take where no client-side action is wanted.
        Consumer<Minecraft> keep = mc -> {
        };
        t += 20;

        // Open in first person, then cycle the perspectives with the real toggle and log each step.
        s.add(t, mc -> {
            mc.options.hideGui = false;
            CaptureRig.off();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Forced to the right so the perspective cycle starts from a known side.
            CoreClientConfig.SHOULDER_SIDE.set(CoreClientConfig.ShoulderSide.RIGHT);
            log("start " + ShoulderCamera.describe());
        });
        // Seven presses at t+10 through t+70, the last logged at t+72; the advance of 80 clears
        // them.
        for (int i = 1; i <= 7; i++) f5(s, t + 10 * i);
        t += 80;

        // ---- Open field: right shoulder, then a mid-take swap to the left. ----
        t = take(s, t, 20, none(), 0, none(), keep, 30, c -> shot(s, c + 20, "right"));
        t = take(s, t, 20, none(), 0, none(), keep, 30, c -> {
            s.add(c + 2, mc -> CoreClientConfig.SHOULDER_SIDE.set(CoreClientConfig.ShoulderSide.LEFT));
            shot(s, c + 4, "swap_mid"); // two ticks after the swap
            shot(s, c + 20, "left");
            // Back to the right so the following takes start on the same side as the first.
            s.add(c + 26, mc -> CoreClientConfig.SHOULDER_SIDE.set(CoreClientConfig.ShoulderSide.RIGHT));
        });

        // ---- Wall at the player's side. ----
        t = take(s, t, 20, p -> wall(s, p, true, true), 4, none(), keep, 30, c -> shot(s, c + 20, "wall_side"));

        // ---- Wall directly behind; logs whether the own model is hidden. ----
        s.add(t, mc -> s.server(mc, p -> wall(s, p, true, false))); // tear down the side wall
        // The side wall is cleared at t; this take starts two ticks later.
        t = take(s, t + 2, 20, p -> wall(s, p, false, true), 4, none(), keep, 30, c -> {
            shot(s, c + 20, "wall_back");
            s.add(c + 21, mc -> log("wall_back: own model hidden = " + ShoulderCamera.hideModel()));
        });
        // Removes the back wall so later takes stand in the open again.
        s.add(t, mc -> s.server(mc, p -> wall(s, p, false, false)));

        // ---- Blast breath fired from the shoulder with aim debugging on; logs the crosshair point, eye and look. ----
        t = take(s, t + 2, 20, none(), 0, p -> {
            // Switched off again at c+36 inside the same take.
            AimHelper.debug = true;
            castAbility(p, "dravozo:uo_uo_seiryu/blast_breath", 10);
        }, keep, 40, c -> {
            // Logged one tick before c, ahead of the first shot.
            s.add(c - 1, mc -> log("crosshair point " + ShoulderCamera.crosshairPoint(mc, mc.player)
                    + ", eye " + mc.player.getEyePosition() + ", look " + mc.player.getLookAngle()));
            shot(s, c + 11, "aim");
            shot(s, c + 14, "aim_late");
            s.add(c + 36, mc -> AimHelper.debug = false);
        });

        // ---- Hybrid form from the shoulder. ----
        s.add(t, mc -> s.server(mc, p -> com.dravozo.core.form.FormManager.request(p, "hybrid",
                com.dravozo.core.form.FormManager.Reason.COMMAND)));
        // The form request sits 60 ticks ahead of the take so the change can finish before the
        // first frame.
        t = take(s, t + 60, 20, none(), 0, none(), keep, 50, c -> shot(s, c + 40, "hybrid"));
        // Reverted after the take; the next take is also held off 60 ticks.
        s.add(t, mc -> s.server(mc, p -> com.dravozo.core.form.FormManager.revert(p,
                com.dravozo.core.form.FormManager.Reason.COMMAND)));

        // ---- Right shoulder again, then leave with the perspective toggle. ----
        t = take(s, t + 60, 20, none(), 0, none(), keep, 40, c -> {
            shot(s, c + 20, "right_again");
            // The toggle at c+24 and the shot two ticks later catch the camera on its way out.
            s.add(c + 24, mc -> KeyMapping.click(mc.options.keyTogglePerspective.getKey()));
            shot(s, c + 26, "leaving");
        });
        s.add(t, mc -> log("after the slide in " + ShoulderCamera.describe()));
        return t + 2;
    }
}
