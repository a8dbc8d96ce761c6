// Stand-in for NeoForge's PlaySoundEvent: a sound is about to play; listeners may replace or drop it.
package net.neoforged.neoforge.client.event.sound;

import javax.annotation.Nullable;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.sound = sound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }
}
