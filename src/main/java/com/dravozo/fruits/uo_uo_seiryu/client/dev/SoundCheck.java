package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.registry.DFAttachments;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Logs every sound played during breath takes in hybrid and dragon form, with volume, pitch, audible range and
 * distance from the camera.
 * <p>
 * No pixels are taken; the log is the output.
 */
public final class SoundCheck extends CaptureStage {

    /**
     * Static and toggled only by mark, so sounds played outside a take are never logged.
     */
    private static boolean logging;

    public SoundCheck() {
        super("vfx_snd_");
        NeoForge.EVENT_BUS.addListener(SoundCheck::onSound);
    }

    /** Log a played sound while a take is being recorded, flagging it when the camera is beyond its audible range. */
    private static void onSound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (!logging || s == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Resolving fills in the sound so its attenuation distance can be read; if it is still
        // null, range is -1.
        if (s.getSound() == null) s.resolve(mc.getSoundManager());
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Relative sounds play at the listener, so their distance counts as 0.
        double d = s.isRelative() ? 0 : cam.distanceTo(new Vec3(s.getX(), s.getY(), s.getZ()));
        // Range is max(volume, 1) × attenuation distance. With volume 4 and attenuation 16 that is
        // 64; a volume of 0.5 still gives 16.
        float range = s.getSound() == null ? -1 : Math.max(s.getVolume(), 1f) * s.getSound().getAttenuationDistance();
        DravoZo.LOGGER.info("[sound] {} vol {} pitch {} range {} dist {} {}",
                s.getLocation(), String.format("%.2f", s.getVolume()), String.format("%.2f", s.getPitch()),
                String.format("%.0f", range), String.format("%.1f", d), d > range && range > 0 ? "OUT OF RANGE" : "");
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

    private static Consumer<ServerPlayer> into(String form, double lift) {
        return p -> {
            FormManager.request(p, form, FormManager.Reason.COMMAND);
            PlayerFruitData data = DFAttachments.data(p);
            data.clearCooldowns();
            data.setEnergy(Mastery.maxEnergy(data));
            // The player is lifted straight up in place and faces yaw 180 with a slight downward
            // pitch.
            p.teleportTo(p.serverLevel(), p.getX(), p.getY() + lift, p.getZ(), 180f, 20f);
        };
    }

    private static Consumer<Minecraft> own() {
        return mc -> {
            CaptureRig.off();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        };
    }

    /** Bracket one take's sounds so the log reads as a list of takes rather than a stream. */
    private static void mark(AutoTest s, int tick, String what, boolean on) {
        s.add(tick, mc -> {
            logging = on;
            DravoZo.LOGGER.info("[sound] ---- {} {}", what, on ? "start" : "end");
        });
    }

    @Override
    protected int takes(AutoTest s, int t) {
        t += 40;
        int[] at = {t};

        // 1. Hybrid form, blast breath.
        at[0] = take(s, at[0], 20, into("hybrid", 0), 20,
                p -> castAbility(p, "dravozo:uo_uo_seiryu/blast_breath", 30), own(), 140, c -> {
                    // Logging opens two ticks before c and closes two ticks short of the 140
                    // passed to take.
                    mark(s, c - 2, "hybrid bolo breath", true);
                    mark(s, c + 138, "hybrid bolo breath", false);
                });

        // 2. Dragon form lifted 16 blocks, blast breath.
        at[0] = take(s, at[0], 20, into("dragon", 16), 40,
                p -> castAbility(p, "dravozo:uo_uo_seiryu/blast_breath", 30), own(), 200, c -> {
                    // Same bracket as the first take, scaled to 200.
                    mark(s, c - 2, "dragon bolo breath", true);
                    mark(s, c + 198, "dragon bolo breath", false);
                });

        // 3. Dragon form lifted 14 blocks, bolo breath.
        at[0] = take(s, at[0], 20, into("dragon", 14), 40,
                p -> castAbility(p, "dravozo:uo_uo_seiryu/bolo_breath", 30), own(), 160, c -> {
                    // Same bracket as the first take, scaled to 160.
                    mark(s, c - 2, "dragon meteors", true);
                    mark(s, c + 158, "dragon meteors", false);
                });

        return at[0];
    }
}
