// Stand-in for Minecraft's SoundInstance: one playing sound with position, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    WeighedSoundEvents resolve(SoundManager manager);

    Sound getSound();

    boolean isRelative();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    default boolean canStartSilent() {
        return false;
    }
}
