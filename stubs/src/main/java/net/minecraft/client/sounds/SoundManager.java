// Stand-in for Minecraft's SoundManager: holds the sounds it is given and ticks the tickable ones; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private static final int ATTENUATION = 16;
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        played.add(sound);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public List<SoundInstance> playing() {
        return playing;
    }

    public List<SoundInstance> played() {
        return played;
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return new WeighedSoundEvents(new Sound(location, ATTENUATION));
    }

    public void updateSourceVolume(SoundSource source, float volume) {
        soundEngine.updateCategoryVolume(source, volume);
    }

    public SoundEngine engine() {
        return soundEngine;
    }

    public void tick(boolean paused) {
        if (paused) return;
        playing.removeIf(s -> {
            if (!(s instanceof TickableSoundInstance t)) return !s.isLooping();
            if (!t.isStopped()) t.tick();
            return t.isStopped();
        });
    }
}
