package com.dravozo.fruits.gura_gura.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.registry.DFAttachments;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Replay playback check. Three blows are cast in the world and their times noted; then the world is
 * left, and {@link Viewer} opens the newest ReplayMod recording through reflection and drives it:
 * <ol>
 *   <li>play from shortly before the first blow, with a screenshot at each blow;</li>
 *   <li>jump back to the first blow and keep playing;</li>
 *   <li>jump to the second blow and pause;</li>
 *   <li>close the replay and stop the client.</li>
 * </ol>
 */
public final class ReplayCheck extends CaptureStage {

    /**
     * The order fixes CAST indices: playback jumps to the first and second blow and ends after the
     * last.
     */
    private static final String[] BLOWS = {"kaishin", "kabutowari", "gekishin"};

    /** Wall-clock time (ms) the player joined, estimated from its tick count. */
    private static long joined;
    /** Join-relative time (ms) of each blow; rebased to replay time once the replay opens. */
    private static final long[] CAST = new long[BLOWS.length];
    /** Join-relative time (ms) the world was left. */
    private static long left;
    /** Height of the stage, for the replay camera. */
    private static double stageY;

    public ReplayCheck() {
        super("vfx_rp_");
    }

    @Override
    protected ResourceLocation fruit() {
        return GuraGura.ID;
    }

    @Override
    protected void setup(ServerPlayer gura) {
        DFAttachments.data(gura).setMastery(10);
        command(gura, "time set 6000");
    }

    @Override
    protected void onReset(ServerPlayer gura) {
        PlayerFruitData data = DFAttachments.data(gura);
        data.clearCooldowns();
        data.setEnergy(Mastery.maxEnergy(data));
    }

    // ─── Recording side ───────────────────────────────────────────────────

    /** One structured line per event, under the suite's own prefix. */
    static void log(String message, Object... args) {
        DravoZo.LOGGER.info("[dravozo autotest] replay: " + message, args);
    }

    @Override
    protected int takes(AutoTest s, int t) {
        s.add(t, mc -> {
            // Ticks count as 50 ms, as at 20 ticks per second; 600 ticks put the join 30 000 ms
            // back. This holds only if the server kept full speed.
            joined = System.currentTimeMillis() - mc.player.tickCount * 50L;
            stageY = s.origin().getY();
            log("recording since {} ms ago", System.currentTimeMillis() - joined);
        });
        t += 20;

        for (int i = 0; i < BLOWS.length; i++) {
            int n = i;
            t = take(s, t, 20, none(), 0,
                    p -> castAbility(p, "dravozo:gura_gura/" + BLOWS[n], 1),
                    rig(14.0, 135.0F, 14.0F, 0.5), 60,
                    c -> {
                        // Stamped at the cast tick, join-relative like left, so the rebase after
                        // opening only needs their difference.
                        s.add(c, mc -> CAST[n] = System.currentTimeMillis() - joined);
                        shot(s, c + 9, "live_" + BLOWS[n]);
                    });
        }

        // Viewer is registered before disconnecting so it already receives frames on the title
        // screen it waits for.
        s.add(t + 10, mc -> {
            left = System.currentTimeMillis() - joined;
            log("blows at {} ms, world left at {} ms (join-relative)", Arrays.toString(CAST), left);
            CaptureRig.off();
            mc.options.hideGui = true;
            NeoForge.EVENT_BUS.register(Viewer.class);
            mc.level.disconnect();
            mc.disconnect(new TitleScreen());
        });
        // The remaining steps run per rendered frame in Viewer, not on this tick schedule.
        return t + 400;
    }

    // ─── Playback side ───────────────────────────────────────────────────

    /** Drives ReplayMod's playback through reflection, one step per rendered frame. */
    public static final class Viewer {
        /**
         * STARTED is taken when Viewer is first initialized. The 10-minute timeout and the 120 s
         * recording window both count from it.
         */
        private static final long TIMEOUT_MS = 600_000L, STARTED = System.currentTimeMillis();
        private static Object handler;
        private static File replay;
        /**
         * Starting at -1, the first size check always records a size and waits.
         */
        private static long size = -1, stableSince;
        private static long openedAt;
        /**
         * 0 wait, then play from before the first blow · 1 play through the blows · 2 back at the
         * first blow · 3 paused at the second · 4 close the replay · then stop the client.
         */
        private static int stage;
        private static long stageAt;
        private static int frames;
        private static final boolean[] PLAYED = new boolean[BLOWS.length];

        @SubscribeEvent
        public static void onFrame(RenderFrameEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            long now = System.currentTimeMillis();
            try {
                if (now - STARTED > TIMEOUT_MS) {
                    log("timed out in stage {}", stage);
                    mc.stop();
                } else if (handler == null) {
                    waitAndOpen(mc, now);
                } else {
                    step(mc, now);
                }
            } catch (Exception e) {
                DravoZo.LOGGER.error("[dravozo autotest] replay: stage {} failed", stage, e);
                mc.stop();
            }
        }

        private static void next(long now) {
            stage++;
            stageAt = now;
            frames = 0;
        }

        /** Advances the playback script by one frame; {@code ts} is the replay clock for this frame. */
        private static void step(Minecraft mc, long now) {
            // The first step after next() sees frames == 1.
            frames++;
            // Keep the replay camera pinned once playback has started.
            if (stage > 0) {
                place();
            }
            // Read once before the switch, so a jump in this frame does not affect the checks
            // against ts.
            long ts = sender("currentTimeStamp");
            switch (stage) {

                case 0 -> {
                    // Give the replay four seconds to load, then play from 1.5 s before the first blow.
                    if (now - openedAt > 4_000) {
                        jump(CAST[0] - 1_500);
                        place();
                        setSpeed(1.0);
                        log("playing from {} ms", sender("currentTimeStamp"));
                        next(now);
                    }
                }

                case 1 -> {
                    unpause();
                    for (int i = 0; i < BLOWS.length; i++) {
                        // Each blow is shot once, 450 ms after it. A long frame can pass several
                        // blows and shoot them together.
                        if (!PLAYED[i] && ts >= CAST[i] + 450) {
                            PLAYED[i] = true;
                            shot("play_" + BLOWS[i]);
                        }
                    }
                    if (ts >= CAST[BLOWS.length - 1] + 2_000) {
                        long t0 = System.nanoTime();
                        jump(CAST[0] + 450);
                        place();
                        setSpeed(1.0);
                        log("jumped back to {} ms in {} ms", sender("currentTimeStamp"), (System.nanoTime() - t0) / 1_000_000L);
                        next(now);
                    } else if (now - stageAt > 30_000) {
                        log("replay stuck at {} ms (paused = {})", ts, call(call(handler, "getReplaySender"), "paused"));
                        next(now);
                    }
                }

                case 2 -> {
                    unpause();
                    // Taken on the third frame after the jump back.
                    if (frames == 3) {
                        shot("back_first");
                    }
                    // Advances at 1 200 ms past the first blow, or after 10 s of wall time.
                    if (ts >= CAST[0] + 1_200 || now - stageAt > 10_000) {
                        shot("back_later");
                        jump(CAST[1] + 450);
                        place();
                        // Speed 0 holds playback at the second blow for the two pause shots.
                        setSpeed(0.0);
                        next(now);
                    }
                }

                case 3 -> {
                    if (frames == 10) {
                        shot("pause_a");
                    }
                    if (now - stageAt > 2_500) {
                        shot("pause_b");
                        log("paused at {} ms", ts);
                        next(now);
                    }
                }

                case 4 -> {
                    if (now - stageAt > 1_500) {
                        log("done");
                        call(handler, "endReplay");
                        next(now);
                    }
                }

                default -> {
                    if (now - stageAt > 3_000) {
                        mc.stop();
                    }
                }
            }
        }

        private static void waitAndOpen(Minecraft mc, long now) throws Exception {
            // Only from the title screen, once the world has been left.
            if (mc.level != null || !(mc.screen instanceof TitleScreen)) {
                return;
            }
            if (replay == null) {
                Object core = Class.forName("com.replaymod.core.ReplayMod").getField("instance").get(null);
                Object folders = core.getClass().getField("folders").get(core);
                Path dir = (Path) folders.getClass().getMethod("getReplayFolder").invoke(folders);
                File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".mcpr"));
                // A missing folder lists as null and is treated as empty, so the search repeats
                // every frame.
                for (File f : files == null ? new File[0] : files) {
                    // Picks the newest recording modified no earlier than 120 s before STARTED.
                    if (f.lastModified() >= STARTED - 120_000 && (replay == null || f.lastModified() > replay.lastModified())) {
                        replay = f;
                    }
                }
                if (replay == null) {
                    return;
                }
            }
            // Wait until the file size has held still for two seconds before opening it.
            if (replay.length() != size) {
                size = replay.length();
                stableSince = now;
                return;
            }
            if (now - stableSince < 2_000) {
                return;
            }
            log("opening {} ({} KB)", replay.getName(), size / 1024);

            Object rr = Class.forName("com.replaymod.replay.ReplayModReplay").getField("instance").get(null);
            rr.getClass().getMethod("startReplay", File.class).invoke(rr, replay);
            // Once handler is set, onFrame no longer calls this method, so the rebase below runs
            // once.
            handler = rr.getClass().getMethod("getReplayHandler").invoke(rr);
            openedAt = now;

            // Rebase the blow times from join-relative to replay time, counting back from the end.
            long duration = ((Number) call(handler, "getReplayDuration")).longValue();
            for (int i = 0; i < CAST.length; i++) {
                // This assumes the recording ends when the world was left. Example: duration 95
                // 000, left 80 000 and a blow at 62 000 give 95 000 − 18 000 = 77 000.
                CAST[i] = duration - (left - CAST[i]);
            }
            log("replay open, {} ms long, blows at {} ms", duration, Arrays.toString(CAST));
        }

        /**
         * Calls a public no-argument method by name. Reflection failures become unchecked so
         * onFrame can catch them.
         */
        private static Object call(Object o, String name) {
            try {
                Method m = o.getClass().getMethod(name);
                return m.invoke(o);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static long sender(String getter) {
            return ((Number) call(call(handler, "getReplaySender"), getter)).longValue();
        }

        private static void jump(long ms) {
            try {
                Method m = handler.getClass().getMethod("doJump", int.class, boolean.class);
                // Negative targets are clamped to 0; the replay time is passed as int
                // milliseconds.
                m.invoke(handler, (int) Math.max(0, ms), true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void unpause() {
            // Called every frame in stages 1 and 2; it only acts when playback is paused.
            if ((Boolean) call(call(handler, "getReplaySender"), "paused")) {
                setSpeed(1.0);
            }
        }

        private static void setSpeed(double v) {
            try {
                Object sender = call(handler, "getReplaySender");
                Method m = sender.getClass().getMethod("setReplaySpeed", double.class);
                m.invoke(sender, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Pins the replay camera to a fixed point and rotation over the stage. */
        private static void place() {
            Object camera = call(handler, "getCameraEntity");
            // Until the replay has a camera entity, placing is skipped and retried on the next
            // frame.
            if (camera == null) {
                return;
            }
            try {
                // World x and z are fixed; only the height follows the stage. Yaw 135 and pitch 14
                // match the live takes' rig.
                camera.getClass().getMethod("setCameraPosition", double.class, double.class, double.class)
                        .invoke(camera, 10.4, stageY + 4.0, 7.5);
                camera.getClass().getMethod("setCameraRotation", float.class, float.class, float.class)
                        .invoke(camera, 135.0F, 14.0F, 0.0F);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void shot(String name) {
            Minecraft mc = Minecraft.getInstance();
            // The time is read when the shot is requested; the log line comes from the screenshot
            // callback.
            long ts = sender("currentTimeStamp");
            Screenshot.grab(mc.gameDirectory, "vfx_rp_" + name + ".png", mc.getMainRenderTarget(),
                    msg -> log("screenshot {} at {} ms", name, ts));
        }

        private Viewer() {
        }
    }
}
