package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;
import com.dravozo.registry.DFAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * <b>震動 / Shindō — Quake Aura</b>: a toggled vibration field around the user. While active it
 * drains energy, destroys or deflects projectiles that come within range, shatters ability
 * projectiles, and empowers the user's melee hits.
 */
public class QuakeAuraAbility extends Ability {

    public QuakeAuraAbility() {
        super(
                GuraGura.id("shindo"),
                CastType.TOGGLE,
                AbilityStats.builder()
                        .energy(10)
                        .cooldown(40)
                        .mastery(3)
                        .damage(5.0)
                        .range(3.5)
                        .knockback(0.8)
                        .extra(
                                "drainPerSecond",
                                4.0,
                                0.0,
                                200.0,
                                "Energy drained per second while the aura is active.")
                        .extra(
                                "deflectCost",
                                2.0,
                                0.0,
                                200.0,
                                "Energy per shattered / deflected projectile.")
                        .extra(
                                "hitCost",
                                1.0,
                                0.0,
                                200.0,
                                "Energy per empowered melee hit.")
                        .build());
    }

    /**
     * Hand-built: the aura has no impact, no reaction and does no block damage; everything it does
     * is applied directly in {@link #toggleTick} and {@link #onIncomingDamage}.
     */
    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.NONE)
                .reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0.0)
                .manual()
                .build();
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean active) {
        ServerPlayer player = ctx.player();
        ServerFx.simple(player, active ? GuraFx.AURA_ON : GuraFx.AURA_OFF);
        if (active) {
            ServerFx.animate(player, ctx.animation(GuraGura.anim("shindo")));
        }
    }

    /**
     * Re-sent to each new tracker so players who start watching the user after the aura was turned
     * on also see it.
     */
    @Override
    public void onStartTracking(
            net.minecraft.server.level.ServerPlayer user, net.minecraft.server.level.ServerPlayer tracker) {
        ServerFx.sendTo(tracker, GuraFx.AURA_ON, user, user.position(), net.minecraft.world.phys.Vec3.ZERO, 1.0f, 0L, 0);
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        PlayerFruitData d = ctx.data();

        // In free-energy mode the drain, deflect and shatter costs are all skipped.
        boolean free = AbilityManager.freeEnergy(player);
        if (!free) {
            // Charged per tick. For example, 4.0 per second takes 0.2 from the pool each tick.
            d.setEnergy(d.energy() - (float) config().extra("drainPerSecond") / 20f);
        }

        double radius = ctx.range();
        Vec3 centre = player.getBoundingBox().getCenter();
        // The inflated box is only a coarse query. The distance filter narrows it to a sphere
        // around the body centre. The user's own projectiles and quake slashes pass through
        // untouched.
        for (Projectile p :
                player.level()
                        .getEntitiesOfClass(
                                Projectile.class,
                                player.getBoundingBox().inflate(radius),
                                x ->
                                        x.isAlive()
                                                && x.getOwner() != player
                                                && !(x instanceof QuakeSlashEntity)
                                                && x.position().distanceToSqr(centre)
                                                        <= radius * radius)) {
            Vec3 vel = p.getDeltaMovement();
            if (p instanceof ThrownTrident || p instanceof AbstractHurtingProjectile) {
                // Tridents and fireballs are pushed radially away from the user instead of destroyed.
                Vec3 away = p.position().subtract(centre).normalize();
                // Pushed out at no less than 0.8 blocks per tick, and never slower than it came
                // in.
                p.setDeltaMovement(away.scale(Math.max(0.8D, vel.length())));
                p.hasImpulse = true;
                // A fireball gets the user as its new owner, so later ticks skip it. A trident
                // keeps its owner, so while it stays within range it is pushed and charged again
                // each tick.
                if (p instanceof AbstractHurtingProjectile h) {
                    h.setOwner(player);
                    h.accelerationPower = 0.1;
                }
            } else {
                p.discard();
            }
            // The effect receives the incoming velocity, read before the push.
            ServerFx.send(player, GuraFx.AURA_DEFLECT, p.position(), vel, 1.0f, 0L, 0);
            if (!free) {
                d.setEnergy(d.energy() - (float) config().extra("deflectCost"));
            }
        }

        // Ability projectiles within reach are shattered, each one charged like a deflection.
        int shattered = AbilityProjectiles.shatter(ctx.level(), player, p -> p.distanceToSqr(centre) <= radius * radius, new Vec3(0.0, 1.0, 0.0));
        if (shattered > 0 && !free) {
            d.setEnergy(d.energy() - (float) config().extra("deflectCost") * shattered);
        }
    }

    /**
     * Empowers melee hits dealt <em>by</em> the user while the aura is up: bonus damage, energy
     * cost, mastery XP and a horizontal push away from the attacker.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Only a ServerPlayer's direct melee hit counts. An arrow the user shoots has the arrow as
        // its direct entity, so it is not boosted.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player
                || !source.is(DamageTypes.PLAYER_ATTACK)) {
            return;
        }
        PlayerFruitData d = DFAttachments.data(player);
        LivingEntity victim = event.getEntity();
        // The handler is static, so the toggle state is read from the user's stored data.
        if (!d.isToggleActive(GuraAbilities.SHINDO.id()) || victim == player || !Targeting.canHurt(player, victim)) {
            return;
        }

        QuakeAuraAbility ability = GuraAbilities.SHINDO;
        // A bonus on top of the player's own hit, scaled by mastery.
        float bonus = (float) ability.config().damage()
                * Mastery.damageMultiplier(d.mastery());
        event.setAmount(event.getAmount() + bonus);

        if (!AbilityManager.freeEnergy(player)) {
            d.setEnergy(d.energy() - (float) ability.config().extra("hitCost"));
        }
        // Each empowered hit counts as combat and grants hit XP.
        d.setLastCombatTick(player.level().getGameTime());
        Mastery.addXp(player, d, CoreConfig.XP_PER_HIT.get().floatValue());

        // Push the victim horizontally away from the attacker, or straight up if they overlap.
        Vec3 away = victim.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
        // Below 1.0E-4, meaning under 0.01 blocks apart horizontally, there is no usable
        // direction. The push is then straight up. Either branch has a vertical part, so
        // push.normalize() below never sees a zero vector.
        Vec3 push =
                away.lengthSqr() > 1.0E-4
                        ? away.normalize().scale(ability.config().knockback()).add(0.0, 0.2, 0.0)
                        : new Vec3(0.0, 0.3, 0.0);
        Targeting.push(victim, push);

        ServerFx.send(
                player,
                GuraFx.AURA_HIT,
                victim.getBoundingBox().getCenter(),
                push.normalize(),
                1.0f,
                player.getRandom().nextLong(),
                victim.getId());
    }
}
