package com.dravozo.fruits.bomu_bomu;

import net.minecraft.resources.ResourceLocation;

/** The fruit's FX ids. */
public final class BomuFx {

    /** The fruit's awakening. */
    public static final ResourceLocation AWAKEN = BomuBomu.id("awaken");
    /** An explosion absorbed by the user's body. */
    public static final ResourceLocation ABSORB = BomuBomu.id("absorb");

    /** Explosive Punch armed. */
    public static final ResourceLocation PUNCH_ARM = BomuBomu.id("punch_arm");
    /** Explosive Punch fizzling unspent. */
    public static final ResourceLocation PUNCH_FIZZLE = BomuBomu.id("punch_fizzle");
    /** Nose Fancy Cannon firing. */
    public static final ResourceLocation CANNON_FIRE = BomuBomu.id("cannon_fire");
    /** A booger bomb landing. */
    public static final ResourceLocation SPLAT = BomuBomu.id("splat");
    /** Explosive Shot firing. */
    public static final ResourceLocation SHOT_FIRE = BomuBomu.id("shot_fire");

    /** A breath blown into the Bomb Pistol. */
    public static final ResourceLocation BREATH = BomuBomu.id("breath");
    /** A shot of plain air from the Bomb Pistol. */
    public static final ResourceLocation GUST = BomuBomu.id("gust");

    /** A Self-Destruct tier going off. */
    public static final ResourceLocation SELF_DESTRUCT_TIER = BomuBomu.id("self_destruct_tier");
    /** The user vanishing in the Self-Destruct. */
    public static final ResourceLocation SELF_DESTRUCT_VANISH = BomuBomu.id("self_destruct_vanish");
    /** The user reforming after the Self-Destruct. */
    public static final ResourceLocation SELF_DESTRUCT_REFORM = BomuBomu.id("self_destruct_reform");

    /**
     * No instances. Every id is built through BomuBomu.id and nests under bomu_bomu/; for example,
     * ABSORB is bomu_bomu/absorb. Loading this class never reads the fruit, so these ids work
     * before registration.
     */
    private BomuFx() {}
}
