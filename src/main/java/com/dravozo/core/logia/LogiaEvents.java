/*
 * Applies the Logia body rule to players through game events. Incoming damage goes to
 * LogiaDamage.decide, which returns a rule (CONNECT, PARTIAL or PASS) and a bypass source. The
 * handler then charges energy, cancels or scales the damage, and queues a ring hit in LogiaHits.
 * Projectile impacts use the same decision with a nominal damage, plus a short-lived pass map that
 * lets a projectile keep flying through. Water potions, water buckets and damage types fire
 * counter triggers through LogiaManager, and the elemental body blocks attacks and right-click
 * use. Queued hits are flushed once per server tick.
 */
package com.dravozo.core.logia;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFTriggers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Event hooks of the Logia body model. */
@EventBusSubscriber(modid = "dravozo")
public final class LogiaEvents {

    private LogiaEvents() {}

    /** Damage: CONNECT / PARTIAL / PASS, energy, and counters. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only server players with a Logia fruit are handled here; client copies and any other
        // entity return early, so their damage applies unchanged.
        if (!(event.getEntity() instanceof ServerPlayer victim) || !LogiaManager.isLogia(victim)) return;
        DamageSource source = event.getSource();

        // Counter-triggers are evaluated before the body rule.
        LogiaManager.trigger(victim, CounterTrigger.Kind.DAMAGE_TYPE, source);

        // The Haki branch is tested before negated(), so a Haki hit never costs energy and is
        // never cancelled, whatever the rule says.
        LogiaDamage.Decision decision = LogiaDamage.decide(victim, source);

        // Haki bypasses the Logia body: the hit lands, scaled only if the factor is below 1.
        if (decision.bypass() == LogiaBypassSource.HAKI) {
            // A factor of 1 or more leaves the amount untouched; for example factor 0.5 on 8
            // damage gives 4.
            if (decision.factor() < 1.0F) event.setAmount(event.getAmount() * decision.factor());
            LogiaHits.add(victim, source, decision);
            if (source.getEntity() instanceof ServerPlayer attacker)
                DFTriggers.HAKI_LOGIA_HIT.get().trigger(attacker);
            return;
        }
        // A hit that is neither Haki nor negated lands as a normal hit, with no energy cost, no
        // ring and no combat tick.
        if (!decision.negated()) return;

        PlayerFruitData data = DFAttachments.data(victim);
        float damage = event.getAmount();
        float cost = LogiaDamage.cost(decision, damage);
        boolean exempt = AbilityManager.freeEnergy(victim);
        // freeEnergy skips the cost entirely; otherwise the whole cost must be available, since
        // there is no partial payment.
        if (!exempt && data.energy() < cost) return; // not enough energy: the hit lands normally

        if (!exempt) data.setEnergy(data.energy() - cost);
        // The combat tick is stamped only when the body actually negates a hit.
        data.setLastCombatTick(victim.level().getGameTime());
        LogiaHits.add(victim, source, decision);
        if (decision.rule() == HitRule.PASS) {
            event.setCanceled(true);
            DFTriggers.LOGIA_PASSED.get().trigger(victim, data.fruitId());
        } else {
            // Every negated rule other than PASS scales the damage; for example a factor of 0.25
            // on 12 damage leaves 3.
            event.setAmount(damage * decision.factor());
        }
    }

    /** (projectile entity id << 32) | victim id -> game tick of the last pass. */
    private static final Map<Long, Long> PASSED = new HashMap<>();

    /** PASS / PARTIAL for projectiles: negated projectiles fly through the body. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // The client side only predicts phasing from synced attachment data. It calls no decide
        // and spends no energy; the hasData check covers players without the attachment.
        if (!(projectile.level() instanceof ServerLevel level)) {
            // Client side: projectiles pass through an intangible or elemental body.
            if (event.getRayTraceResult() instanceof EntityHitResult ehr
                    && ehr.getEntity() instanceof Player phased
                    && LogiaManager.bodyReady(phased) && phased.hasData(DFAttachments.PLAYER_DATA)
                    && (DFAttachments.data(phased).logia().intangible()
                    || DFAttachments.data(phased).logia().state() == LogiaState.ELEMENTAL_BODY))
                event.setCanceled(true);
            return;
        }
        HitResult hit = event.getRayTraceResult();

        // A thrown water potion triggers the water counter of every Logia player near the impact.
        if (projectile instanceof ThrownPotion thrown) {
            PotionContents contents = thrown.getItem().get(DataComponents.POTION_CONTENTS);
            if (contents != null && contents.is(Potions.WATER)) {
                // inflate(4, 2, 4) grows the zero-size box at the impact point into an 8 by 4 by 8
                // area. Any thrown potion returns after this, so potions never pass through the
                // body.
                AABB area = new AABB(hit.getLocation(), hit.getLocation()).inflate(4, 2, 4);
                for (ServerPlayer logia : level.getEntitiesOfClass(ServerPlayer.class, area,
                        LogiaManager::isLogia))
                    LogiaManager.trigger(logia, CounterTrigger.Kind.SPLASH_WATER, null);
            }
            return;
        }
        if (!(hit instanceof EntityHitResult ehr)
                || !(ehr.getEntity() instanceof ServerPlayer victim) || !LogiaManager.isLogia(victim)) return;

        // The projectile id fills the upper 32 bits and the victim id the lower 32. The mask stops
        // a negative victim id from sign-extending over the projectile bits; for example
        // projectile 5 and victim 7 give 0x0000000500000007.
        long key = ((long) projectile.getId() << 32) | (victim.getId() & 0xFFFFFFFFL);
        long now = level.getGameTime();
        // For 40 ticks after a pass, later impacts of the same projectile on the same victim are
        // cancelled with no new cost, ring or trigger. This way a projectile still inside the box
        // is not charged again on each impact.
        if (PASSED.containsKey(key) && now - PASSED.get(key) < 40L) {
            event.setCanceled(true); // still passing through from a recent pass
            return;
        }
        // A vanilla damage source is built so decide classifies the projectile as it would the
        // damage that projectile deals.
        LogiaDamage.Decision decision = LogiaDamage.decide(victim, sourceOf(level, projectile));
        if (decision.rule() == HitRule.CONNECT) return;

        PlayerFruitData data = DFAttachments.data(victim);
        // PARTIAL and PASS both pay this cost and both cancel the impact below. Unlike the damage
        // path, a PARTIAL projectile deals no scaled damage here.
        float cost = LogiaDamage.cost(decision, 2f); // nominal projectile damage
        boolean exempt = AbilityManager.freeEnergy(victim);
        if (!exempt) {
            // Without enough energy the impact is left alone and the projectile hits normally.
            if (data.energy() < cost) return;
            data.setEnergy(data.energy() - cost);
        }
        PASSED.put(key, now);
        // Pruning runs only above 256 entries and drops passes older than 40 ticks, so the map can
        // stay larger while many passes are recent.
        if (PASSED.size() > 256) PASSED.entrySet().removeIf(e -> now - e.getValue() > 40L);

        // The ring is placed along the projectile's vector, not at the body's centre.
        LogiaHits.add(victim, projectile.position(), projectile.getDeltaMovement(), decision,
                projectile.getId(), projectile.getBbWidth());
        DFTriggers.LOGIA_PASSED.get().trigger(victim, data.fruitId());
        // PARTIAL hits from fireballs or burning projectiles ignite the body for 2s.
        if (decision.rule() == HitRule.PARTIAL
                && (projectile instanceof Fireball
                || projectile.isOnFire())) victim.igniteForSeconds(2);
        // Cancelling the impact is what lets the projectile keep moving through the body.
        event.setCanceled(true);
    }

    private static DamageSource sourceOf(ServerLevel level, Projectile projectile) {
        Entity owner = projectile.getOwner();
        // ThrownTrident extends AbstractArrow, so it is excluded here to reach the trident source
        // below.
        if (projectile instanceof AbstractArrow arrow
                && !(projectile instanceof ThrownTrident))
            return level.damageSources().arrow(arrow, owner);
        if (projectile instanceof ThrownTrident)
            return level.damageSources().trident(projectile, owner);
        if (projectile instanceof Fireball fb)
            return level.damageSources().fireball(fb, owner);
        // A null or non-living owner falls through to the thrown source.
        if (owner instanceof LivingEntity l) return level.damageSources().mobProjectile(projectile, l);
        return level.damageSources().thrown(projectile, owner);
    }

    /** Using a water bucket on a Logia player triggers its water counter. */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()
                || !(event.getTarget() instanceof ServerPlayer target) || !LogiaManager.isLogia(target))
            return;
        // The empty-bucket sound is played with a null player, so it reaches everyone near the
        // target, including the user.
        if (event.getItemStack().is(Items.WATER_BUCKET)) {
            LogiaManager.trigger(target, CounterTrigger.Kind.WATER_BUCKET, null);
            target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.BUCKET_EMPTY,
                    SoundSource.PLAYERS, 1f, 1f);
        }
    }

    /**
     * In the elemental body attacks are cancelled, unless the hand is coated with Haki.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // A Haki-coated hand is the only exception to the attack cancel in the elemental body.
        if (LogiaManager.state(event.getEntity()) == LogiaState.ELEMENTAL_BODY
                && !HakiCombat.coatedHand(event.getEntity()))
            event.setCanceled(true);
    }

    /**
     * In the elemental body right-click use of items and blocks is cancelled.
     */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (LogiaManager.state(event.getEntity()) == LogiaState.ELEMENTAL_BODY)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (LogiaManager.state(event.getEntity()) == LogiaState.ELEMENTAL_BODY)
            event.setCanceled(true);
    }

    /** One batched packet per tick carries every hit this tick produced. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // This runs after the tick's damage and projectile handlers, so every hit queued by them
        // in the same tick goes out together.
        LogiaHits.flush();
    }
}
