/*
 * Wires the poneglyph feature into NeoForge game events: it registers the two datapack loaders,
 * resends data to players after each datapack sync, guards and drives the rubbing service, adds
 * the Primer trade and registers the command. Rubbing state lives in RubbingService; these
 * handlers call its tick after every server tick and cancel a player's rubbing on damage or
 * logout.
 */
package com.dravozo.core.poneglyph;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

@EventBusSubscriber(modid = "dravozo")
public final class PoneglyphEvents {

    @SubscribeEvent
    public static void onReloadListeners(AddReloadListenerEvent event) {
        event.addListener(PoneglyphData.Loader.poneglyphs());
        event.addListener(PoneglyphData.Loader.knowledge());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Fires both when a player joins and after a datapack reload; for each affected player the
        // data is sent before Knowledge.reaward runs for them.
        event.getRelevantPlayers().forEach(player -> {
            PoneglyphNetwork.sync(player);
            Knowledge.reaward(player);
        });
    }

    /** A player holding the rubbing tools on a carved poneglyph face has the click consumed. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (RubbingService.holdsTools(event.getEntity())
                && event.getLevel().getBlockState(event.getPos()).is(Poneglyphs.PONEGLYPH_FACE.get())) {
            // Cancelling with CONSUME stops vanilla from using the block or the held item, and
            // only for the carved face block, so other blocks behave normally.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        RubbingService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only damage that actually lands interrupts a rubbing; a hit reduced to 0 leaves it
        // running.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0f) {
            RubbingService.cancel(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RubbingService.cancel(player);
        }
    }

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (event.getType() == VillagerProfession.LIBRARIAN) {
            // Added to the level 3 (journeyman) list; the config is read when a villager's offer
            // is generated, and returning null there gives no offer, so turning the trade off
            // affects only offers made afterwards. The offer costs the set emeralds plus one Book,
            // can be used 2 times before restocking, gives the villager 15 XP and has a 0.05 price
            // multiplier.
            event.getTrades().get(3).add((trader, random) -> !PoneglyphConfig.LIBRARIAN_TRADE.get() ? null
                    : new MerchantOffer(new ItemCost(Items.EMERALD,
                    PoneglyphConfig.LIBRARIAN_PRICE.get()),
                    Optional.of(new ItemCost(Items.BOOK)),
                    new ItemStack(Poneglyphs.PRIMER.get()), 2, 15, 0.05f));
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        PoneglyphCommand.register(event.getDispatcher());
    }

    private PoneglyphEvents() {}
}
