// Stand-in for Minecraft's SoundManager: posts the play event for the sounds it is given; no audio.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private static final int ATTENUATION = 16;
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // This stub resolves any id, at a fixed attenuation of 16, while Minecraft gives null for
        // an id it doesn't know.
        return new WeighedSoundEvents(new Sound(location, ATTENUATION));
    }

    public void updateSourceVolume(SoundSource source, float volume) {
        soundEngine.updateCategoryVolume(source, volume);
    }

    public SoundEngine engine() {
        return soundEngine;
    }
}
