/*
 * A toggle that, on switching on, stops the 10,000 kg press and plays the light_cast animation.
 * Its physics profile has no impact, a jump reaction and no block damage.
 */
package com.dravozo.fruits.kilo_kilo.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;

/**
 * One kilo: a toggle that lightens the body. Switching it on ends the press
 * and plays the <b>light_cast</b> animation.
 */
public class OneKiloAbility extends Ability {

    public OneKiloAbility() {
        super(KiloKilo.id("one_kilo"), CastType.TOGGLE, AbilityStats.builder()
                .energy(4).cooldown(10).mastery(1)
                .damage(0).range(1).knockback(0)
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.NONE)
                .reaction(PhysicsProfile.Reaction.JUMP)
                .blockDamage(0)
                .manual()
                .build();
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean on) {
        // Only the on edge acts; the press ability stops this toggle in the same way, so the two
        // cannot both stay on.
        if (!on) return;
        // 10,000 kg and 1 kilo are the same string.
        AbilityManager.stopToggle(ctx.player(), KiloAbilities.PRESS);
        ServerFx.animate(ctx.player(), ctx.animation(KiloKilo.id("light_cast")));
    }
}
