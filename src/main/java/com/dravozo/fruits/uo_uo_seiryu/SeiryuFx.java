/*
 * Names the visual effects the server asks clients to play, as ResourceLocation constants grouped
 * by ability. Each constant is built once, when the class first loads, by passing a short path to
 * UoUoSeiryu.id. Callers hand a constant to ServerFx.send together with a position, a direction, a
 * float, a random seed and an int, as SeiryuEvents does for MELEE_SPARK. Nothing here holds state
 * beyond these fixed ids.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import net.minecraft.resources.ResourceLocation;

/**
 * Every server-to-client visual effect id for Uo Uo.
 */
public final class SeiryuFx {

	// Transformation
	public static final ResourceLocation AWAKEN = UoUoSeiryu.id("awaken");
	/**
	 * Every path in this class is distinct, and new paths should stay distinct, because the id is
	 * what names the effect in each ServerFx.send call.
	 */
	public static final ResourceLocation LEVEL_UP = UoUoSeiryu.id("level_up");
	public static final ResourceLocation REINCARNATE = UoUoSeiryu.id("reincarnate");
	public static final ResourceLocation TRANSFORM_HYBRID = UoUoSeiryu.id("transform_hybrid");
	public static final ResourceLocation TRANSFORM_DRAGON = UoUoSeiryu.id("transform_dragon");
	public static final ResourceLocation REVERT = UoUoSeiryu.id("revert");

	// Movement & combat
	public static final ResourceLocation THUNDER_BAGUA = UoUoSeiryu.id("thunder_bagua");
	public static final ResourceLocation CHAIN_ARC = UoUoSeiryu.id("chain_arc");
	public static final ResourceLocation BREATH = UoUoSeiryu.id("breath");
	public static final ResourceLocation BREATH_IMPACT = UoUoSeiryu.id("breath_impact");
	public static final ResourceLocation FLAME_TRAIL = UoUoSeiryu.id("flame_trail");
	public static final ResourceLocation FLAME_CLOUD = UoUoSeiryu.id("flame_cloud");
	public static final ResourceLocation CHARGED_JUMP = UoUoSeiryu.id("charged_jump");
	public static final ResourceLocation DASH_STREAK = UoUoSeiryu.id("dash_streak");
	public static final ResourceLocation FIREBALL = UoUoSeiryu.id("fireball");
	public static final ResourceLocation FIREBALL_IMPACT = UoUoSeiryu.id("fireball_impact");
	/**
	 * SeiryuEvents sends this on a direct melee hit by a fruit user outside dragon form. It is
	 * placed at the centre of the target's bounding box and aimed along the attacker's look
	 * vector, with a fresh random seed. Its last argument is 1 when the hit set the target on
	 * fire, else 0.
	 */
	public static final ResourceLocation MELEE_SPARK = UoUoSeiryu.id("melee_spark");

	// Roar, twister, storm and tail
	public static final ResourceLocation ROAR = UoUoSeiryu.id("roar");
	public static final ResourceLocation TWISTER = UoUoSeiryu.id("twister");
	public static final ResourceLocation STORM = UoUoSeiryu.id("storm");
	public static final ResourceLocation STRIKE = UoUoSeiryu.id("strike");
	public static final ResourceLocation TAIL = UoUoSeiryu.id("tail");

	// Thunderclad Veil
	public static final ResourceLocation VEIL = UoUoSeiryu.id("veil");
	public static final ResourceLocation VEIL_AURA = UoUoSeiryu.id("veil_aura");
	/**
	 * Filed with the veil effects, although its path has no veil prefix, unlike VEIL and
	 * VEIL_AURA.
	 */
	public static final ResourceLocation HIT = UoUoSeiryu.id("hit");

	// Thunderclaw Rush
	public static final ResourceLocation RUSH = UoUoSeiryu.id("rush");
	public static final ResourceLocation RUSH_DASH = UoUoSeiryu.id("rush_dash");
	public static final ResourceLocation RUSH_CLAW = UoUoSeiryu.id("rush_claw");
	public static final ResourceLocation RUSH_FINISHER = UoUoSeiryu.id("rush_finisher");

	// Draconic Thunderfall
	public static final ResourceLocation THUNDERFALL = UoUoSeiryu.id("thunderfall");
	public static final ResourceLocation THUNDERFALL_STRIKE = UoUoSeiryu.id("thunderfall_strike");
	public static final ResourceLocation THUNDERFALL_MARK = UoUoSeiryu.id("thunderfall_mark");
	public static final ResourceLocation THUNDERFALL_END = UoUoSeiryu.id("thunderfall_end");

	// Hellfire Ray
	public static final ResourceLocation HELLFIRE_WINDUP = UoUoSeiryu.id("hellfire_windup");
	public static final ResourceLocation HELLFIRE = UoUoSeiryu.id("hellfire");
	public static final ResourceLocation HELLFIRE_HIT = UoUoSeiryu.id("hellfire_hit");
	public static final ResourceLocation HELLFIRE_END = UoUoSeiryu.id("hellfire_end");

	// Draconic Ascension
	public static final ResourceLocation ASCENSION = UoUoSeiryu.id("ascension");
	public static final ResourceLocation ASCENSION_LAUNCH = UoUoSeiryu.id("ascension_launch");
	public static final ResourceLocation ASCENSION_IMPACT = UoUoSeiryu.id("ascension_impact");

	// Cataclysm and tail slam
	public static final ResourceLocation CATACLYSM_LEAP = UoUoSeiryu.id("cataclysm_leap");
	public static final ResourceLocation CATACLYSM = UoUoSeiryu.id("cataclysm");
	public static final ResourceLocation TAIL_SLAM = UoUoSeiryu.id("tail_slam");

	/**
	 * The class only carries constants, so the private constructor keeps it from being
	 * instantiated.
	 */
	private SeiryuFx() {
	}
}
