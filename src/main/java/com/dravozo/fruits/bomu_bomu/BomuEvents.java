package com.dravozo.fruits.bomu_bomu;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.bomu_bomu.ability.ExplosivePunchAbility;
import com.dravozo.fruits.bomu_bomu.ability.SelfDestructAbility;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.trade.PistolTrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

/**
 * Every game-bus subscription of the fruit: the user's explosion immunity, the per-player absorption shimmer,
 * the punch's clicks, the per-tick upkeep, cleanup, villager trades and loot.
 */
public final class BomuEvents {

    /** Loot tables that may hold a Bomb Pistol. */
    private static final Set<ResourceLocation> PISTOL_CHESTS = Set.of(
        BuiltInLootTables.SHIPWRECK_TREASURE.location(),
        BuiltInLootTables.BURIED_TREASURE.location(),
        BuiltInLootTables.SIMPLE_DUNGEON.location());

    /** Per-player game time of the last absorption shimmer. */
    private static final Map<UUID, Long> LAST_ABSORB = new HashMap<>();

    static void register(IEventBus bus) {
        // HIGH priority, so the cancellation happens before normal-priority listeners see the
        // damage.
        bus.addListener(EventPriority.HIGH, BomuEvents::onIncomingDamage);
        bus.addListener(BomuEvents::onDetonate);
        bus.addListener(BomuEvents::onKnockback);
        bus.addListener(BomuEvents::onAttack);
        bus.addListener(BomuEvents::onLeftClickBlock);
        bus.addListener(BomuEvents::onPlayerTick);
        bus.addListener(BomuEvents::onTrades);
        bus.addListener(BomuEvents::onLootLoad);
        bus.addListener(BomuEvents::onLogout);
        bus.addListener(BomuEvents::onServerStopped);
    }

    // ---- explosion tolerance ----------------------------------------------------------------

    /** Explosion damage, or a hit by a large fireball, wither skull or firework rocket. */
    static boolean explosive(DamageSource source) {
        // Fireballs, wither skulls and rockets count by their direct entity even when the damage
        // type lacks the explosion tag.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            return true;
        }
        Entity direct = source.getDirectEntity();
        return direct instanceof LargeFireball || direct instanceof WitherSkull || direct instanceof FireworkRocketEntity;
    }

    /** Cancels all but unavoidable damage during the Self-Destruct, and explosive damage to the immune user. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !BomuBomu.isUser(player)) {
            return;
        }
        // Checked first, so the Self-Destruct cancels non-explosive damage too, without a shimmer.
        // Only DamageCategory.ALWAYS gets through.
        if (SelfDestructAbility.invulnerable(player)
            && DamageCategory.of(event.getSource()) != DamageCategory.ALWAYS) {
            event.setCanceled(true);
            return;
        }
        if (BomuBomu.immune(player) && explosive(event.getSource())) {
            event.setCanceled(true);
            Entity direct = event.getSource().getDirectEntity();
            // The shimmer appears at the projectile when there is one, otherwise on the player.
            absorbed(player, direct != null ? direct.position() : player.position());
        }
    }

    /** Immune users near the blast shimmer, and leave the hit list when knockback immunity is on. */
    private static void onDetonate(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        Vec3 c = explosion.center();
        // only users within two radii of the centre absorb the blast
        double reach = explosion.radius() * 2.0;
        boolean noKnockback = BomuBomu.flag("immuneToKnockback");
        // With the flag on, absorbing users are dropped from the explosion's entity list. With it
        // off, they stay listed and onIncomingDamage cancels the damage instead.
        event.getAffectedEntities().removeIf(e -> {
            if (!(e instanceof ServerPlayer player) || !BomuBomu.immune(player)) {
                return false;
            }
            // Users beyond the reach stay listed and get no shimmer here.
            if (e.distanceToSqr(c) > reach * reach) {
                return false;
            }
            absorbed(player, c);
            // Fires on every absorbed TNT blast, subject to the reach check above.
            if (explosion.getDirectSourceEntity() instanceof PrimedTnt) {
                BomuTriggers.TNT_UNTOUCHED.get().trigger(player);
            }
            return noKnockback;
        });
    }

    /** Zeroes explosion knockback on immune users when knockback immunity is on. */
    private static void onKnockback(ExplosionKnockbackEvent event) {
        // Catches immune users still in the list, such as those beyond the reach in onDetonate.
        if (event.getAffectedEntity() instanceof Player player
            && BomuBomu.immune(player) && BomuBomu.flag("immuneToKnockback")) {
            event.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    /** One shimmer per player per cooldown — explosion chains read as a flicker, not a particle storm. */
    public static void absorbed(ServerPlayer player, Vec3 from) {
        long now = player.level().getGameTime();
        Long last = LAST_ABSORB.get(player.getUUID());
        // For example, with the default of 30, a shimmer at tick 100 blocks the next one until
        // tick 130. A value of 0 shows every absorption.
        if (last != null && now - last < BomuBomu.setting("absorbFxCooldownTicks")) {
            return;
        }
        // Entries live until logout or server stop.
        LAST_ABSORB.put(player.getUUID(), now);
        ServerFx.send(player, BomuFx.ABSORB, from, Vec3.ZERO, 1.0f, player.getRandom().nextLong(), 0);
    }

    // ---- punch ------------------------------------------------------------------------------

    /** While armed, an attack detonates the punch where it connects. */
    private static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ExplosivePunchAbility.armed(player)) {
            return;
        }
        Entity target = event.getTarget();
        // where the look ray meets the target's box, else the box centre
        Vec3 eye = player.getEyePosition();
        // The 0.1 inflation lets a ray grazing the box edge still count. The ray is 8 blocks long
        // from the eye.
        Vec3 contact = target.getBoundingBox().inflate(0.1)
            .clip(eye, eye.add(player.getLookAngle().scale(8.0)))
            .orElse(target.getBoundingBox().getCenter());
        Vec3 normal = eye.subtract(contact);
        // The normal points from the contact back to the eye. When the eye sits on the contact, it
        // falls back to straight up instead of a zero vector.
        ExplosivePunchAbility.detonate(player, contact, normal.lengthSqr() > 1.0e-6 ? normal.normalize() : new Vec3(0, 1, 0), target);
    }

    /** While armed, clicking a block detonates the punch just outside the clicked face. */
    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START of a click detonates, so the later actions of the same click do nothing.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
            || !(event.getEntity() instanceof ServerPlayer player) || !ExplosivePunchAbility.armed(player)) {
            return;
        }
        BlockPos pos = event.getPos();
        // a block on a physics structure: positions and the face normal go through the structure's frame
        PhysicsStructure hull = PhysicsWorld.structureAt(player.level(), pos);
        Vec3 centre = hull != null ? hull.toWorld(Vec3.atCenterOf(pos)) : Vec3.atCenterOf(pos);
        // With no face given, the nearest axis of the eye-to-block offset is used. On a structure,
        // this offset is taken in its local frame.
        Direction face = event.getFace() != null ? event.getFace()
            : Direction.getNearest(hull != null
            ? hull.toLocal(player.getEyePosition()).subtract(Vec3.atCenterOf(pos))
            : player.getEyePosition().subtract(centre));
        // The face is picked in local space and turned to world space only afterwards.
        Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
        if (hull != null) {
            n = hull.dirToWorld(n);
        }
        // 0.62 is the half-block plus 0.12. For example, the UP face of a block centred at y 64.5
        // detonates at y 65.12.
        ExplosivePunchAbility.detonate(player, centre.add(n.scale(0.62)), n, null);
    }

    // ---- per-tick upkeep and cleanup ----------------------------------------------------------

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Non-users never tick the punch or Self-Destruct.
        if (!(event.getEntity() instanceof ServerPlayer player) || !BomuBomu.isUser(player)) {
            return;
        }
        ExplosivePunchAbility.tick(player);
        SelfDestructAbility.tick(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops every per-player entry so the static maps do not keep departed players.
            ExplosivePunchAbility.forget(player.getUUID());
            SelfDestructAbility.forget(player);
            BombExplosionService.forget(player.getUUID());
            LAST_ABSORB.remove(player.getUUID());
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a stopped server, so they are emptied before any next one
        // starts.
        ExplosivePunchAbility.clear();
        SelfDestructAbility.clear();
        BombExplosionService.clear();
        LAST_ABSORB.clear();
    }

    // ---- villagers and loot ---------------------------------------------------------------------

    /** Adds the Bomb Pistol trade to journeyman (level 3) weaponsmiths. */
    private static void onTrades(VillagerTradesEvent event) {
        if (event.getType() == VillagerProfession.WEAPONSMITH) {
            List<VillagerTrades.ItemListing> journeyman = event.getTrades().get(3);
            journeyman.add(new PistolTrade());
        }
    }

    /** Adds a chance of a Bomb Pistol to the pistol chests. */
    private static void onLootLoad(LootTableLoadEvent event) {
        float chance = (float) BomuBomu.setting("pistolLootChance");
        // !(chance > 0) also rejects NaN. The setting is read only when tables load.
        if (!(chance > 0) || !PISTOL_CHESTS.contains(event.getName())) {
            return;
        }
        // The pool name must stay unique within each table it is added to.
        event.getTable().addPool(LootPool.lootPool()
            .name("dravozo_bomb_pistol")
            .setRolls(ConstantValue.exactly(1))
            .add(LootItem.lootTableItem(BomuItems.BOMB_PISTOL.get()))
            .when(LootItemRandomChanceCondition.randomChance(chance))
            .build());
    }

    private BomuEvents() {}
}
