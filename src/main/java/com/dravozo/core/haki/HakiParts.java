package com.dravozo.core.haki;

/**
 * The body-part bitmask of a (possibly partial) Haki coat.
 */
public final class HakiParts {
	public static final int
			RIGHT_FIST = 1,
			LEFT_FIST = 1 << 1,
			RIGHT_ARM = 1 << 2,
			LEFT_ARM = 1 << 3,
			RIGHT_LEG = 1 << 4,
			LEFT_LEG = 1 << 5,
			TORSO = 1 << 6,
			HEAD = 1 << 7,
			WEAPON = 1 << 8;

	public static final int COUNT = 9;
	/**
	 * The nine low bits, 511. Bits above are dropped by normalize and count.
	 */
	public static final int ALL = (1 << COUNT) - 1;
	public static final int FISTS = RIGHT_FIST | LEFT_FIST;
	public static final int ARMS = RIGHT_ARM | LEFT_ARM;
	public static final int LEGS = RIGHT_LEG | LEFT_LEG;
	public static final int BODY = FISTS | ARMS | LEGS | TORSO | HEAD;

	/**
	 * Indexed by bit position, like WEIGHT; both must follow the constants' order.
	 */
	public static final String[] NAMES = {
			"right_fist", "left_fist", "right_arm", "left_arm",
			"right_leg", "left_leg", "torso", "head", "weapon"
	};

	/**
	 * Surface fraction of the body each zone covers; the weapon zone carries
	 * no body weight.
	 */
	private static final float[] WEIGHT = {
			0.050f, 0.050f, // right/left fist
			0.100f, 0.100f, // right/left arm
			0.120f, 0.120f, // right/left leg
			0.320f, // torso
			0.140f, // head
			0.000f, // weapon
	};

	public static int allowed(HakiTier tier) {
		return switch (tier) {
		case NOVICE -> FISTS | WEAPON;
		case ADEPT -> FISTS | ARMS | LEGS | WEAPON;
		// Only these tiers add torso and head.
		case EXPERT, MASTER -> ALL;
		};
	}

	public static int defaults(HakiTier tier) {
		return switch (tier) {
		case NOVICE -> FISTS | WEAPON;
		// Legs are allowed at ADEPT but not coated by default.
		case ADEPT -> FISTS | ARMS | WEAPON;
		case EXPERT, MASTER -> ALL;
		};
	}

	/** Clamp raw input bits to the real zones and pull in each coated arm's fist. */
	public static int normalize(int mask) {
		if ((mask & RIGHT_ARM) != 0) mask |= RIGHT_FIST; // an arm drags its fist, never the reverse
		if ((mask & LEFT_ARM) != 0) mask |= LEFT_FIST;
		// The fist pull-in runs on the raw mask before the bits are clamped.
		return mask & ALL;
	}

	public static float coverage(int mask) {
		float total = 0;
		// The body weights sum to 1.0: 0.1 + 0.2 + 0.24 + 0.32 + 0.14.
		for (int i = 0; i < COUNT; i++) if ((mask & (1 << i)) != 0) total += WEIGHT[i];
		return Math.min(1f, total);
	}

	public static int count(int mask) {
		return Integer.bitCount(mask & ALL);
	}

	/** Whether the given side's fist or arm is coated. */
	public static boolean fist(int mask, boolean right) {
		// A coated arm counts as its side's fist even if the fist bit is clear.
		return (mask & (right ? RIGHT_FIST | RIGHT_ARM : LEFT_FIST | LEFT_ARM)) != 0;
	}

	private HakiParts() {}
}
