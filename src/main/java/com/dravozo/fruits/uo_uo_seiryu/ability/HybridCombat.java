package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared damage, targeting, veil and root helpers for the hybrid moves.
 *
 * <p>Hybrid damage runs at the fruit's {@code hybridBaseHit} fraction of the
 * ability's configured damage.
 */
public final class HybridCombat {

    /** Modifier id of the movement root. */
    private static final ResourceLocation ROOTED = UoUoSeiryu.id("rooted");
    /** player -> game time their root expires (merged, never shortened). */
    private static final Map<UUID, Long> ROOTED_UNTIL = new HashMap<>();

    private HybridCombat() {
    }

    /** The global hybrid damage fraction from the fruit config. */
    public static float baseHit() {
        return (float) UoUoSeiryu.fruit().config().setting("hybridBaseHit");
    }

    /** Hybrid hit: the ability's live damage at the hybrid fraction. */
    public static float hit(AbilityContext ctx) {
        return ctx.damage() * baseHit();
    }

    /** Weighted variant of {@link #hit}: the weight is scaled by the live/configured
     *  damage ratio (or used as is when the configured damage is not positive),
     *  then run at the hybrid fraction. */
    public static float hit(AbilityContext ctx, double weight) {
        double stat = ctx.config().damage();
        // The weight follows live-versus-configured damage. For example, configured 4, live 6 and
        // weight 2 give 3, then times baseHit.
        return stat <= 0.0 ? (float) weight * baseHit() : (float) (ctx.damage() / stat * weight) * baseHit();
    }

    /**
     * Strike the target with its i-frames cleared; on a landed hit, send the hit
     * effect to the caster with the health actually lost (or the amount for
     * non-living targets).
     */
    public static boolean strike(AbilityContext ctx, Entity target, float amount) {
        // Stays 0 for non-living targets, whose reported damage is the requested amount.
        float before = 0.0F;
        if (target instanceof LivingEntity living) {
            before = living.getHealth();
            // Clear i-frames so rapid hits land.
            living.invulnerableTime = 0;
        }
        boolean landed = ctx.hurt(target, amount);
        if (landed) {
            float dealt = target instanceof LivingEntity living
                    ? Math.max(0.0F, before - living.getHealth()) : amount;
            ServerFx.sendTo(ctx.player(), SeiryuFx.HIT, target,
                    target.getBoundingBox().getCenter(), Vec3.ZERO, dealt, 0L, 0);
        }
        return landed;
    }

    /**
     * Target pick shared by the striking hybrids: the crosshair target if it is in
     * line of sight, otherwise the best-scoring visible target in the look cone.
     */
    @Nullable
    public static LivingEntity aimTarget(ServerPlayer player, double range, double halfAngleDeg) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = AimHelper.look(player);
        // First, the target the crosshair is on.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        // The box covers the whole look ray plus 1.5 blocks of slack. The last argument is the
        // maximum distance, squared.
        EntityHitResult aimed = ProjectileUtil.getEntityHitResult(player, eye, eye.add(look.scale(range)),
                box, e -> e instanceof LivingEntity && Targeting.canHurt(player, e), range * range);
        if (aimed != null && aimed.getEntity() instanceof LivingEntity living && player.hasLineOfSight(living)) {
            return living;
        }
        // Otherwise the lowest score in the cone (distance bent by off-axis angle),
        // line-of-sight gated.
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity e : Targeting.inCone(player.serverLevel(), eye, look,
                range, Math.toRadians(halfAngleDeg),
                x -> x instanceof LivingEntity && Targeting.canHurt(player, x))) {
            if (e instanceof LivingEntity living && player.hasLineOfSight(living)) {
                Vec3 to = living.getBoundingBox().getCenter().subtract(eye);
                double d = to.length();
                // Distance times (2 − cos angle). A target 10 away straight ahead scores 10. One 6
                // away at 60° scores 6 × 1.5 = 9, so it wins.
                double score = d * (2.0 - to.scale(1 / Math.max(1.0E-4, d)).dot(look));
                if (score < bestScore) {
                    bestScore = score;
                    best = living;
                }
            }
        }
        return best;
    }

    /** The Thunderclad Veil toggle is active for this player. */
    public static boolean veiled(Player player) {
        // Players without the data attachment count as not veiled.
        return player.hasData(DFAttachments.PLAYER_DATA)
                && DFAttachments.data(player).isToggleActive(SeiryuAbilities.THUNDERCLAD_VEIL.id());
    }

    /** Multiplier applied to damage a veiled player takes. */
    public static float incomingFactor(Player victim) {
        return veiled(victim)
                ? (float) (1.0 - SeiryuAbilities.THUNDERCLAD_VEIL.config().extra("damageReduction"))
                : 1.0F;
    }

    /** Multiplier applied to damage a veiled player deals. */
    public static float outgoingFactor(Player attacker) {
        return veiled(attacker)
                ? (float) (1.0 + SeiryuAbilities.THUNDERCLAD_VEIL.config().extra("damageBonus"))
                : 1.0F;
    }

    /** Rooted: movement frozen (attribute modifier) but rotation free. */
    public static void root(ServerPlayer player, int ticks) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null || ticks <= 0) {
            return;
        }
        long until = player.level().getGameTime() + ticks;
        // A shorter root applied during a longer one keeps the later expiry.
        ROOTED_UNTIL.merge(player.getUUID(), until, Math::max);
        // ADD_MULTIPLIED_TOTAL with −1.0 multiplies speed by zero. The fixed id means a re-root
        // updates the modifier rather than stacking it.
        speed.addOrUpdateTransientModifier(new AttributeModifier(
                ROOTED, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Every root schedules its own check. Only a check at or after the latest expiry, or one
        // that finds the entry already cleared, removes the modifier.
        ServerScheduler.later(player.serverLevel(), ticks, () -> {
            Long last = ROOTED_UNTIL.get(player.getUUID());
            if (last == null || player.level().getGameTime() >= last) {
                unroot(player);
            }
        });
    }

    /** Remove the root. */
    public static void unroot(ServerPlayer player) {
        // Clearing the entry means pending root checks will call unroot again.
        ROOTED_UNTIL.remove(player.getUUID());
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(ROOTED);
        }
    }
}
