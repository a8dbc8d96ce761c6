/*
 * Hooks Supa Supa's server-side reactions into the game event bus that register receives. Each
 * player tick, a fruit user who fails the active gate loses any grown blades, and then BladeLimbs
 * ticks for that user. While Steel Body is active, incoming damage is passed through its absorb
 * step, knockback is cancelled, explosion launch is zeroed, and entity hits from projectiles can
 * be cancelled by a bounce. On logout, per-player state held by BladeLimbs and two abilities is
 * dropped by UUID, and Steel Body is cleared.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.fruits.supa_supa.ability.BladeSkatesAbility;
import com.dravozo.fruits.supa_supa.ability.SpiralHollowAbility;
import com.dravozo.fruits.supa_supa.ability.SteelBodyAbility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server gameplay hooks for Supa Supa: blade ticking, logout cleanup, and damage events. */
public final class SupaEvents {

    static void register(IEventBus bus) {
        bus.addListener(SupaEvents::onPlayerTick);
        bus.addListener(SupaEvents::onLogout);
        // LOWEST priority makes this listener run after the others on the bus, so absorb receives
        // the amount as already changed by higher-priority listeners.
        bus.addListener(EventPriority.LOWEST, SupaEvents::onIncomingDamage);
        bus.addListener(SupaEvents::onKnockBack);
        bus.addListener(SupaEvents::onExplosionKnockBack);
        bus.addListener(SupaEvents::onProjectileImpact);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SupaSupa.isUser(player)) {
            // The clear runs only for a user who fails SupaSupa.active, meaning a spectator or a
            // Weakness-suppressed user, and only while at least one blade exists.
            if (!SupaSupa.active(player) && BladeLimbs.of(player).any()) {
                // The user can't use the fruit right now — drop any grown blades.
                BladeLimbs.clear(player);
            }
            // Every user is ticked, active or not, and the tick comes after any clear in the same
            // tick.
            BladeLimbs.tick(player);
        }
    }

    /** Steel Body absorbs incoming damage; only what it returns reaches health. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SteelBodyAbility.active(player)) {
            // The value absorb returns replaces the event amount, so a return of 0 for an incoming
            // 6 leaves health untouched.
            event.setAmount(SteelBodyAbility.absorb(player, event.getSource(), event.getAmount()));
        }
    }

    /** A hardened body takes no knockback. */
    private static void onKnockBack(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SteelBodyAbility.active(player)) {
            event.setCanceled(true);
        }
    }

    /** A blast can't move a hardened body either — zero the whole launch vector. */
    private static void onExplosionKnockBack(ExplosionKnockbackEvent event) {
        if (event.getAffectedEntity() instanceof ServerPlayer player && SteelBodyAbility.active(player)) {
            event.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    /** Projectiles that Steel Body bounces off never land their hit. */
    private static void onProjectileImpact(ProjectileImpactEvent event) {
        var projectile = event.getProjectile();
        // Client-side impacts return early, so bounce runs only on the server.
        if (projectile.level().isClientSide()) return;
        // Block hits and misses are not entity hits and pass through unchanged.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (hit.getEntity() instanceof ServerPlayer player) {
            // active is checked first, so bounce is only called for a hardened body, and the
            // impact is cancelled only when bounce returns true.
            if (SteelBodyAbility.active(player) && SteelBodyAbility.bounce(player, projectile)) {
                event.setCanceled(true);
            }
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The UUID-keyed forget calls run for any logging-out entity, with no type check.
        BladeLimbs.forget(event.getEntity().getUUID());
        BladeSkatesAbility.forget(event.getEntity().getUUID());
        SpiralHollowAbility.forget(event.getEntity().getUUID());
        // SteelBodyAbility.clear takes a ServerPlayer, so it alone sits behind the type check.
        if (event.getEntity() instanceof ServerPlayer player) {
            SteelBodyAbility.clear(player);
        }
    }

    private SupaEvents() {
    }
}
