/*
 * A toggle that, on switching on, first stops the one-kilo toggle and then either plays a wind-up
 * animation or launches a weighted plunge. The plunge needs the player to be airborne and not
 * swimming, riding or flying, off the shared HeavyBody.COMBO cooldown, and at least pressMinHeight
 * blocks above ground. When it goes ahead, energy is charged unless the cast is free, the combo
 * cooldown starts, WeightManager is aimed at 10,000 kg over pressSwitchSeconds, and
 * HeavyBody.startPlunge takes over the fall.
 */
package com.dravozo.fruits.kilo_kilo.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.BodyWeight;
import com.dravozo.fruits.kilo_kilo.weight.HeavyBody;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;
import com.dravozo.fruits.kilo_kilo.weight.WeightManager;

import net.minecraft.server.level.ServerPlayer;

/**
 * Diving press. Switching on in the air, high enough above the ground and
 * off the combo cooldown, ramps the weight up to 10,000 kg and starts the
 * plunge ({@link HeavyBody#startPlunge}). Otherwise it only plays the
 * <b>heavy_cast</b> animation.
 */
public class KiloPressAbility extends Ability {

    public KiloPressAbility() {
        // Each extra is a named tunable with a default, a minimum, a maximum and a description,
        // read back through ctx.extra; pressMinHeight, for example, defaults to 6 and stays within
        // 1 to 64.
        super(KiloKilo.id("ten_thousand_kilo_press"), CastType.TOGGLE, AbilityStats.builder()
                .energy(6).cooldown(10).mastery(1)
                .damage(0).range(1).knockback(0).blockDamage(true)
                .extra("pressMinHeight", 6, 1, 64,
                        "Height above the ground (blocks) from which switching on in the air starts the plunge.")
                .extra("pressSwitchSeconds", 0.35, 0.05, 5,
                        "Seconds the weight takes to 10,000 kg in the plunge.")
                .extra("pressEnergy", 12, 0, 200, "Extra energy of the plunge.")
                .extra("pressCooldown", 60, 0, 1200, "Ticks before the next plunge.")
                .extra("maxBlocksPerTick", 24, 0, 512,
                        "Blocks a body smashing through breaks per tick at most.")
                .extra("maxBlocksPerCast", 160, 0, 4096,
                        "Blocks one fall or run of the heavy body breaks at most.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .reaction(PhysicsProfile.Reaction.LANDING)
                .blockDamage(1.0)
                .manual()
                .build();
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean on) {
        // Only the switch-on edge acts here; switching off changes nothing in this method.
        if (!on) return;
        ServerPlayer player = ctx.player();
        // 1 kilo and the 10,000 kg press are the two ends of one string.
        AbilityManager.stopToggle(player, KiloAbilities.ONE_KILO);
        PlayerFruitData data = ctx.data();
        long now = player.level().getGameTime();
        double min = ctx.extra("pressMinHeight");

        // This only tests that the player moves freely through the air, not that they are moving
        // downward.
        boolean falling = !player.onGround() && !player.isInWater()
                && !player.isPassenger() && !player.getAbilities().flying;
        // The height probe is given min + 0.5 as its second argument and its result must reach
        // min; any failed condition falls back to the animation without charging energy or
        // starting the cooldown.
        if (!falling || data.isOnCooldown(HeavyBody.COMBO, now)
                || HeavyBody.heightAboveGround(player, min + 0.5) < min) {
            // No plunge possible: only the wind-up animation plays.
            ServerFx.animate(player, ctx.animation(KiloKilo.id("heavy_cast")));
            return;
        }

        BodyWeight w = KiloKilo.weight(player);
        // Energy is charged only when the cast is not free, and it is clamped at zero, so a player
        // with 5 energy paying the default 12 ends at 0 rather than -7.
        if (!AbilityManager.freeCast(player, data)) {
            data.setEnergy((float) Math.max(0, data.energy() - ctx.extra("pressEnergy")));
        }
        // The extra is read as a double and truncated to whole ticks; the default 60 ticks is
        // three seconds at 20 ticks per second.
        data.startCooldown(HeavyBody.COMBO, now, (int) ctx.extra("pressCooldown"));

        // Ramp the body up to 10,000 kg over pressSwitchSeconds, then plunge.
        WeightManager.aim(player, w, 2,
                WeightCurves.rateBetween(w.kg(), 10000.0, ctx.extra("pressSwitchSeconds")),
                true);
        // The plunge starts after the ramp has been aimed, so it begins with the weight already
        // heading for 10,000 kg.
        HeavyBody.startPlunge(player, w);
    }
}
