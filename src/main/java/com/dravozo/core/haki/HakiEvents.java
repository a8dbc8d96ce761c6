/*
 * Connects Haki to game events and passes each one to HakiManager, HakiCombat or HakiTraining.
 * Server player ticks drive the coat; incoming damage goes to combat; landed blows and kills by
 * players feed training. Mobs from spawners get a persistent flag, and login, respawn and death
 * clear a Haki user's coat.
 */
package com.dravozo.core.haki;

import com.dravozo.registry.DFItems;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

/** Wires Haki into NeoForge: the coat tick, combat, the training feed, spawner marks and the
 *  librarian. Every handler is the thin caller of a class that decides. */
@EventBusSubscriber(modid = "dravozo")
public final class HakiEvents {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Player ticks fire on both logical sides; the instanceof check runs the Haki tick for the
        // server player only.
        if (event.getEntity() instanceof ServerPlayer player) {
            HakiManager.tick(player);
        }
    }

    /** Master librarians sell the Armament scroll for emeralds and a book while the trade is enabled. */
    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (event.getType() != VillagerProfession.LIBRARIAN) {
            return;
        }
        // Trades are keyed by villager level, and 5 is master. The lambda runs each time offers
        // are generated, so librarianTrade and the price are read at that moment, and a null
        // result adds no offer. The offer allows 3 uses, gives the villager 30 XP and has a 0.05
        // price multiplier.
        event.getTrades().get(5).add((trader, random) -> HakiConfig.LIBRARIAN_TRADE.get()
                ? new MerchantOffer(new ItemCost(Items.EMERALD, HakiConfig.LIBRARIAN_PRICE.get()),
                        Optional.of(new ItemCost(Items.BOOK)),
                        new ItemStack(DFItems.HAKI_SCROLL.get()), 3, 30, 0.05F)
                : null);
    }

    /** Runs at low priority. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Low priority runs it after normal and high listeners, so it sees the amount they have
        // left.
        HakiCombat.onIncomingDamage(event);
    }

    /** The post-hit half of training: a player's blow landed on another entity. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // getNewDamage is the amount after reductions, so fully absorbed blows give no training.
        // getEntity is the responsible entity, so a player's projectile also counts, while
        // self-inflicted damage does not.
        if (event.getNewDamage() <= 0 || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || attacker == event.getEntity()) {
            return;
        }
        HakiTraining.onFistHit(attacker, event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer killer
                && killer != event.getEntity()) {
            HakiTraining.onKill(killer, event.getEntity(), event.getSource());
        }
        // The killer gets credit first; after that, a dying Haki user loses the coat.
        if (event.getEntity() instanceof ServerPlayer player && HakiManager.unlocked(player)) {
            HakiManager.coatOff(player, false);
        }
    }

    /** Marks mobs born from spawners and trial spawners, so training can tell them apart. */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        MobSpawnType type = event.getSpawnType();
        if (type == MobSpawnType.SPAWNER || type == MobSpawnType.TRIAL_SPAWNER) {
            // Persistent data is saved with the mob, so the flag survives unloading and reloading.
            event.getEntity().getPersistentData().putBoolean("dravozo_spawner", true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && HakiManager.unlocked(player)) {
            // This clears any coat stored with the player before sync, so the client starts from
            // the cleared state.
            HakiManager.data(player).setCoat(false, 0);
            HakiManager.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The same reset as on login, done for the new player entity created on respawn.
        if (event.getEntity() instanceof ServerPlayer player && HakiManager.unlocked(player)) {
            HakiManager.data(player).setCoat(false, 0);
            HakiManager.sync(player);
        }
    }

    private HakiEvents() {
    }
}
