package com.dravozo.core.logia;

import java.util.Locale;

/**
 * The current state of a Logia user's material.
 */
public enum LogiaState {
    /**
     * byId maps ordinals back to states, so reordering these changes what an existing id means.
     */
    SOLID,
    PARTIAL,
    ELEMENTAL_BODY,
    REFORMING,
    SUPPRESSED;

    private static final LogiaState[] VALUES = values();

    /** The state with this ordinal, or SOLID if out of range. */
    public static LogiaState byId(int id) {
        // An out-of-range id yields SOLID instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : SOLID;
    }

    /**
     * Whether the body is fully dissolved into the element.
     */
    public boolean dissolved() {
        // Only ELEMENTAL_BODY counts; PARTIAL and REFORMING do not.
        return this == ELEMENTAL_BODY;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "logia_state.dravozo." + serializedName();
    }
}
