/*
 * Routes game events into the fruit systems. Each server tick for a fruit user runs logia,
 * weakness, charged jump, energy regeneration, abilities and forms in that order, then syncs the
 * attached player data when it is urgent, or every fifth tick when it is dirty. Login, dimension
 * change and respawn reapply forms and settle logia before an immediate sync. Logout and death
 * cancel abilities and tell the managers to forget the player, and death also decides whether the
 * fruit stays. Tracking events send a new watcher the target's visuals, while item events keep
 * fruit items alive and report the ones that are destroyed.
 */
package com.dravozo.core;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.command.DevilFruitCommand;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.ChargedJump;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.form.SafeLanding;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.haki.HakiCommand;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.AbilityTablePayload;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** All event subscriptions for the core mod, on the {@code GAME} bus. */
@EventBusSubscriber(modid = "dravozo")
public final class CoreEvents {

    private CoreEvents() {}

    // ===================== Per-tick server work =====================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        PlayerFruitData data = DFAttachments.data(player);
        // Players without a fruit skip all per-tick work on both sides.
        if (!data.hasFruit()) {
            return;
        }
        if (player instanceof ServerPlayer sp) {
            // Server players run the full tick. Only the local client player applies sinking, and
            // other client-side players do nothing.
            tickServer(sp, data);
        } else if (player.isLocalPlayer()) {
            Weakness.applySinking(player);
        }
    }

    public static void tickServer(ServerPlayer sp, PlayerFruitData data) {
        // The game time taken here drives both the combat window and the five-tick sync batching.
        long now = sp.level().getGameTime();
        LogiaManager.tick(sp, data);
        Weakness.tickServer(sp, data);
        ChargedJump.tick(sp);

        // Energy regen / upkeep.
        int max = Mastery.maxEnergy(data);
        // Energy above the maximum is clamped down even while suppressed or paused. Regeneration
        // only happens below the maximum.
        if (data.energy() > max) {
            data.setEnergy(max);
        } else if (data.energy() < max && !data.suppressed() && !regenerationPaused(data)) {
            DevilFruit fruit = data.fruit();
            // The window is in ticks. With COMBAT_SECONDS at 5 the window is 100 ticks, so damage
            // taken 80 ticks ago still counts as combat.
            boolean inCombat = now - data.lastCombatTick()
                    < CoreConfig.COMBAT_SECONDS.get() * 20L;
            // With no fruit the rate is 0, so energy stays where it is.
            double perSecond = fruit == null ? 0
                    : inCombat ? fruit.config().regenInCombat() : fruit.config().regenOutOfCombat();
            FruitForm form = data.form();
            if (form != null) {
                perSecond *= form.config().regenMultiplier();
            }
            // Logia regen multiplier.
            perSecond *= LogiaManager.regenMultiplier(sp);
            // The rate is per second and is spread over 20 ticks, so 4 per second adds 0.2 each
            // tick, never going past the maximum.
            data.setEnergy((float) Math.min(max, data.energy() + perSecond / 20d));
        }

        // Ability state machines.
        AbilityManager.tickPlayer(sp, data);
        FormManager.tick(sp, data);

        // Urgent changes sync at once; other dirty data is batched every 5 ticks.
        if (data.isUrgent() || (data.isDirty() && now % 5 == 0)) {
            syncNow(sp);
        }
    }

    /** Syncs the player's data to their client immediately. */
    public static void syncNow(ServerPlayer player) {
        // The data is fetched before the sync so its dirty state can be cleared once the sync has
        // been sent.
        PlayerFruitData data = DFAttachments.data(player);
        player.syncData(DFAttachments.PLAYER_DATA);
        data.clearDirty();
    }

    /**
     * True while energy must not regenerate: while a form is draining, in elemental body, or while
     * an active toggle ability pauses regeneration.
     */
    private static boolean regenerationPaused(PlayerFruitData data) {
        // Any one of the three conditions is enough to pause regeneration.
        if (FormManager.isDraining(data) || data.logia().state() == LogiaState.ELEMENTAL_BODY) {
            return true;
        }
        for (ResourceLocation id : data.activeToggles()) {
            Ability ability = AbilityRegistry.get(id);
            // Ids with no registered ability, or abilities that are not TOGGLE casts, never pause
            // regeneration.
            if (ability != null && ability.castType() == CastType.TOGGLE && ability.pausesRegeneration()) {
                return true;
            }
        }
        return false;
    }

    // ===================== Connection / lifecycle =====================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled, so the client copy of this event does nothing.
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(sp);
        // A fresh login starts with every toggle off.
        data.clearToggles();
        // Send the client its ability table before the data sync below.
        DFNetwork.sendTo(sp, AbilityTablePayload.of(data.fruit()));
        // Forms are reapplied and logia is settled before the sync, so the client receives the
        // settled state.
        FormManager.reapply(sp);
        LogiaManager.settle(sp);
        syncNow(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // cancelAll runs before forget, while the manager still holds this player's entries, and
        // each manager then drops its per-player state.
        AbilityManager.cancelAll(sp);
        AbilityManager.forget(sp.getUUID());
        FormManager.forget(sp);
        LogiaManager.forget(sp);
        ChargedJump.forget(sp);
        AimHelper.forget(sp.getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Active abilities are cancelled on a world change, and the form is then reapplied in the
        // new dimension.
        AbilityManager.cancelAll(sp);
        FormManager.cancelWindup(sp);   // windups don't carry across worlds
        FormManager.reapply(sp);
        LogiaManager.settle(sp);
        syncNow(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn only restores state and syncs it, and it does not cancel or forget anything.
        if (event.getEntity() instanceof ServerPlayer sp) {
            FormManager.reapply(sp);
            LogiaManager.settle(sp);
            syncNow(sp);
        }
    }

    /**
     * LOWEST priority makes this run after other listeners for the same death.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(sp);
        if (!data.hasFruit()) {
            return;
        }
        // Ability state is cleared for every fruit user who dies, whether or not they keep the
        // fruit.
        AbilityManager.cancelAll(sp);
        AbilityManager.forget(sp.getUUID());
        // keep is computed once and decides both the form revert and which fruit rule runs.
        boolean keep = FruitRules.keepsFruit(sp, event.getSource());
        // When the fruit is lost and REVERT_ON_DEATH is off, the form is not reverted here.
        if (keep || CoreConfig.REVERT_ON_DEATH.get()) {
            // End any active form.
            FormManager.revert(sp, FormManager.Reason.DEATH);
        }
        // Logia death handling runs on both paths, before the fruit is kept or lost.
        LogiaManager.onDeath(sp);
        if (keep) {
            FruitRules.keepOnDeath(sp);
        } else {
            FruitRules.onUserDeath(sp);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both the target and the tracker must be server players, and targets without a fruit send
        // nothing.
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer tracker)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(target);
        if (!data.hasFruit()) {
            return;
        }
        // Seed the new tracker with the target's current visual state of every kind.
        ServerFx.formStateTo(tracker, target);
        LogiaManager.sendTo(tracker, target);
        for (ResourceLocation id : data.activeToggles()) {
            Ability ability = AbilityRegistry.get(id);
            if (ability != null) {
                ability.onStartTracking(target, tracker);
            }
        }
        // Charging and channelling both send the seed target.getId() * 31L, which is 217 for
        // entity id 7.
        Ability charging = AbilityManager.chargingAbility(target);
        if (charging != null) {
            ServerFx.chargeTo(tracker, target, charging, charging.maxChargeTicks(),
                    target.getId() * 31L);
        }
        // A channelling ability gets the charge effect and also its own tracking hook.
        Ability channelling = AbilityManager.channellingAbility(target);
        if (channelling != null) {
            ServerFx.chargeTo(tracker, target, channelling, channelling.maxChannelTicks(),
                    target.getId() * 31L);
            channelling.onStartTracking(target, tracker);
        }
    }

    // ===================== Form hooks =====================

    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        // Players without attached data keep their vanilla size.
        if (!(event.getEntity() instanceof Player player) || !player.hasData(DFAttachments.PLAYER_DATA)) {
            return;
        }
        FruitForm form = DFAttachments.data(player).form();
        EntityDimensions dims = form == null ? null : form.dimensions();
        // Only standing and crouching poses are resized, and other poses keep vanilla dimensions.
        // The form's size is scaled by the player's scale, so a scale of 2 doubles it.
        if (dims != null && (event.getPose() == Pose.STANDING || event.getPose() == Pose.CROUCHING)) {
            event.setNewSize(dims.scale(player.getScale()));
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // The fall is cancelled whenever SafeLanding.consume returns true for this server player.
        if (event.getEntity() instanceof ServerPlayer sp && SafeLanding.consume(sp)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Record last combat time for the regen window.
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(sp);
        if (data.hasFruit()) {
            // Only fruit users are stamped, and tickServer compares this tick against the
            // COMBAT_SECONDS window.
            data.setLastCombatTick(sp.level().getGameTime());
        }
    }

    // ===================== Fruit travel rules =====================

    /** Eating a second devil fruit while already having one. */
    @SubscribeEvent
    public static void onFinishEating(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Only items in the devil fruit tag count, except DevilFruitItem itself.
        if (!event.getItem().is(DFTags.DEVIL_FRUITS) || event.getItem().getItem() instanceof DevilFruitItem) {
            return;
        }
        // secondFruit runs only when the eater already had a fruit when eating finished.
        if (DFAttachments.data(sp).hasFruit()) {
            FruitRules.secondFruit(sp);
        }
    }

    /** Fruit items and caskets in the world never despawn. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only on the server, and only for items that carry a fruit instance component or are
        // caskets.
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof ItemEntity item
                && (item.getItem().has(DFDataComponents.FRUIT_INSTANCE.get())
                        || item.getItem().is(DFItems.CASKET.get()))) {
            item.setUnlimitedLifetime();
        }
    }

    /** A fruit item that is killed or falls into the void is gone for good. */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ItemEntity item)
                || !item.getItem().has(DFDataComponents.FRUIT_INSTANCE.get())) {
            return;
        }
        var reason = item.getRemovalReason();
        // DISCARDED only counts as destruction for a fall into the void.
        boolean destroyed = reason == Entity.RemovalReason.KILLED
                || (reason == Entity.RemovalReason.DISCARDED
                        && item.getY() < event.getLevel().getMinBuildHeight() - 32);
        // The fruit rules need the server, so an item with none is not reported.
        if (destroyed && item.getServer() != null) {
            FruitRules.onFruitItemDestroyed(item.getServer(), item.getItem());
        }
    }

    // ===================== Commands =====================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both command trees are registered on the same dispatcher.
        DevilFruitCommand.register(event.getDispatcher());
        HakiCommand.register(event.getDispatcher());
    }

    /** Re-broadcasts everyone's ability tables, always on the server thread. */
    public static void broadcastAbilityTables() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is running, nothing is sent.
        if (server == null) {
            return;
        }
        // The work is queued with server.execute, and each online player receives a table built
        // from their own fruit.
        server.execute(() -> {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                DFNetwork.sendTo(sp, AbilityTablePayload.of(DFAttachments.data(sp).fruit()));
            }
        });
    }
}
