// Stand-in for Minecraft's SimpleSoundInstance: a fire-and-forget sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * This stub sets no attenuation, looping or delay, unlike Minecraft's constructor, so those
     * stay at their defaults.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y,
                               double z, boolean relative) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, 0, 0, 0, true);
    }
}
