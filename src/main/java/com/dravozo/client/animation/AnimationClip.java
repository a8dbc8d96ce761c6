package com.dravozo.client.animation;

/**
 * Any animation the {@link AnimationController} knows how to play. It exposes exactly what the
 * controller needs to time and blend it: how long it runs, whether it loops, and how it
 * fades in/out. How it is <em>applied</em> stays with the concrete type.
 */
public interface AnimationClip {

    /**
     * Length in ticks, since the controller times clips against entity tick age.
     */
    float length();

    boolean loop();

    /** When looping, the time to jump back to instead of 0 (lets an intro play once). */
    default float loopFrom() {
        return 0f;
    }

    /**
     * Fade durations are in ticks as well; zero means no fade.
     */
    float fadeIn();

    float fadeOut();
}
