/*
 * Holds one shared instance of each Seiryu technique as a static final field, all built once when
 * the class is first initialized, so every caller works with the same objects. Seventeen technique
 * classes are constructed with no arguments, while the two form switches are configured inline
 * with an id, a form name and a stat block. The form names "hybrid" and "dragon" are the same
 * strings that HybridSize and DragonShells pass to UoUoSeiryu.isIn, so renaming one side breaks
 * the match.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.FormSwitchAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.BlastBreathAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.BoloBreathAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicAscensionAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicCataclysmAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicTailSlamAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicThunderfallAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DragonDashAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DragonTwisterAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.FlameCloudAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.HellfireRayAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.RoarAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.SerpentineFlightAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.TailWhipAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThunderBaguaAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThunderStormAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThundercladVeilAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThunderclawRushAbility;

/**
 * The technique singletons of the Uo Uo no Mi, Model: Seiryu, including the two form switches.
 */
public final class SeiryuAbilities {
    /**
     * Static initializers run top to bottom, so these instances are constructed in field order
     * when the class first loads.
     */
    public static final ThunderBaguaAbility THUNDER_BAGUA = new ThunderBaguaAbility();
    public static final BlastBreathAbility BLAST_BREATH = new BlastBreathAbility();
    public static final FlameCloudAbility FLAME_CLOUD = new FlameCloudAbility();
    public static final DragonDashAbility DRAGON_DASH = new DragonDashAbility();
    public static final BoloBreathAbility BOLO_BREATH = new BoloBreathAbility();
    public static final ThundercladVeilAbility THUNDERCLAD_VEIL = new ThundercladVeilAbility();
    public static final HellfireRayAbility HELLFIRE_RAY = new HellfireRayAbility();
    public static final ThunderclawRushAbility THUNDERCLAW_RUSH = new ThunderclawRushAbility();
    public static final DraconicCataclysmAbility DRACONIC_CATACLYSM = new DraconicCataclysmAbility();
    public static final DraconicAscensionAbility DRACONIC_ASCENSION = new DraconicAscensionAbility();
    public static final DraconicThunderfallAbility DRACONIC_THUNDERFALL = new DraconicThunderfallAbility();
    public static final DraconicTailSlamAbility DRACONIC_TAIL_SLAM = new DraconicTailSlamAbility();
    public static final SerpentineFlightAbility SERPENTINE_FLIGHT = new SerpentineFlightAbility();
    public static final DragonTwisterAbility DRAGON_TWISTER = new DragonTwisterAbility();
    public static final ThunderStormAbility THUNDER_STORM = new ThunderStormAbility();
    public static final TailWhipAbility TAIL_WHIP = new TailWhipAbility();
    public static final RoarAbility ROAR = new RoarAbility();
    /**
     * Switches to the form named "hybrid" with no energy cost, no cooldown, no damage and no
     * knockback; its mastery value is 3, against 6 for the Dragon switch.
     */
    public static final FormSwitchAbility TRANSFORM_HYBRID = new FormSwitchAbility(
            UoUoSeiryu.id("transform_hybrid"), "hybrid",
            AbilityStats.builder().energy(0).cooldown(0).mastery(3).damage(0).range(1).knockback(0).build());
    /**
     * Same stat block as the Hybrid switch except mastery 6; "dragon" is the form
     * DragonShells.tick checks before it spawns the player's shell.
     */
    public static final FormSwitchAbility TRANSFORM_DRAGON = new FormSwitchAbility(
            UoUoSeiryu.id("transform_dragon"), "dragon",
            AbilityStats.builder().energy(0).cooldown(0).mastery(6).damage(0).range(1).knockback(0).build());

    /**
     * Private so the class serves only as a holder of the shared instances.
     */
    private SeiryuAbilities() {
    }
}
