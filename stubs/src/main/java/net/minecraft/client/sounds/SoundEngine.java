// Stand-in for Minecraft's SoundEngine: the volume each sound source plays at; no audio device.
package net.minecraft.client.sounds;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private final Map<SoundSource, Float> categoryVolumes = new EnumMap<>(SoundSource.class);
    private final Map<SoundSource, Float> applied = new EnumMap<>(SoundSource.class);

    public void updateCategoryVolume(SoundSource source, float volume) {
        categoryVolumes.put(source, volume);
        applied.put(source, getVolume(source));
    }

    /** The volume last applied to the sounds of that source. */
    public float volume(SoundSource source) {
        return applied.computeIfAbsent(source, this::getVolume);
    }

    private float getVolume(SoundSource source) {
        return categoryVolumes.getOrDefault(source, 1.0F);
    }
}
