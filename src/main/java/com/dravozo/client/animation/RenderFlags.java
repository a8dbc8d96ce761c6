package com.dravozo.client.animation;

/**
 * Per-frame render flags shared between renderers.
 */
public final class RenderFlags {

    /** True while the local player's first-person arm is being rendered. */
    public static boolean renderingFirstPersonArm;

    /**
     * Holds static state only and is never instantiated.
     */
    private RenderFlags() {}
}
