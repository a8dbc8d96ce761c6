package com.dravozo.core.haki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Per Devil Fruit and form, the extra model-part paths to show while a body part is
 * Armament-coated, keyed by the body-box bit they belong to.
 */
public final class HakiFormParts {

    /** "fruit#form" → (box-bit → model-part paths) */
    private static final Map<String, Map<Integer, List<String>>> FORMS = new HashMap<>();

    /** Register a fruit's coat parts for a form (box-bit → part paths). */
    public static void register(ResourceLocation fruit, String form, Map<Integer, List<String>> parts) {
        // Only the outer map is copied, so later changes to the caller's map are not seen.
        // Registering the same fruit and form again replaces the old entry.
        FORMS.put(key(fruit, form), Map.copyOf(parts));
    }

    /** Does this (fruit, form) register any coat parts at all? */
    public static boolean has(ResourceLocation fruit, String form) {
        return FORMS.containsKey(key(fruit, form));
    }

    /** The part paths to render for (fruit, form) given the coated-bit {@code mask}; empty if none. */
    public static List<String> parts(ResourceLocation fruit, String form, int mask) {
        Map<Integer, List<String>> parts = FORMS.get(key(fruit, form));
        if (parts == null) return List.of();
        // Parts shared by several bits appear once, in the order of the lowest bit first.
        Set<String> out = new LinkedHashSet<>();
        // Only bits 0..8 are read, and keys must be single bits; a combined or higher key is never
        // rendered.
        for (int i = 0; i < HakiParts.COUNT; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0) out.addAll(parts.getOrDefault(bit, List.of()));
        }
        return new ArrayList<>(out);
    }

    /** The body-box bits for which this (fruit, form) declares at least one coat part. */
    public static int support(ResourceLocation fruit, String form) {
        Map<Integer, List<String>> parts = FORMS.get(key(fruit, form));
        int bits = 0;
        // A bit whose part list is empty does not count as supported.
        if (parts != null) for (var e : parts.entrySet()) if (!e.getValue().isEmpty()) bits |= e.getKey();
        return bits;
    }

    private static String key(ResourceLocation fruit, String form) {
        // The key has the form "namespace:path#form".
        return fruit + "#" + form;
    }

    private HakiFormParts() {}
}
