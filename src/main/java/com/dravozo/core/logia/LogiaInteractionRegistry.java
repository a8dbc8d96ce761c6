/*
 * Holds a two-level table that maps an attacking fruit id to a defending fruit id to an
 * interaction. All three methods are static and synchronized on the class, so registration and
 * lookup never interleave. Registering the same pair again replaces the earlier interaction.
 */
package com.dravozo.core.logia;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Fruit-vs-fruit interaction table, empty by default.
 */
public final class LogiaInteractionRegistry {

    public enum Interaction { BYPASS, NEUTRAL, RESISTED }

    private static final Map<ResourceLocation, Map<ResourceLocation, Interaction>> RULES = new HashMap<>();

    private LogiaInteractionRegistry() {}

    public static synchronized void register(ResourceLocation attacker, ResourceLocation defender, Interaction interaction) {
        RULES.computeIfAbsent(attacker, k -> new HashMap<>()).put(defender, interaction);
    }

    public static synchronized void unregister(ResourceLocation attacker, ResourceLocation defender) {
        Map<ResourceLocation, Interaction> inner = RULES.get(attacker);
        // Removal leaves an empty inner map in place, which get treats the same as a missing one.
        if (inner != null) inner.remove(defender);
    }

    /** {@code NEUTRAL} when no rule is registered. */
    public static synchronized Interaction get(ResourceLocation attacker, ResourceLocation defender) {
        Map<ResourceLocation, Interaction> inner = RULES.get(attacker);
        Interaction i = inner == null ? null : inner.get(defender);
        // A missing attacker entry or a missing defender entry both resolve to NEUTRAL.
        return i == null ? Interaction.NEUTRAL : i;
    }
}
