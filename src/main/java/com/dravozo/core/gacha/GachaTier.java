package com.dravozo.core.gacha;

import com.dravozo.core.fruit.DevilFruitType;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/**
 * Tiers des caisselettes, avec leur poids par défaut et leur couleur.
 *
 * <p>Le tier d'un fruit par défaut se déduit de son {@link DevilFruitType} ({@link #of}).
 */
public enum GachaTier {

    /**
     * Order matters: atLeast, the roll's EnumMap walk and the wire encoding all use the ordinal.
     * The default weights add up to 100, giving 2, 8, 25 and 65 percent when every tier has
     * candidates.
     */
    LEGENDARY(2, ChatFormatting.GOLD),
    RARE(8, ChatFormatting.LIGHT_PURPLE),
    UNCOMMON(25, ChatFormatting.AQUA),
    COMMON(65, ChatFormatting.GREEN);

    private final int defaultWeight;
    private final ChatFormatting color;

    GachaTier(int defaultWeight, ChatFormatting color) {
        this.defaultWeight = defaultWeight;
        this.color = color;
    }

    public int defaultWeight() {
        return defaultWeight;
    }

    public ChatFormatting color() {
        return color;
    }

    /** Clé de traduction du nom du tier. */
    public String translationKey() {
        return "gacha.dravozo.tier." + name().toLowerCase(Locale.ROOT);
    }

    /** Vrai si ce tier est au moins aussi rare que {@code other} (ordinal croissant du rare au commun). */
    public boolean atLeast(GachaTier other) {
        // For example, RARE.atLeast(UNCOMMON) is true because 1 <= 2.
        return this.ordinal() <= other.ordinal();
    }

    /**
     * Tier par défaut d'une classe de fruit : les Paramecia et les Zoan sont <b>communs</b>, les
     * Logia et Zoan Anciens rares, et les Zoan Mythiques légendaires.
     */
    public static GachaTier of(DevilFruitType type) {
        // With no default branch, a new DevilFruitType fails to compile until it is mapped here.
        return switch (type) {
            case MYTHICAL_ZOAN -> LEGENDARY;
            case LOGIA, ANCIENT_ZOAN -> RARE;
            case PARAMECIA, ZOAN -> COMMON;
        };
    }
}
