package com.dravozo.client.sound;

import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * One-call hook for playing a move's signature sound plus short layers on top. Extra layers
 * respect {@link CoreClientConfig#LAYERED_SOUNDS} so the layering can be toggled without
 * touching any call site.
 */
public final class SoundDesign {

    /** A secondary transient layer with its own volume/pitch. */
    public record Layer(Supplier<SoundEvent> sound, float volume, float pitch) {}

    public static Layer layer(Supplier<SoundEvent> sound, float volume, float pitch) {
        return new Layer(sound, volume, pitch);
    }

    /**
     * Play the signature at {@code pos}, then layer the given secondary sounds on top
     * (when layering is enabled). Uses local sounds so they work for the casting player.
     */
    public static void play(Vec3 pos, Supplier<SoundEvent> signature, float volume, float pitch,
                            boolean distanceDelay, Layer... layers) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level, as on the title screen, nothing plays.
        if (level == null) return;
        // The signature always plays. Only the extra layers depend on the toggle.
        level.playLocalSound(pos.x, pos.y, pos.z, signature.get(), SoundSource.PLAYERS,
                volume, pitch, distanceDelay);
        // The toggle is read on every call, so a change applies from the next play.
        if (CoreClientConfig.LAYERED_SOUNDS.get()) {
            // Layers share the signature's position and distanceDelay setting.
            for (Layer layer : layers) {
                level.playLocalSound(pos.x, pos.y, pos.z, layer.sound.get(), SoundSource.PLAYERS,
                        layer.volume, layer.pitch, distanceDelay);
            }
        }
    }

    /**
     * Same as the full overload with no distance delay.
     */
    public static void play(Vec3 pos, Supplier<SoundEvent> signature, float volume, float pitch,
                            Layer... layers) {
        play(pos, signature, volume, pitch, false, layers);
    }

    /** Play only the layer, respecting the same toggle. */
    public static void layerOnly(Vec3 pos, Supplier<SoundEvent> layer, float volume, float pitch) {
        ClientLevel level = Minecraft.getInstance().level;
        // Unlike play, turning layering off makes this call completely silent, because nothing
        // here counts as a signature.
        if (level == null || !CoreClientConfig.LAYERED_SOUNDS.get()) return;
        level.playLocalSound(pos.x, pos.y, pos.z, layer.get(), SoundSource.PLAYERS, volume, pitch, false);
    }

    private SoundDesign() {}
}
