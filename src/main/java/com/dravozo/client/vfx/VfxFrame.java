package com.dravozo.client.vfx;

import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.VfxRenderer;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;

import org.joml.Vector3f;

/**
 * Per-frame render context handed to every effect. Mutable fields are (re)populated by
 * {@link VfxDirector} each frame — effects read, never capture, between frames.
 */
public final class VfxFrame {

    /**
     * Set each frame before effects render. It stays null until the first busy frame.
     */
    public Camera camera;
    public double camX;
    public double camY;
    public double camZ;
    /** The effect interpolation sample of the frame, from {@link VfxClock#partial()}. */
    public float partial;
    /** The game's own partial tick for this frame, for interpolating entities. */
    public float entityPartial;
    /** Animation clock for the cinematic pass (see VfxClock.time). */
    public float time;
    /** Camera basis: left, up, and forward (view direction). */
    public final Vector3f left = new Vector3f();
    public final Vector3f up = new Vector3f();
    public final Vector3f look = new Vector3f();

    /**
     * Subtracts in double before narrowing. Example: worldX 30000000.25 with camX 30000000 gives
     * 0.25, which a float of the absolute position cannot hold.
     */
    public float rx(double worldX) {
        return (float) (worldX - camX);
    }

    public float ry(double worldY) {
        return (float) (worldY - camY);
    }

    public float rz(double worldZ) {
        return (float) (worldZ - camZ);
    }

    /** Begin a batch for {@code tex}; see {@link VfxRenderer#mesh}. */
    public BufferBuilder mesh(MeshTex tex) {
        return VfxRenderer.mesh(tex);
    }

    /** Whether mesh rendering is currently allowed; see {@link VfxRenderer#allowMesh}. */
    public boolean allowMesh() {
        // Ask before calling mesh. Mesh batches may be unavailable on some frames.
        return VfxRenderer.allowMesh();
    }

    /** The active distortion batch, or null when unavailable. */
    @Nullable
    public BufferBuilder distortion() {
        return VfxRenderer.distortion();
    }
}
