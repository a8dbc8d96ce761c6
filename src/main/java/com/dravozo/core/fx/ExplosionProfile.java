package com.dravozo.core.fx;

/**
 * Visual tier of a bomb explosion, from {@link #SMALL} to {@link #MASSIVE}. The event is sent to
 * clients within this profile's {@link #sendRadius}.
 */
public enum ExplosionProfile {
    /**
     * Ordinals are packed into 3 bits, so declaration order matters and at most eight tiers fit.
     */
    SMALL(64),
    MEDIUM(96),
    LARGE(160),
    MASSIVE(224);

    /** Broadcast radius (blocks) for this tier. */
    public final double sendRadius;

    ExplosionProfile(double sendRadius) {
        this.sendRadius = sendRadius;
    }

    /** Lenient decode from packed bits; out-of-range values wrap around the tiers. */
    public static ExplosionProfile of(int ordinal) {
        ExplosionProfile[] all = values();
        // floorMod keeps negative input in range as well: -1 maps to MASSIVE and 5 maps to MEDIUM.
        return all[Math.floorMod(ordinal, all.length)];
    }
}
