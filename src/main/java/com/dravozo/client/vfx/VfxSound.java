package com.dravozo.client.vfx;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A sound that follows an entity or a tracked point instead of being fired
 * and forgotten, with volume and pitch driven by curves every tick.
 *
 * <p>The lifetime is self-policing: the instance stops itself past
 * {@code maxAge} or whenever {@code alive} turns false.</p>
 */
public final class VfxSound extends AbstractTickableSoundInstance {

    /** Volume or pitch as a function of the emitter's own age. */
    @FunctionalInterface
    public interface Curve {
        float at(int age);
    }

    @Nullable
    private final Entity follow;
    @Nullable
    private Supplier<Vec3> track;
    private final Curve volumeCurve;
    private final Curve pitchCurve;
    private final int maxAge;
    private final BooleanSupplier alive;
    private int age;

    private VfxSound(SoundEvent event, @Nullable Entity follow, Vec3 pos, boolean loop,
                     Curve volume, Curve pitch, int maxAge, BooleanSupplier alive) {
        // Because the sound is in the PLAYERS category, that volume slider scales these sounds.
        super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.follow = follow;
        this.volumeCurve = volume;
        this.pitchCurve = pitch;
        this.maxAge = maxAge;
        this.alive = alive;
        this.looping = loop;
        this.delay = 0;
        this.x = pos.x;
        this.y = pos.y;
        this.z = pos.z;
        // Keep the volume above zero so the instance is not dropped as silent.
        this.volume = Math.max(0.001f, volume.at(0));
        this.pitch = pitch.at(0);
    }

    /**
     * The general follower: position comes from a supplier every tick, so it
     * can track anything that is not an entity.
     */
    public static VfxSound tracking(SoundEvent event, Supplier<Vec3> track, boolean loop,
                                    Curve volume, Curve pitch, int maxAge, BooleanSupplier alive) {
        // The supplier is read once up front for the starting position, then again on every tick.
        VfxSound s = new VfxSound(event, null, track.get(), loop, volume, pitch, maxAge, alive);
        s.track = track;
        // Construction alone does not start playback; only these factories hand the sound to the
        // manager.
        Minecraft.getInstance().getSoundManager().play(s);
        return s;
    }

    public static VfxSound play(SoundEvent event, @Nullable Entity follow, Vec3 pos, boolean loop,
                                Curve volume, Curve pitch, int maxAge, BooleanSupplier alive) {
        VfxSound s = new VfxSound(event, follow, pos, loop, volume, pitch, maxAge, alive);
        Minecraft.getInstance().getSoundManager().play(s);
        return s;
    }

    @Override
    public void tick() {
        // Age is bumped before the check, so the sound runs for maxAge ticks, and alive is polled
        // every tick.
        age++;
        if (age > maxAge || !alive.getAsBoolean()) {
            stop();
            return;
        }
        // Once a followed entity dies, the sound stays at its last position. play() never sets a
        // track supplier.
        if (follow != null && follow.isAlive()) {
            this.x = follow.getX();
            // The sound is placed at the vertical middle of the bounding box rather than at the
            // feet.
            this.y = follow.getY() + follow.getBbHeight() * 0.5;
            this.z = follow.getZ();
        } else if (track != null) {
            Vec3 p = track.get();
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }
        this.volume = Math.max(0.001f, volumeCurve.at(age));
        // The pitch is held to 0.5..2 whatever the curve returns.
        this.pitch = Mth.clamp(pitchCurve.at(age), 0.5f, 2f);
    }

    /** A safety stop for when the owning effect is torn down early. */
    public void end() {
        // This exposes the protected stop() to owners outside the sound system.
        stop();
    }
}
