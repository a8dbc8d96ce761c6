package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.registry.DFAttachments;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Capture stage for the hybrid form's charged jump: straight up, forward,
 * first person and off burning ground, then clips, a LOW comparison and
 * frame-rate runs. With {@code look} set it stops after the stills.
 */
public final class JumpCapture extends CaptureStage {

    /** Tick rate for the still takes. */
    private static final int STILL_RATE = 8;

    /** Tick rate for the clip takes. */
    private static final int CLIP_RATE = 5;

    /** Ticks the charge is held before jump is released. */
    private static final int RELEASE = 33;

    /**
     * When set, takes() returns after the fire take and skips clips, the comparison and frame-rate
     * runs.
     */
    private final boolean look;

    public JumpCapture(boolean look) {
        super("vfx_j_");
        this.look = look;
    }

    @Override
    protected ResourceLocation fruit() {
        return UoUoSeiryu.ID;
    }

    @Override
    protected void setup(ServerPlayer player) {
        DFAttachments.data(player).setMastery(10);
        FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);
        // Noon.
        command(player, "time set 6000");
    }

    @Override
    protected void onReset(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        // Cooldowns cleared and energy refilled, so every take charges from the same state.
        data.clearCooldowns();
        data.setEnergy(Mastery.maxEnergy(data));

        // Back to hybrid between takes.
        if (!UoUoSeiryu.isIn(player, "hybrid")) {
            FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);
        }

        // Put out any fire left from the fire-jump take.
        player.clearFire();
        // Release any keys still held from a take.
        Minecraft.getInstance().execute(JumpCapture::keysUp);
    }

    private static void keysUp() {
        Minecraft mc = Minecraft.getInstance();
        mc.options.keyShift.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keyUp.setDown(false);
    }

    /**
     * The charged jump as key presses from tick {@code release}: shift and
     * jump held for RELEASE ticks, with forward pressed just before the
     * release when {@code forward} is set.
     */
    private static void keys(AutoTest test, int release, boolean forward) {
        test.add(release, mc -> {
            mc.options.keyShift.setDown(true);
            mc.options.keyJump.setDown(true);
        });
        if (forward) {
            test.add(release + RELEASE - 2, mc -> mc.options.keyUp.setDown(true));
        }
        test.add(release + RELEASE, mc -> mc.options.keyJump.setDown(false));
        test.add(release + RELEASE + 1, mc -> mc.options.keyShift.setDown(false));
        if (forward) {
            test.add(release + RELEASE + 12, mc -> mc.options.keyUp.setDown(false));
        }
    }

    /** Netherrack and fire in front of the start spot for the fire-jump take. */
    private static void fire(AutoTest test, ServerPlayer host) {
        ServerLevel level = host.serverLevel();
        int y = test.origin().getY();
        for (int x = -1; x <= 1; x++) {
            for (int z = -4; z <= -2; z++) {
                level.setBlock(new BlockPos(x, y - 1, z), Blocks.NETHERRACK.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, y, z), Blocks.FIRE.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Undoes fire(): clears the fire and puts stone bricks back under the same 3x3 patch.
     */
    private static void unfire(AutoTest test, ServerPlayer host) {
        ServerLevel level = host.serverLevel();
        int y = test.origin().getY();
        for (int x = -1; x <= 1; x++) {
            for (int z = -4; z <= -2; z++) {
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, y - 1, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
        }
    }

    private void still(AutoTest test, int tick, String id) {
        test.add(tick, mc -> test.shot(mc, id));
    }

    @Override
    protected int takes(AutoTest test, int start) {
        // Keep the dummy out of the shot.
        Consumer<ServerPlayer> onTheFloor = player -> dummyTo(test, player, -40.0);
        Consumer<ServerPlayer> noSetup = player -> {
        };
        Consumer<Minecraft> front = rig(17, 125f, 6f, 0.5);
        Consumer<Minecraft> side = rig(15, 95f, 6f, 0.5);
        // Length of one jump take, in ticks.
        int span = 103;

        // A. Vertical charge.
        start += 40;
        int t = take(test, start, STILL_RATE, onTheFloor, 0, noSetup, front, span, c -> {
            keys(test, c, false);
            for (int k = 0; k <= span; k += 3) {
                still(test, c + k, String.format("vfx_jup_seq_%03d", k));
            }
        });

        // B. Forward charged jump.
        t = take(test, t, STILL_RATE, onTheFloor, 0, noSetup, side, span, c -> {
            keys(test, c, true);
            for (int k = 0; k <= span; k += 3) {
                still(test, c + k, String.format("vfx_jfw_seq_%03d", k));
            }
        });

        // C. First person for takeoff framing.
        t = take(test, t, STILL_RATE, onTheFloor, 0, noSetup, firstPerson(), span, c -> {
            keys(test, c, true);
            for (int k : new int[]{10, 28, 34, 37, 45, 57, 73}) {
                still(test, c + k, String.format("vfx_jfw_fp_%03d", k));
            }
        });

        // D. Standing in fire, third then first person.
        test.add(t, mc -> test.server(mc, player -> fire(test, player)));
        // Normal tick rate. The view switches to first person at c + 26, between the two stills.
        t = take(test, t + 2, 20, onTheFloor, 0, noSetup,
                rig(6, 140f, 8f, 0.4), 50, c -> {
                    still(test, c + 20, "vfx_jfi_third");
                    test.add(c + 26, mc -> firstPerson().accept(mc));
                    still(test, c + 34, "vfx_jfi_first");
                });
        // The fire is cleared before any later take, so later takes don't start in flames.
        test.add(t, mc -> test.server(mc, player -> unfire(test, player)));
        t += 2;

        if (look) {
            return t;
        }

        // E. Clips, forward and vertical.
        t = take(test, t, CLIP_RATE, onTheFloor, 0, noSetup, side, span + 20, c -> {
            keys(test, c, true);
            // The clip starts two ticks after shift and jump go down.
            test.add(c + 2, mc -> VfxCapture.clip("vfx_jfw_clip", 160, 40.0 / 60));
        });
        t = take(test, t, CLIP_RATE, onTheFloor, 0, noSetup, front, span + 20, c -> {
            keys(test, c, false);
            test.add(c + 2, mc -> VfxCapture.clip("vfx_jup_clip", 160, 40.0 / 60));
        });

        // F. LOW comparison.
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(test, t + 2, STILL_RATE, onTheFloor, 0, noSetup, side, span, c -> {
            keys(test, c, true);
            for (int k : new int[]{20, 34, 45, 73}) {
                still(test, c + k, String.format("vfx_jfw_cmp_low_%03d", k));
            }
        });

        // G. Frame-rate runs, LOW then ULTRA.
        t = take(test, t + 2, 20, onTheFloor, 0, noSetup, side, span + 10, c -> {
            keys(test, c, true);
            test.add(c, mc -> VfxCapture.fps("LOW hybrid charged jump"));
            // The window covers the jump's full span. The take runs 10 ticks longer so fpsEnd
            // lands inside it.
            test.add(c + span, mc -> VfxCapture.fpsEnd());
        });
        // Also leaves quality at ULTRA for whatever runs after this stage.
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(test, t + 2, 20, onTheFloor, 0, noSetup, side, span + 10, c -> {
            keys(test, c, true);
            test.add(c, mc -> VfxCapture.fps("ULTRA hybrid charged jump"));
            test.add(c + span, mc -> VfxCapture.fpsEnd());
        });

        return t;
    }
}
