/*
 * Scales the volume SoundEngine computes for a sound source by VfxAudio.factor for that source, so
 * the duck multiplies the player's own volume setting.
 */
package com.dravozo.mixin.client;

import com.dravozo.client.vfx.VfxAudio;

import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the cinematic audio duck to every sound's source volume. */
@Mixin(targets = "net.minecraft.client.sounds.SoundEngine")
public abstract class SoundEngineMixin {

    @Inject(method = "getVolume(Lnet/minecraft/sounds/SoundSource;)F", at = @At("RETURN"), cancellable = true)
    private void dravozo$duck(SoundSource source, CallbackInfoReturnable<Float> cir) {
        // Applied at RETURN to the computed value: a volume of 0.8 with a factor of 0.5 gives 0.4.
        cir.setReturnValue(cir.getReturnValueF() * VfxAudio.factor(source));
    }
}
