package com.dravozo.mobs.pirate.item;

import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.Pirates;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Rig-derived sound cues for the reload riggings: one cue per hand event,
 * at the tick listed for that event in {@link PirateClips}.
 */
public final class ReloadCues {
    /**
     * Plays the cue, if any, for one drill tick of the given reload clip.
     */
    public static void sound(Entity at,
                             int action, int tick, SoundSource source,
                             boolean firing) {
        // An index outside the clip table, or a clip whose HALF_COCK is negative, has no cues and
        // plays nothing.
        if (action < 0 || action >= PirateClips.NAMES.length
                || PirateClips.HALF_COCK[action] < 0) {
            return;
        }
        SoundEvent sound = null;
        float volume = 0.6F;
        float pitch = 1.0F;
        // The events are tested in this order, so when two share a tick only the first match
        // sounds. The hammer HIT plays only while firing.
        if (tick == PirateClips.HALF_COCK[action] || tick == PirateClips.PAN_SHUT[action]) {
            sound = Pirates.GUN_CLICK.get();
            volume = 0.5F;
            pitch = 1.3F;
        } else if (tick == PirateClips.PRIME[action]) {
            sound = Pirates.GUN_POUR.get();
            volume = 0.3F;
            pitch = 1.5F;
        } else if (tick == PirateClips.POUR[action]) {
            sound = Pirates.GUN_POUR.get();
        } else if (tick == PirateClips.ROD_OUT[action] || tick == PirateClips.ROD_IN[action]) {
            sound = Pirates.GUN_RAM.get();
            volume = 0.3F;
            pitch = 1.7F;
        } else if (tick == PirateClips.RAM_1[action] || tick == PirateClips.RAM_2[action]) {
            sound = Pirates.GUN_RAM.get();
            volume = 0.7F;
            pitch = action == 6 ? 1.3F : 1.0F; // pistol: the small ramrod
        } else if (firing && tick == PirateClips.HIT[action]) {
            sound = Pirates.GUN_CLICK.get();
            volume = 0.9F;
        }
        if (sound != null) {
            at.level().playSound(null, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
        }
    }

    /** The clip index of the detailed rig for the gun. */
    public static int action(boolean musket) {
        // The pistol uses clip 6 and the musket clip 8. The ramrod pitch check in sound() relies
        // on 6 being the pistol.
        return musket ? 8 : 6;
    }

    /**
     * The rig frame for a number of used ticks out of the full drill length,
     * clamped to the clip.
     */
    public static float drillTick(boolean musket, float used, int total) {
        int action = action(musket);
        // Example: used 10 of total 40 with a 60-frame clip gives 0.25 × 60 = 15. The fraction
        // clamps to 0..1, and a total of 0 is treated as 1.
        return Math.max(0.0F, Math.min(1.0F, used / Math.max(1, total))) * PirateClips.LENGTH[action];
    }

    private ReloadCues() {
    }
}
