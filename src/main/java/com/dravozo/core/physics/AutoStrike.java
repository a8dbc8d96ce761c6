package com.dravozo.core.physics;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.CastType;

import net.minecraft.world.phys.Vec3;

/**
 * The generic strike run after an ability's cast: derives one impact from the ability's
 * {@link PhysicsProfile} and the cast context and applies it to physics structures, so
 * abilities need no per-ability code for it.
 *
 * <p>Shape: a cone along the caster's look by default; radial and tangential archetypes
 * get a sphere around the caster instead. Only profiles flagged {@code auto} that carry
 * an impact or block damage are struck.
 */
public final class AutoStrike {

    public static void afterCast(AbilityContext ctx) {
        if (!PhysicsWorld.active()) return;
        PhysicsProfile p = ctx.ability().physics();
        if (!p.auto() || (p.impact() == PhysicsProfile.Impact.NONE && p.blockDamage() <= 0)) return;
        // Range never drops below 2.0, so a cast reporting range 0.5 still strikes out to 2.0.
        double range = Math.max(2.0, ctx.range());
        // Charged casts strike at their charge with a floor of 0.3 (charge 0.1 gives 0.3); every
        // other cast type strikes at 1.0.
        double power = ctx.ability().castType() == CastType.CHARGED ? Math.max(0.3, ctx.charge()) : 1.0;
        Vec3 look = ctx.look();
        // Radial/tangential archetypes hit a sphere centred just above the caster's feet.
        ImpactShape shape = switch (p.impact()) {
            case TANGENTIAL, RADIAL -> ImpactShape.sphere(ctx.player().position().add(0, 1, 0), range);
            // Every other archetype, NONE included, is struck in a 22-degree cone from the eye
            // along the look.
            default -> ImpactShape.cone(ctx.eye(), look, range, Math.toRadians(22));
        };
        BlockImpactService.strike(ctx, shape, look, power);
    }

    private AutoStrike() {}
}
