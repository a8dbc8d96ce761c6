package com.dravozo.client.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

/**
 * Audio duck: lowers the ambient, weather and music sources while an effect requests it.
 */
public final class VfxAudio {

    private static final SoundSource[] DUCKED =
            {SoundSource.AMBIENT, SoundSource.WEATHER, SoundSource.MUSIC};

    private static float duck;
    private static float wanted;
    private static float applied;

    /** Request a duck this tick; the strongest wins. */
    public static void duck(float amount) {
        // Clamped to at most 1, and only the largest request in a tick counts. tick resets the
        // request, so an effect must call this every tick to hold the duck.
        wanted = Math.max(wanted, Math.min(1f, amount));
    }

    /** Volume multiplier for the given source (1 when unaffected). */
    public static float factor(SoundSource source) {
        if (duck <= 0f) return 1f;
        for (SoundSource ducked : DUCKED) {
            if (ducked == source) return 1f - duck;
        }
        return 1f;
    }

    /**
     * Eases the duck toward this tick's request and pushes the changed volumes to the sound
     * manager.
     */
    public static void tick() {
        // Eases 20% of the gap per tick while deepening and 8% while releasing. Example: a steady
        // request of 1 gives 0.2, 0.36, 0.488.
        duck += (wanted - duck) * (wanted > duck ? 0.2f : 0.08f);
        // Snaps to exactly 0 so factor returns 1 and the final volume push below fires.
        if (wanted == 0f && duck < 0.01f) duck = 0f;
        wanted = 0;
        // Re-pushes volumes only when the duck has moved more than 0.02 since the last push, plus
        // once on reaching 0. This avoids an update every tick.
        if (Math.abs(duck - applied) > 0.02f || (duck == 0f && applied != 0f)) {
            applied = duck;
            Minecraft mc = Minecraft.getInstance();
            for (SoundSource source : DUCKED) {
                mc.getSoundManager().updateSourceVolume(source, mc.options.getSoundSourceVolume(source));
            }
        }
    }

    public static void reset() {
        wanted = 0;
        duck = 0;
        if (applied != 0f) {
            applied = 0f;
            Minecraft mc = Minecraft.getInstance();
            for (SoundSource source : DUCKED) {
                mc.getSoundManager().updateSourceVolume(source, mc.options.getSoundSourceVolume(source));
            }
        }
    }

    private VfxAudio() {
    }
}
