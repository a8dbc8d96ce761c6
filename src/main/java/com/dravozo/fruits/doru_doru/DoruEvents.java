/*
 * Connects the wax fruit's server logic to the game bus and keeps its per-player and per-level
 * state in step with logouts, level unloads and server stops. Level and server ticks drive the
 * heat service, integrity hooks, candle service and build engine; block changes, lightning and
 * burning projectiles feed heat into WaxHeatService; right-clicks, damage, container opens, deaths
 * and item attribute queries route to energy refunds, coating, the champion form and wax tools.
 * The WARNED map is shared by onPlayerTick, onChangedDimension and warn, and each player's entry
 * is removed on logout. Nothing here runs until DoruDoru.register calls register with the game
 * bus.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.core.rules.Weakness;
import com.dravozo.fruits.doru_doru.ability.ChampionForm;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-bus wiring for the server-side heat loop and the user's body reactions. */
public final class DoruEvents {

    private DoruEvents() {
    }

    /** Cooldown for the "too hot" warning, per player. */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    /**
     * Package-private and called from DoruDoru.register after the fruit is built; ChampionForm's
     * fall handler is registered here alongside this class's own handlers.
     */
    static void register(IEventBus bus) {
        bus.addListener(DoruEvents::onLevelTick);
        bus.addListener(DoruEvents::onServerTick);
        bus.addListener(DoruEvents::onNeighborNotify);
        bus.addListener(DoruEvents::onEntityJoin);
        bus.addListener(DoruEvents::onProjectileImpact);
        bus.addListener(DoruEvents::onRightClickItem);
        bus.addListener(DoruEvents::onEntityTick);
        bus.addListener(DoruEvents::onPlayerTick);
        bus.addListener(DoruEvents::onChangedDimension);
        bus.addListener(DoruEvents::onLevelUnload);
        bus.addListener(DoruEvents::onLivingDamage);
        bus.addListener(DoruEvents::onContainerOpen);
        bus.addListener(DoruEvents::onDeath);
        bus.addListener(DoruEvents::onToolAttributes);
        bus.addListener(ChampionForm::onFall);

        // Logging out: drop the player's per-session state.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            WARNED.remove(e.getEntity().getUUID());
            com.dravozo.fruits.doru_doru.atelier.UndoHistory
                    .forget(e.getEntity().getUUID());
            DoruAbilities.forget(e.getEntity().getUUID());
            com.dravozo.fruits.doru_doru.ability.WaxToolsAbility.forget(
                    e.getEntity().getUUID());
            com.dravozo.fruits.doru_doru.ability.CandleWallAbility.forget(
                    e.getEntity().getUUID());
            com.dravozo.fruits.doru_doru.ability.ChampionForm.forget(
                    e.getEntity().getUUID());
            WaxCoating.forget(e.getEntity().getUUID());
            if (e.getEntity() instanceof ServerPlayer p) {
                com.dravozo.fruits.doru_doru.ability.CandleServiceAbility
                        .forget(p);
                com.dravozo.fruits.doru_doru.atelier.BuildEngine
                        .cancel(p, false);
                WaxTools.dissolveAll(p, false);
            }
        });
        // Server stop: clear the static build and service state.
        bus.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> {
            // Only BuildEngine and CandleServiceAbility are cleared here; WARNED and the other
            // forget-based maps are emptied per player on logout.
            com.dravozo.fruits.doru_doru.atelier.BuildEngine.clear();
            com.dravozo.fruits.doru_doru.ability.CandleServiceAbility.clear();
        });
    }

    /**
     * Post-phase tick, server levels only; for each level the heat service runs first, then the
     * integrity hooks, then the candle service.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WaxHeatService.tick(level);
            com.dravozo.fruits.doru_doru.wax.WaxIntegrityHooks.tick(level);
            com.dravozo.fruits.doru_doru.ability.CandleServiceAbility
                    .tick(level);
        }
    }

    /** Ticks the build engine once per server tick. */
    private static void onServerTick(ServerTickEvent.Post event) {
        com.dravozo.fruits.doru_doru.atelier.BuildEngine
                .tick(event.getServer());
    }

    /**
     * Only states with a positive heat-source weight pass; for those, the changed position and the
     * value 4 go to pokeAround, so ordinary block changes stop at the sourceWeight lookup.
     */
    private static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && WaxHeatService.sourceWeight(event.getState()) > 0) {
            WaxHeatService.pokeAround(level, event.getPos(), 4);
        }
    }

    /** Lightning strikes mark their spot hot for a moment. */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LightningBolt bolt
                && event.getLevel() instanceof ServerLevel level) {
            // The 2.5 weight and 40 passed here exceed the largest projectile burst, which is 1.2
            // with 30.
            WaxHeatService.heatBurst(level, bolt.position(), 2.5F, 40);
        }
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        // Entity hits and misses are ignored, so projectile heat only lands where a projectile
        // strikes a block.
        if (!(p.level() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof BlockHitResult hit)
                || hit.getType() == HitResult.Type.MISS) {
            return;
        }
        // Because && binds tighter than ||, the choice reads: a burning hurting projectile or any
        // Fireball gives 1.2, a burning arrow 0.5, and anything else 0; a plain unlit arrow
        // therefore triggers no burst.
        float weight = p instanceof AbstractHurtingProjectile h && h.isOnFire()
                || p instanceof Fireball
                ? 1.2F
                : (p instanceof AbstractArrow && p.isOnFire() ? 0.5F : 0F);
        if (weight > 0) {
            WaxHeatService.heatBurst(level, hit.getLocation(), weight, 30);
        }
    }

    /**
     * Honeycombs, candles and wax lumps refund energy, capped at the user's
     * maximum. A wax lump refunds its pour cost at the configured share.
     */
    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only server players who pass canWax can absorb items; anyone else, including a user in a
        // too-hot level, keeps the item's normal right-click.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !DoruDoru.canWax(player)) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = event.getItemStack();
        var data = com.dravozo.registry.DFAttachments.data(player);
        double gain;
        if (stack.is(net.minecraft.world.item.Items.HONEYCOMB)) {
            gain = DoruDoru.setting("honeycombEnergy");
        } else if (stack.is(net.minecraft.tags.ItemTags.CANDLES)) {
            gain = DoruDoru.setting("candleEnergy");
        } else if (stack.is(DoruItems.WAX_LUMP.get())) {
            // With the defaults at mastery 2 this is 0.8 × 1.5 / 4 = 0.3; at mastery 10 it is 0.8
            // × 0.06 / 4 = 0.012.
            gain = DoruDoru.setting("lumpRefundShare")
                    * DoruDoru.blockCost(data.mastery()) / 4.0;
        } else {
            return;
        }
        float max = com.dravozo.core.rules.Mastery.maxEnergy(data);
        // Returning here leaves the event uncancelled and the stack untouched, so a user already
        // within 0.01 of full, or a zero setting, never uses up an item.
        if (gain <= 0 || data.energy() >= max - 0.01F) {
            return;
        }
        // The gain is clamped to max: if max were 150 and energy 145, a honeycomb's 8 would bring
        // energy to 150 and the whole honeycomb would still be consumed.
        data.setEnergy((float) Math.min(max, data.energy() + gain));
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        // Effect point just in front of and below the eyes.
        Vec3 at = player.getEyePosition()
                .add(player.getLookAngle().scale(0.4))
                .add(0, -0.25, 0);
        // The pitch varies between 0.9 and 1.1 on each use.
        player.level().playSound(null, player.getX(), player.getY(),
                player.getZ(), DoruSounds.ABSORB.get(), SoundSource.PLAYERS,
                0.8F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        com.dravozo.core.fx.ServerFx.send(player, DoruFx.ABSORB,
                at, Vec3.ZERO, (float) gain,
                player.getRandom().nextLong(), 0);
        // Cancelling with SUCCESS stops the item's own right-click handling from also running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Ticks wax coatings, and melts dropped wax lumps where it is too hot. */
    private static void onEntityTick(EntityTickEvent.Post event) {
        // Coatings tick only on the server and only for entities that already carry the WaxCoating
        // attachment.
        if (event.getEntity() instanceof LivingEntity living
                && living.hasData(WaxCoating.TYPE)
                && !living.level().isClientSide()) {
            WaxCoating.tick(living);
        }
        // A dropped lump is checked only after age 60, and then on every tenth tick of age, for
        // example at ages 70 and 80 but not 65; in a too-hot level the whole entity is discarded,
        // whatever its count.
        if (!(event.getEntity() instanceof ItemEntity item)
                || !(item.level() instanceof ServerLevel level)
                || item.getAge() <= 60 || item.getAge() % 10 != 0
                || !isWax(item.getItem())
                || !WaxHeatService.tooHot(level)) {
            return;
        }
        // A few particles curling up off the drip before it vanishes.
        level.sendParticles(
                new net.minecraft.core.particles.ItemParticleOption(
                        net.minecraft.core.particles.ParticleTypes.ITEM,
                        item.getItem().copyWithCount(1)),
                item.getX(), item.getY() + 0.1, item.getZ(),
                6, 0.1, 0.05, 0.1, 0.02);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                item.getX(), item.getY() + 0.2, item.getZ(), 3, 0.1, 0.05, 0.1, 0.01);
        level.playSound(null, item.getX(), item.getY(), item.getZ(),
                DoruSounds.MELT.get(), SoundSource.BLOCKS, 0.5F, 1.2F);
        item.discard();
    }

    /** Whether the stack is a wax lump. */
    public static boolean isWax(net.minecraft.world.item.ItemStack stack) {
        // Used by both the dropped-item melt and the inventory melt, so both test only the
        // WAX_LUMP item.
        return stack.is(DoruItems.WAX_LUMP.get());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // The champion form ticks on every tick for every server player, before the once-a-second
        // heat checks below.
        if (event.getEntity() instanceof ServerPlayer p) {
            ChampionForm.tick(p);
        }
        // Everything after this runs once every 20 ticks, and only while the player's level is too
        // hot.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 0
                || !WaxHeatService.tooHot(player.level())) {
            return;
        }
        // The warning goes only to unsuppressed users and repeats at most once per 600 ticks of
        // level game time; a player with no entry is warned at once.
        if (DoruDoru.isUser(player) && !Weakness.isSuppressed(player)) {
            long now = player.level().getGameTime();
            Long last = WARNED.get(player.getUUID());
            if (last == null || now - last > 600L) {
                warn(player);
            }
        }
        // Wax lumps in the inventory lose half their count (at least one)
        // each second in the heat.
        var inv = player.getInventory();
        // The melt runs for any player in a hot level, user or not, over every slot the inventory
        // reports. A stack of 16 goes 16, 8, 4, 2, 1, 0 over five seconds, since a count of 1
        // shrinks by max(1, 0) = 1. Each melting slot plays its own sound.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (isWax(stack)) {
                stack.shrink(Math.max(1, stack.getCount() / 2));
                player.level().playSound(null, player.getX(), player.getY(),
                        player.getZ(), DoruSounds.MELT.get(),
                        SoundSource.PLAYERS, 0.4F, 1.3F);
            }
        }
    }

    private static void onLivingDamage(
            net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs on the server side only.
        if (victim.level().isClientSide()) {
            return;
        }
        // The coating and the champion form see every incoming hit first, including hits that the
        // encased check below then cancels.
        WaxCoating.onDamage(victim, event.getSource());
        ChampionForm.onDamage(event);
        // Encased attackers deal no damage; a player's swing counts as struggling.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && WaxCoating.get(attacker)
                    .encased(attacker.level().getGameTime())) {
            // An encased attacker's hit is dropped entirely; only a player attacker's swing also
            // counts as struggling.
            event.setCanceled(true);
            if (attacker instanceof ServerPlayer p) {
                WaxCoating.struggle(p);
            }
        }
    }

    private static void onContainerOpen(
            net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open event) {
        // Wax tools dissolve when a container is opened.
        if (event.getEntity() instanceof ServerPlayer p) {
            WaxTools.dissolveAll(p, false);
        }
    }

    private static void onDeath(
            net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // A dying server player's wax tools dissolve the same way as on container open and
            // logout.
            WaxTools.dissolveAll(p, false);
        }
    }

    private static void onToolAttributes(
            net.neoforged.neoforge.event.ItemAttributeModifierEvent event) {
        // This filter runs on every attribute query; the lance and the key are excluded, and the
        // fruit() check skips the bonus if the module has not been registered.
        if (WaxTools.isWaxTool(event.getItemStack())
                && !event.getItemStack().is(DoruItems.WAX_LANCE.get())
                && !event.getItemStack().is(DoruItems.WAX_KEY.get())
                && DoruDoru.fruit() != null) {
            double bonus = DoruAbilities.TOOLS.config().extra("toolDamageBonus");
            // A zero bonus adds no modifier; a non-zero one is added to main-hand attack damage
            // under the fixed id tool_bonus.
            if (bonus != 0) {
                event.addModifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                DoruDoru.id("tool_bonus"), bonus,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                        net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND);
            }
        }
    }

    private static void onChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        // Unlike the tick check, this warns on every dimension change into a too-hot level,
        // regardless of cooldown or suppression, and through warn it restarts the cooldown.
        if (event.getEntity() instanceof ServerPlayer player
                && DoruDoru.isUser(player)
                && WaxHeatService.tooHot(player.level())) {
            // Warn on arrival in a hot dimension.
            warn(player);
        }
    }

    private static void warn(ServerPlayer player) {
        // Stores the time first so the cooldown in onPlayerTick counts from this warning; the true
        // flag shows the message on the action bar rather than in chat.
        WARNED.put(player.getUUID(), player.level().getGameTime());
        player.displayClientMessage(
                Component.translatable("message.dravozo.doru_doru.too_hot")
                        .withStyle(ChatFormatting.GOLD),
                true);
        com.dravozo.core.fx.ServerFx.send(player, DoruFx.HEAT_WARNING,
                player.position(), Vec3.ZERO, 1F, 0L, 0);
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Drops the unloaded level's heat and integrity state, so those services keep nothing for
        // it.
        if (event.getLevel() instanceof ServerLevel level) {
            WaxHeatService.clear(level);
            com.dravozo.fruits.doru_doru.wax.WaxIntegrityHooks.clear(level);
        }
    }
}
