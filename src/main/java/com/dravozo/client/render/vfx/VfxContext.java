package com.dravozo.client.render.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Everything an effect needs to draw for the current frame, filled in once per frame by
 * {@link VfxManager} and handed to every effect. The camera axes let primitives billboard toward the viewer.
 */
public final class VfxContext {

    /** World pose. Effect coordinates are camera-relative; see {@link #rx}/{@link #ry}/{@link #rz}. */
    public Matrix4f matrix;
    public Camera camera;
    /**
     * Camera world position: the origin for rx/ry/rz and for proximity.
     */
    public double camX;
    public double camY;
    public double camZ;

    /** Smooth sub-tick blend for motion. */
    public float partialTick;
    /** Level game time in ticks plus the partial tick, for continuous shimmer/pulse. */
    public float time;

    /**
     * The buffer for the pass currently being rendered. {@link VfxManager} swaps this per render type
     * (all shell effects, then all glow effects).
     */
    public VertexConsumer buffer;

    /** Set during the textured pass so effects can pull their own buffers. */
    public MultiBufferSource.BufferSource buffers;

    /** Camera basis vectors: left, up and look. */
    public final Vector3f camLeft = new Vector3f();
    public final Vector3f camUp = new Vector3f();
    public final Vector3f camLook = new Vector3f();

    /** Camera-relative world position, as a float for vertex math. */
    public float rx(double worldX) {
        // Subtracting in double before the float cast keeps precision far from the world origin.
        return (float) (worldX - camX);
    }

    public float ry(double worldY) {
        return (float) (worldY - camY);
    }

    public float rz(double worldZ) {
        return (float) (worldZ - camZ);
    }

    /**
     * Distance fade for effects anchored to the world: full alpha beyond {@code far}, falling linearly to
     * {@code minAlpha} at {@code near} so an effect never fills the player's view.
     */
    public float proximity(double worldX, double worldY, double worldZ, float near, float far, float minAlpha) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        double dz = worldZ - camZ;
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d >= far) {
            return 1.0f;
        }
        if (d <= near) {
            return minAlpha;
        }
        // This line is reached only with near < d < far, so far - near is positive. For example,
        // near 1.2, far 4 and minAlpha 0.25 at d = 2.6 give 0.625.
        return minAlpha + (1.0f - minAlpha) * (d - near) / (far - near);
    }
}
