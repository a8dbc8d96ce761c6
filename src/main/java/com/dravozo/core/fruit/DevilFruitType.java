package com.dravozo.core.fruit;

import java.util.Locale;

/**
 * The classification of a Devil Fruit.
 */
public enum DevilFruitType {
    PARAMECIA,
    ZOAN,
    ANCIENT_ZOAN,
    MYTHICAL_ZOAN,
    LOGIA;

    /** Translation key for this type's display name. */
    public String translationKey() {
        // ANCIENT_ZOAN gives devilfruit_type.dravozo.ancient_zoan. Locale.ROOT keeps the
        // lowercasing the same in every locale.
        return "devilfruit_type.dravozo." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether this type is one of the zoan types. */
    public boolean isZoan() {
        return this == ZOAN || this == ANCIENT_ZOAN || this == MYTHICAL_ZOAN;
    }
}
