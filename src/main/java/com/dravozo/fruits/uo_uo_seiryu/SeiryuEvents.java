package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.fruits.uo_uo_seiryu.ability.HybridCombat;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-tick and damage-pipeline mechanics for Uo Uo. All logic runs server-side; clients only
 * receive FX.
 */
public final class SeiryuEvents {

	public static void register(IEventBus bus) {
		// All four are game events, so the bus passed in must be the game event bus, not the mod
		// loading bus.
		bus.addListener(SeiryuEvents::onIncomingDamage);
		bus.addListener(SeiryuEvents::onPlayerTick);
		bus.addListener(SeiryuEvents::onMount);
		bus.addListener(SeiryuEvents::onLogout);
	}

	private static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Damage is only adjusted on the server, so client copies of the event never change
		// health.
		if (event.getEntity().level().isClientSide()) return;
		DamageSource source = event.getSource();

		// ---- Defence: dragon form ignores fire and lightning, hybrid form reduces damage ----
		if (event.getEntity() instanceof ServerPlayer victim && UoUoSeiryu.isUser(victim)) {
			// Dragon form cancels fire and lightning outright and clears burning. The return also
			// skips attacker scaling and the melee aura below.
			if (UoUoSeiryu.isIn(victim, "dragon")
				&& (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_LIGHTNING))) {
				event.setCanceled(true);
				victim.clearFire();
				return;
			} else if (UoUoSeiryu.isIn(victim, "hybrid") && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
				// The setting is a fraction removed from the damage: 0.25 leaves 75%, which
				// incomingFactor then scales. Damage that bypasses invulnerability is left
				// untouched.
				event.setAmount(event.getAmount() * (float) (1.0 - fruit().config().setting("hybridDamageReduction")));
				event.setAmount(event.getAmount() * HybridCombat.incomingFactor(victim));
			}
		}
		// Scale damage dealt by a player through their hybrid combat state
		if (source.getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()) {
			// This applies to any player attacker, fruit user or not, except for self-inflicted
			// damage. It multiplies whatever amount the victim's defence left.
			event.setAmount(event.getAmount() * HybridCombat.outgoingFactor(attacker));
		}

		// ---- Melee Aura: bonus damage and a chance to ignite on direct hits outside dragon form ----
		if (source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof ServerPlayer attacker
			&& source.getDirectEntity() == attacker && UoUoSeiryu.isUser(attacker)
			&& !UoUoSeiryu.isIn(attacker, "dragon")) {
			// The bonus is added after all multipliers, so they never scale it. A setting of 3
			// adds 3 normally and 6 in hybrid form. It needs a direct player hit.
			float bonus = (float) fruit().config().setting("meleeAuraDamage")
				* (UoUoSeiryu.isIn(attacker, "hybrid") ? 2.0F : 1.0F);
			event.setAmount(event.getAmount() + bonus);
			// nextFloat is in [0, 1), so a chance of 0 never ignites and 1 or more always does.
			boolean ignite = attacker.getRandom().nextFloat() < fruit().config().setting("meleeIgniteChance");
			if (ignite) event.getEntity().igniteForSeconds(3.0F);
			Entity target = event.getEntity();
			Vec3 at = target.getBoundingBox().getCenter();
			// The ignite flag travels to clients as 1 or 0 in the effect's extra value.
			ServerFx.send(target, SeiryuFx.MELEE_SPARK, at, attacker.getLookAngle(), 1.0F,
				attacker.getRandom().nextLong(), ignite ? 1 : 0);
		}
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		HybridSize.tick(player);
		DragonShells.tick(player);

		// The dragon form never stays on fire
		if (UoUoSeiryu.isIn(player, "dragon") && player.isOnFire()) player.clearFire();

		// World interaction: every 5 ticks the dragon's weight presses on the structures it rests against
		if (player.tickCount % 5 == 0 && UoUoSeiryu.isIn(player, "dragon") && PhysicsWorld.active()) {
			// The shell or its body can be null, and then this tick's weight pass is skipped.
			SeiryuDragonEntity shell = DragonShells.get(player);
			if (shell != null && shell.body() != null) restOnStructures(player, shell.body());
		}
	}

	/**
	 * Sample points along the dragon's body and press its weight onto the first structure block
	 * found just below each point, via {@link StructureForces#weight}.
	 */
	private static void restOnStructures(ServerPlayer player, SerpentBody body) {
		double[] point = new double[3];
		int samples = 8;
		// Each sample presses five segment weights before radius scaling. A segment weight of 2
		// gives 10.
		double weight = PhysicsConfig.DRAGON_SEGMENT_WEIGHT.get() * 5.0;
		for (int i = 0; i < samples; i++) {
			// The samples sit at segment centres (0.0625, 0.1875 … 0.9375), so the exact neck and
			// tail ends are never probed.
			float t = (i + 0.5F) / samples;
			body.point(body.neck + body.length * t, 1.0F, point);
			double r = body.radiusAt(t);
			// This probes 0.3 below the body's lower surface at that point, not its centre line.
			Vec3 under = new Vec3(point[0], point[1] - r - 0.3, point[2]);
			// With a limit of 1, at most one block is returned, so each sample presses on at most
			// one structure.
			List<StructureBlock> contact = PhysicsWorld.blocksIn(player.level(), ImpactShape.sphere(under, 0.8), null, 1);
			if (contact.isEmpty()) continue;
			// Force grows with body radius. A floor of 0.3 keeps thin tail samples from pressing
			// with almost nothing.
			StructureForces.weight(contact.get(0).structure(), under, weight * Math.max(0.3, r));
		}
	}

	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// This drops the player's cached shell so entries don't outlive the session.
		DragonShells.forget(event.getEntity().getUUID());
	}

	private static void onMount(EntityMountEvent event) {
		// A player in dragon form can't mount anything
		if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player
			&& UoUoSeiryu.isIn(player, "dragon")) {
			// Only mounting is blocked; dismounting in dragon form still goes through.
			event.setCanceled(true);
		}
	}

	private static DevilFruit fruit() {
		return UoUoSeiryu.fruit();
	}

	private SeiryuEvents() {
	}
}
