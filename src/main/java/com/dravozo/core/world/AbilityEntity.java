package com.dravozo.core.world;

/**
 * Marker for entities spawned by ability effects.
 */
public interface AbilityEntity {}
