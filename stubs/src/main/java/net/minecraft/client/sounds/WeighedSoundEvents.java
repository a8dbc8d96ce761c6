// Stand-in for Minecraft's WeighedSoundEvents: the sounds a sound event id resolves to.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;

public class WeighedSoundEvents {
    private final Sound sound;

    public WeighedSoundEvents(Sound sound) {
        this.sound = sound;
    }

    public Sound getSound() {
        return sound;
    }
}
