package com.dravozo.core.ability;

/**
 * Only SUPPRESSED, DISABLED, LOCKED and COOLDOWN carry a message key. Every other constant has a
 * null key that callers must check.
 */
public enum CastResult {
    /** Cast resolved. */
    SUCCESS(null),
    /** Cast started charging. */
    CHARGING(null),
    /** Held ability is channelling. */
    CHANNELLING(null),
    /** Toggleable ability switched on or off. */
    TOGGLED(null),
    /** Combo advanced to the next step. */
    COMBO_STEP(null),

    /** No Devil Fruit to cast from. */
    NO_FRUIT(null),
    /** Not in the form this ability requires. */
    NOT_IN_FORM(null),
    /** Casting is suppressed. */
    SUPPRESSED("message.dravozo.suppressed"),
    /** The ability is disabled. */
    DISABLED("message.dravozo.disabled"),
    /** The ability is locked. */
    LOCKED("message.dravozo.locked"),
    /** Ability is on cooldown. */
    COOLDOWN("message.dravozo.cooldown"),
    /** Not enough energy. */
    NO_ENERGY(null),
    /** A cast requirement was not met. */
    REQUIREMENT(null),
    /** The player is busy with another activation. */
    BUSY(null);

    /** Translation key explaining a failure, or {@code null} when none is needed. */
    public final String messageKey;

    CastResult(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * A new successful outcome must be listed here, or it counts as a failure.
     */
    public boolean succeeded() {
        return this == SUCCESS || this == CHARGING || this == CHANNELLING
                || this == TOGGLED || this == COMBO_STEP;
    }
}
