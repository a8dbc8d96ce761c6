/*
 * Plays a looping sound on the players source that starts near silence and fades in. It fades out
 * and stops once the supplier turns false, the tick limit passes or the followed entity dies. Each
 * tick it recomputes that state and, when following an entity, moves the sound to it.
 */
package com.dravozo.client.sound;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A client-only looping attachment: follows an entity, fades in over a few ticks and fades
 * out when {@code alive} flips false.
 */
public class LoopSound extends AbstractTickableSoundInstance {

    @Nullable
    private final Entity follow;
    private final BooleanSupplier alive;
    private final float targetVolume;
    private final int maxTicks;
    private int ticks;
    private float fade;

    public LoopSound(SoundEvent sound, @Nullable Entity follow, Vec3 pos,
                     float volume, float pitch, int maxTicks, BooleanSupplier alive) {
        super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.follow = follow;
        this.alive = alive;
        this.targetVolume = volume;
        this.maxTicks = maxTicks;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01F;
        this.pitch = pitch;
        this.x = pos.x;
        this.y = pos.y;
        this.z = pos.z;
    }

    @Override
    public void tick() {
        ticks++;
        // A maxTicks of zero or less means no limit; with 40, the sound stays on through tick 39.
        boolean on = alive.getAsBoolean()
                && (maxTicks <= 0 || ticks < maxTicks)
                && (follow == null || follow.isAlive());
        // Fade rises 0.1 per tick and is full after 10 on-ticks. When off, it drops 0.08 per tick,
        // so from full it stops on the 13th off-tick; turning back on resumes from the current
        // level.
        fade = on ? Math.min(1f, fade + 0.1f) : fade - 0.08f;
        if (fade <= 0f && !on) {
            stop();
            return;
        }
        this.volume = Math.max(0.01F, targetVolume * fade);
        if (follow != null) {
            this.x = follow.getX();
            this.y = follow.getY() + 1.0;
            this.z = follow.getZ();
        }
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
