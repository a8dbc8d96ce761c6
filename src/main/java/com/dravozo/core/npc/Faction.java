package com.dravozo.core.npc;

/**
 * The side a {@link FactionFighter} fights for.
 */
public enum Faction {
    PIRATE,
    MARINE;

    /** True when fighters of this faction may strike those of {@code other}: any faction but its own. */
    public boolean hostileTo(Faction other) {
        return other != this;
    }
}
