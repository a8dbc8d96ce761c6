package com.dravozo.client.render.vfx;

import com.dravozo.client.render.VfxDraw;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Radiating energy front: a stacked series of expanding rings that fly outward along a
 * direction ({@link Mode#CONE}) or across the ground ({@link Mode#GROUND}). Rings ease out
 * (fast at first, settling) and fade as they grow.
 */
public class ShockwaveEffect extends VfxEffect {
    public enum Mode { CONE, GROUND }

    private final Mode mode;
    private final double x, y, z;
    private final Vector3f dir = new Vector3f();
    private final Vector3f u = new Vector3f(), v = new Vector3f();
    private final float length, spread;
    private final int duration, rings;
    private final float strength;
    private int tintR = 255, tintG = 255, tintB = 255;
    private int shellR = 245, shellG = 245, shellB = 245;

    /**
     * @param direction flight direction (ignored for {@link Mode#GROUND}, which is +Y)
     * @param length    how far the front travels, blocks
     * @param spread    radius gained per block travelled ({@link Mode#CONE} only)
     * @param duration  ticks each ring lives
     * @param rings     how many stacked waves
     * @param strength  opacity scale
     */
    public ShockwaveEffect(Mode mode, Vec3 origin, Vec3 direction, float length, float spread,
                           int duration, int rings, float strength) {
        this.mode = mode;
        this.x = origin.x; this.y = origin.y; this.z = origin.z;
        // Ground waves use +Y so the rings lie flat.
        if (mode == Mode.GROUND) {
            dir.set(0, 1, 0);
        } else {
            dir.set((float) direction.x, (float) direction.y, (float) direction.z);
            // A near-zero direction falls back to +Z before normalizing.
            if (dir.lengthSquared() < 1e-6f) dir.set(0, 0, 1);
            dir.normalize();
        }
        VfxDraw.basis(dir, u, v);
        // Duration is at least 2 ticks.
        this.length = length; this.spread = spread; this.duration = Math.max(2, duration);
        this.rings = rings; this.strength = strength;
    }

    /** Additive core color (defaults white). */
    public ShockwaveEffect tint(int r, int g, int b) { this.tintR = r; this.tintG = g; this.tintB = b; return this; }

    /** Shell ring color (defaults light gray). */
    public ShockwaveEffect shell(int r, int g, int b) { this.shellR = r; this.shellG = g; this.shellB = b; return this; }

    @Override public void tick(ClientLevel level) {
        super.tick(level);
        // Ring k starts k * 1.6 ticks late, so the lifetime adds rings * 2 + 2. For 5 rings the
        // last starts at 6.4, with the end at duration + 12.
        if (age > duration + rings * 2 + 2) finish();
    }

    @Override public void renderShell(VfxContext ctx) { draw(ctx, false); }
    @Override public void renderGlow(VfxContext ctx) { draw(ctx, true); }

    private void draw(VfxContext ctx, boolean glow) {
        for (int k = 0; k < rings; k++) {
            // Each ring is its own wave, staggered by 1.6 ticks; rings not yet started or already
            // done are skipped.
            float t = (age + ctx.partialTick - k * 1.6f) / duration;
            if (t <= 0f || t >= 1f) continue;
            float ease = 1f - (1f - t) * (1f - t); // ease-out: launches, settles
            // Fades faster than linear: at t = 0.5 the factor is about 0.38.
            float fade = (float) Math.pow(1f - t, 1.4) * strength;
            float cx, cy, cz, radius, thick;
            if (mode == Mode.CONE) {
                // Cone rings start 0.3 blocks ahead of the origin.
                float adist = 0.3f + length * ease;
                cx = ctx.rx(x) + dir.x * adist;
                cy = ctx.ry(y) + dir.y * adist;
                cz = ctx.rz(z) + dir.z * adist;
                radius = 0.3f + adist * spread;
                thick = 0.3f + radius * 0.35f;
            } else {
                cx = ctx.rx(x);
                // Lifted off the floor and stepped 0.04 per ring so stacked rings do not share a
                // plane.
                cy = ctx.ry(y) + 0.12f + k * 0.04f;
                cz = ctx.rz(z);
                radius = 0.5f + length * ease;
                thick = 0.6f + radius * 0.18f;
            }
            if (glow) {
                // additive core, thin per ring
                VfxDraw.ring(ctx, cx, cy, cz, u, v, radius, thick * 0.25f, 40, tintR, tintG, tintB, fade * 0.35f);
            } else {
                VfxDraw.ring(ctx, cx, cy, cz, u, v, radius, thick, 40, shellR, shellG, shellB, fade * 0.45f);
                // a faint inner rim reads as the wave's leading edge
                VfxDraw.ring(ctx, cx, cy, cz, u, v, radius * 0.92f, thick * 0.6f, 40, 255, 255, 255, fade * 0.25f);
            }
        }
    }

    @Override public double cullDistance() { return 128; }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
