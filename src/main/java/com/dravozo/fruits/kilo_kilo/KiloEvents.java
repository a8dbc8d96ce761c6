/*
 * Connects game-bus events to the weight logic. Every server player's post-tick advances
 * WeightManager, a user's jumps go to HeavyBody, and knockback from hits and from explosions is
 * scaled up by the weight curve. Login, respawn and dimension change settle the weight, while
 * logout lets HeavyBody drop that player. KiloKilo.register calls register once with the game bus.
 */
package com.dravozo.fruits.kilo_kilo;

import com.dravozo.fruits.kilo_kilo.weight.HeavyBody;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;
import com.dravozo.fruits.kilo_kilo.weight.WeightManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** All game-bus listeners of the kilo-kilo no mi. */
final class KiloEvents {
    static void register(IEventBus bus) {
        bus.addListener(KiloEvents::onPlayerTick);
        bus.addListener(KiloEvents::onJump);
        bus.addListener(KiloEvents::onKnockBack);
        bus.addListener(KiloEvents::onExplosionKnockBack);
        // LOW priority makes these three settle calls run after the default-priority listeners of
        // the same events.
        bus.addListener(EventPriority.LOW, KiloEvents::onLogin);
        bus.addListener(EventPriority.LOW, KiloEvents::onRespawn);
        bus.addListener(EventPriority.LOW, KiloEvents::onDimension);
        bus.addListener(KiloEvents::onLogout);
    }

    /**
     * There is no isUser check here, unlike the jump and knockback handlers, so WeightManager.tick
     * is reached for every server player, eaters of other fruits included.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.tick(player);
        }
    }

    private static void onJump(LivingEvent.LivingJumpEvent event) {
        // The ServerPlayer test keeps client-side jump events away from HeavyBody.
        if (event.getEntity() instanceof ServerPlayer player && KiloKilo.isUser(player)) {
            HeavyBody.onJump(player);
        }
    }

    private static void onKnockBack(LivingKnockBackEvent event) {
        // This matches any Player, so it runs for client-side player entities as well as server
        // ones.
        if (event.getEntity() instanceof Player player && KiloKilo.isUser(player)) {
            double mult = WeightCurves.knockbackMultiplier(KiloKilo.weight(player).kg(), WeightManager.tuning());
            // Only amplification is applied. A multiplier at or below 1 leaves the strength
            // untouched, so a heavy body gets no reduction here. With a multiplier of 2, a
            // strength of 0.4 becomes 0.8.
            if (mult > 1.0) {
                event.setStrength((float) (event.getStrength() * mult));
            }
        }
    }

    /** Explosion knockback is scaled here, separately from LivingKnockBackEvent. */
    private static void onExplosionKnockBack(ExplosionKnockbackEvent event) {
        if (event.getAffectedEntity() instanceof Player player && KiloKilo.isUser(player)) {
            double mult = WeightCurves.knockbackMultiplier(KiloKilo.weight(player).kg(), WeightManager.tuning());
            if (mult > 1.0) {
                // The whole knockback vector is scaled, so its direction is kept and only its
                // length grows by the multiplier.
                event.setKnockbackVelocity(event.getKnockbackVelocity().scale(mult));
            }
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.settle(player);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.settle(player);
        }
    }

    private static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeightManager.settle(player);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This is the only handler that clears state; the login path settles the weight again
            // instead.
            HeavyBody.forget(player);
        }
    }

    private KiloEvents() {
    }
}
