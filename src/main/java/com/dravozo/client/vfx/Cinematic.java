package com.dravozo.client.vfx;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * One in-flight multi-phase VFX effect with its own state machine.
 *
 * <p>See {@link VfxDirector} for the lifecycle: on completion a cinematic calls
 * {@link #finish()}, which the director sweeps after the tick pass, so the active list is
 * never structurally modified mid-iteration.
 */
public abstract class Cinematic {

    /**
     * Incremented only by tick, so overrides must call super.tick for age to advance. It counts
     * ticks where the director actually ticked this cinematic.
     */
    protected int age;
    /**
     * One-way flag: finish sets it and nothing clears it.
     */
    private boolean done;
    protected final VfxAnchor anchor;
    protected final VfxParams params;

    protected Cinematic(VfxAnchor anchor, VfxParams params) {
        this.anchor = anchor;
        this.params = params;
    }

    /** Current world position. Consumers must NOT cache this. */
    public abstract double x();

    public abstract double y();

    public abstract double z();

    /** Skip rendering when farther than this from the camera. */
    public double cullDistance() {
        // Default radius of 96 blocks. The director compares it squared against the camera
        // distance.
        return 96.0;
    }

    /** Client world tick. */
    public void tick(ClientLevel level) {
        age++;
    }

    /** Submit render geometry for this frame. */
    public void render(VfxFrame frame) {
    }

    /** Called once when the cinematic is retired (finish, cap eviction or clear). */
    public void removed() {
    }

    public final boolean isDone() {
        return done;
    }

    /** Mark complete; the director removes it after this tick pass. */
    public final void finish() {
        done = true;
    }

    public final int age() {
        return age;
    }

    public final VfxAnchor anchor() {
        return anchor;
    }
}
