/*
 * Toggle-only ability with no damage, impact or block effects: each toggle sets the dragon form's
 * SLITHER flag to the new state and flag 2 to the opposite through FormFlags.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

/**
 * Toggle only: switches the dragon form's slither flag.
 */
public class SerpentineFlightAbility extends Ability {

    public SerpentineFlightAbility() {
        super(UoUoSeiryu.id("serpentine_flight"), CastType.TOGGLE,
                AbilityStats.builder().energy(5).cooldown(20).mastery(6)
                        .damage(0.0).range(1.0).knockback(0.0)
                        .extra("drainPerSecond", 0.0, 0.0, 100.0, "Extra drain while flying (the form already drains).")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        // Impact and reaction are NONE and block damage is 0, so the profile adds no physical
        // effect to flipping flags.
        return PhysicsProfile.builder(defaults()).impact(PhysicsProfile.Impact.NONE)
                .reaction(PhysicsProfile.Reaction.NONE).blockDamage(0.0).manual().build();
    }

    /**
     * on is the new toggle state; afterwards SLITHER equals on and flag 2 equals !on.
     */
    @Override
    public void onToggle(AbilityContext ctx, boolean on) {
        // flag 2 is cleared while slithering and set again when it ends
        FormFlags.set(ctx.player(), DragonShells.SLITHER, on);
        FormFlags.set(ctx.player(), 2, !on);
    }
}
