// Stand-in for Minecraft's Sound: one sound file entry with its attenuation distance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final int attenuationDistance;

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.attenuationDistance = attenuationDistance;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
