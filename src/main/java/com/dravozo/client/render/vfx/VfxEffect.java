package com.dravozo.client.render.vfx;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * One live, self-contained effect instance. An effect owns its own position, lifetime and animation
 * state and draws itself into the manager-owned vertex buffers.
 */
public abstract class VfxEffect {

    /** Ticks this effect has been alive. Incremented once per client tick unless the game is paused. */
    protected int age;

    /**
     * Set only by finish() and never cleared. The manager drops done effects after each tick.
     */
    private boolean done;

    /** Advance the simulation by one tick. Override for lifetime/follow logic; call {@code super.tick}. */
    public void tick(ClientLevel level) {
        // A subclass that skips super.tick never ages, so its age-based lifetime never ends it.
        age++;
    }

    /**
     * Shell geometry. Default no-op.
     * Called with the shell {@link com.dravozo.client.render.VfxRenderTypes} buffer active in
     * {@link VfxContext#buffer}.
     */
    public void renderShell(VfxContext ctx) {}

    /**
     * Emissive glow geometry. Default no-op.
     * Called with the glow {@link com.dravozo.client.render.VfxRenderTypes} buffer active in
     * {@link VfxContext#buffer}.
     */
    public void renderGlow(VfxContext ctx) {}

    /**
     * Textured geometry (labels, sprite quads). Default no-op. Uses {@link VfxContext#buffers};
     * pull a buffer with {@code ctx.buffers.getBuffer(type)} and the manager ends the batch.
     */
    public void renderTextured(VfxContext ctx) {}

    /** Release any transient resources. Called once when the effect is removed. */
    public void removed() {}

    /** World-space centre used to distance-cull the effect. */
    public abstract double x();

    public abstract double y();

    public abstract double z();

    /** Render is culled once the camera is past this distance from the centre. */
    public double cullDistance() {
        // The manager compares this against a squared distance, so this is a radius of 96 blocks.
        return 96.0;
    }

    public final boolean isDone() {
        return done;
    }

    /** Mark the effect for removal. Effects call this themselves when their life ends. */
    public final void finish() {
        // Calling this again has no further effect.
        done = true;
    }

    public final int age() {
        return age;
    }
}
