package com.dravozo.core.gacha;

import com.dravozo.DravoZo;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opening a casket: a casket in the main hand and a casket key in the offhand.
 *
 * <p>The fruit is rolled and created on the server when the casket is opened; the
 * {@linkplain CasketRevealPayload reveal} is sent to nearby players so they can watch it. The fruit
 * is kept in a pending list until the reveal ends, then delivered to the player.
 *
 * <p>A pending fruit is also delivered early when its player logs out, changes dimension or dies,
 * and when the server stops. If the player is no longer online at delivery time, the fruit is
 * dropped and, with one fruit per world, released back to the pool.
 */
@EventBusSubscriber(modid = "dravozo")
public final class CasketOpening {

    /** What happened when a player tried to open a casket. */
    public enum Outcome {
        /** Opened: the reveal was sent. */
        OPENED,
        /** Nothing to open in the main hand (another item, an empty hand…). */
        NO_CASKET,
        /** No casket key in the offhand. */
        NO_KEY,
        /** An opening already in progress for this player. */
        BUSY,
        /** Nothing left to roll. */
        NO_FRUIT
    }

    /**
     * A fruit rolled and waiting for its casket to reveal it.
     *
     * @param fruit      the created fruit stack
     * @param definition the rolled fruit
     * @param tier       the rolled tier, used for the delivery messages
     * @param deliverAt  the server tick at which the fruit is delivered
     */
    private record Pending(ItemStack fruit, DevilFruit definition, GachaTier tier, long deliverAt) {
    }

    /** Fruits rolled but not yet delivered, by player. Cleared when the server stops. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private CasketOpening() {
    }

    /** Whether the stack can open a casket (tagged as a casket key). */
    public static boolean isKey(ItemStack stack) {
        return stack.is(DFTags.CASKET_KEYS);
    }

    /**
     * Why opening is pointless right now, or {@code null} if it is not.
     *
     * <ul>
     *   <li>an opening is already in progress for this player;</li>
     *   <li>nothing to roll: the candidate pool has no rollable fruit.</li>
     * </ul>
     */
    @Nullable
    public static Component refusal(ServerPlayer player) {
        if (PENDING.containsKey(player.getUUID())) {
            return Component.translatable("message.dravozo.casket.busy").withStyle(ChatFormatting.GRAY);
        }
        if (!GachaRoll.rollable(GachaRoll.candidates(player.server), CoreConfig::gachaTierWeight)) {
            return Component.translatable("message.dravozo.casket.no_fruit").withStyle(ChatFormatting.GRAY);
        }
        return null;
    }

    /**
     * Opens a casket with a key.
     *
     * <p>The casket must be the stack in the player's main hand and the key in their offhand.
     *
     * @param player the opener
     * @param casket the stack to shrink
     * @return an {@link Outcome}
     */
    public static Outcome open(ServerPlayer player, ItemStack casket) {
        // Compared by identity, not equality: the casket must be the very stack in the main hand,
        // because that stack is the one shrunk below.
        if (!casket.is(DFItems.CASKET.get()) || player.getMainHandItem() != casket) {
            return Outcome.NO_CASKET;
        }
        ItemStack key = player.getOffhandItem();
        if (!isKey(key)) {
            player.displayClientMessage(
                    Component.translatable("message.dravozo.casket.need_key").withStyle(ChatFormatting.GRAY),
                    true);
            return Outcome.NO_KEY;
        }
        // Each player holds at most one pending entry. Without this check, the put below would
        // replace an earlier fruit that has not been delivered yet.
        if (PENDING.containsKey(player.getUUID())) {
            player.displayClientMessage(
                    Component.translatable("message.dravozo.casket.busy").withStyle(ChatFormatting.GRAY),
                    true);
            return Outcome.BUSY;
        }
        MinecraftServer server = player.server;
        Optional<GachaRoll.Candidate<DevilFruit>> rolled = GachaRoll.roll(server, player.getRandom());
        // An empty roll and an empty created stack both end as NO_FRUIT, and both happen before
        // anything is consumed.
        ItemStack fruit = rolled.map(c -> FruitRules.createWorldFruit(server, c.value())).orElse(ItemStack.EMPTY);
        if (fruit.isEmpty()) {
            // Checked before the casket and key are consumed.
            player.displayClientMessage(
                    Component.translatable("message.dravozo.casket.no_fruit").withStyle(ChatFormatting.GRAY),
                    true);
            return Outcome.NO_FRUIT;
        }
        GachaRoll.Candidate<DevilFruit> result = rolled.get();

        // Players who can instabuild keep both the casket and the key.
        if (!player.getAbilities().instabuild) {
            casket.shrink(1);
            // Keys implementing CasketKey decide their own consumption.
            if (key.getItem() instanceof CasketKey own) {
                own.onCasketOpened(player, key);
            } else if (CoreConfig.CASKET_KEY_CONSUMED.get()) {
                key.shrink(1);
            }
        }

        player.awardStat(Stats.ITEM_USED.get(DFItems.CASKET.get()));

        int revealTicks = revealTicks();
        // Delivery happens on the first post-tick whose count reaches deliverAt. For example,
        // opened at tick 1000 with a 60-tick reveal, the fruit is delivered at tick 1060.
        PENDING.put(player.getUUID(), new Pending(
                fruit, result.value(), result.tier(), server.getTickCount() + revealTicks));

        // Every watcher gets the same seed, so the random parts of the animation match on every
        // client. The preview flag is false for a real opening.
        reveal(player, new CasketRevealPayload(player.getId(), result.tier(), result.value().id(),
                player.getRandom().nextLong(), revealTicks, CoreConfig.CASKET_CINEMATIC.get(), false));

        DravoZo.LOGGER.info("{} opened a casket: {} ({})",
                player.getGameProfile().getName(), result.value().id(), result.tier());
        return Outcome.OPENED;
    }

    /** The duration of the reveal in ticks, resolved from config (at least one tick). */
    public static int revealTicks() {
        // For example, 3.0 seconds gives 60 ticks. 0.01 seconds rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(CoreConfig.CASKET_REVEAL_SECONDS.get() * 20.0));
    }

    /**
     * Sends the reveal to the player and to everyone in the same level within 96 blocks.
     *
     * @param player  the caster, the reference point for the radius
     * @param payload the reveal
     */
    public static void reveal(ServerPlayer player, CasketRevealPayload payload) {
        for (ServerPlayer other : player.serverLevel().players()) {
            // 9216 is 96 squared. Because the test is strict, a player exactly 96 blocks away is
            // left out. The opener is always included.
            if (other == player || other.distanceToSqr(player) < 9216.0) {
                DFNetwork.sendTo(other, payload);
            }
        }
    }

    /** Whether this player is waiting for a fruit. */
    public static boolean pending(ServerPlayer player) {
        return PENDING.containsKey(player.getUUID());
    }

    /**
     * Delivers the pending fruit of an online player, if any.
     *
     * <p>The fruit goes into the inventory, or is dropped at the player's feet when it does not fit.
     * The player gets a message, and other players an announcement when the tier is announced.
     *
     * <p>Idempotent: the first call removes the entry and later ones find nothing.
     */
    public static void deliverNow(ServerPlayer player) {
        // The entry is removed before delivering, so any re-entrant or later call finds nothing
        // and cannot deliver the fruit twice.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending == null) {
            return;
        }

        ItemStack stack = pending.fruit();
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        // A null player means the sound is sent to everyone nearby, the opener included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.4f);
        Component name = pending.definition().displayName().withStyle(pending.tier().color());
        Component tier = Component.translatable(pending.tier().translationKey())
                .withStyle(pending.tier().color());
        player.sendSystemMessage(Component.translatable("message.dravozo.casket.found", name, tier));

        if (CoreConfig.announces(pending.tier())) {
            Component line = Component.translatable("message.dravozo.casket.announce",
                    player.getDisplayName(), name, tier).withStyle(ChatFormatting.GRAY);
            for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                if (other != player) {
                    other.sendSystemMessage(line);
                }
            }
        }
    }

    // --- Guards -------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // The keys are copied first because deliverNow and orphan remove entries while this loop
        // runs. Iterating the live key set would fail on the first removal.
        for (UUID id : new ArrayList<>(PENDING.keySet())) {
            Pending pending = PENDING.get(id);
            // A fruit is delivered once deliverAt is less than or equal to the current tick.
            if (pending.deliverAt() > now) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                deliverNow(player);
            } else {
                orphan(server, id);
            }
        }
    }

    /**
     * Gives up on delivering to a player who is not online.
     *
     * <p>The pending entry is removed. With one fruit per world, the fruit is freed back to the pool
     * if the world still tracks this very instance as an item.
     */
    private static void orphan(MinecraftServer server, UUID id) {
        Pending pending = PENDING.remove(id);
        // Without one fruit per world, the entry is only removed.
        if (pending != null && CoreConfig.ONE_PER_WORLD.get()) {
            WorldFruitData world = WorldFruitData.get(server);
            UUID instance = pending.fruit().get(DFDataComponents.FRUIT_INSTANCE.get());
            // The definition is freed only while the world still records it as an item with this
            // stack's instance id. A different instance, a null id or any other state leaves it as
            // it is.
            if (world.state(pending.definition()) == WorldFruitData.State.ITEM
                    && world.instance(pending.definition()).filter(i -> i.equals(instance)).isPresent()) {
                world.setFree(pending.definition());
            }
            DravoZo.LOGGER.warn("Casket fruit {} of an absent player {} went back to the pool",
                    pending.definition().id(), id);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The player object is still at hand here, so the fruit goes to its inventory rather
            // than being orphaned.
            deliverNow(player);
        }
    }

    /** Delivers the pending fruit when the player changes dimension. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            deliverNow(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This fires before the death drops, so a fruit added to the inventory here follows
            // the usual death drop rules.
            deliverNow(player);
        }
    }

    /** Interrupts the use of a casket in the main hand when the player takes damage. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Only damage still positive after reductions interrupts, and only while a casket is being
        // used from the main hand.
        if (event.getNewDamage() > 0 && event.getEntity() instanceof ServerPlayer player
                && player.isUsingItem() && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && player.getUseItem().is(DFItems.CASKET.get())) {
            player.stopUsingItem();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Deliver or release everything still pending before the server shuts down.
        List<UUID> ids = new ArrayList<>(PENDING.keySet());
        for (UUID id : ids) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                deliverNow(player);
            } else {
                orphan(event.getServer(), id);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives a single server in the same JVM, so whatever remains is
        // dropped here.
        PENDING.clear();
    }
}
