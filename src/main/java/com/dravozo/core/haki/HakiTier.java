package com.dravozo.core.haki;

import java.util.Locale;

/** The four Haki tiers over levels 1-10. */
public enum HakiTier {
	NOVICE, ADEPT, EXPERT, MASTER;

	public static final int MAX_LEVEL = 10;

	public static HakiTier of(int level) {
		// 1-3 NOVICE, 4-6 ADEPT, 7-9 EXPERT, 10 MASTER; a level of 0 or below reads as NOVICE.
		if (level >= MAX_LEVEL) return MASTER;
		if (level >= 7) return EXPERT;
		if (level >= 4) return ADEPT;
		return NOVICE;
	}

	public String translationKey() {
		// Locale.ROOT keeps the key the same under locales with other case rules.
		return "haki.dravozo.tier." + name().toLowerCase(Locale.ROOT);
	}

	/** Whether this tier can use Ryuo. */
	public boolean ryuo() {
		return this == EXPERT || this == MASTER;
	}
}
