/*
 * Routes three game-bus events to static handlers on the ability classes. GuraGura.register calls
 * register once with ctx.gameBus(), and each listener only filters or casts before handing the
 * event on.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.fruits.gura_gura.ability.KabutowariAbility;
import com.dravozo.fruits.gura_gura.ability.QuakeAuraAbility;
import com.dravozo.fruits.gura_gura.ability.QuakeInfusionAbility;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Module event routing. */
final class GuraEvents {
    private GuraEvents() {}

    static void register(IEventBus gameBus) {
        gameBus.addListener(GuraEvents::onIncomingDamage);
        gameBus.addListener(GuraEvents::onFall);
        gameBus.addListener(GuraEvents::onRightClickItem);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only incoming damage is filtered to the server side here. Fall events reach
        // KabutowariAbility without any side check.
        if (event.getEntity().level().isClientSide()) return;
        QuakeAuraAbility.onIncomingDamage(event);
    }

    private static void onFall(LivingFallEvent event) {
        KabutowariAbility.onFall(event);
    }

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // The pattern match drops client-side and non-player right-clicks, and it passes the
        // already-cast ServerPlayer along with the event.
        if (event.getEntity() instanceof ServerPlayer player) QuakeInfusionAbility.onRightClickItem(player, event);
    }
}
