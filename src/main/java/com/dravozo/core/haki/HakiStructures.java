/*
 * Pushes and marks physics structures for Haki. ryuo handles the charged strike, and clash handles
 * two players meeting. Both return at once unless the physics world is active and enabled, and
 * neither keeps any state of its own. Without a target, ryuo raycasts from the eye and strikes the
 * structure block it hits; with one, it pushes the structure beneath the target. Every path that
 * applies force ends with a Haki decal.
 */
package com.dravozo.core.haki;

import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.physics.StructureHit;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Haki's effects on physics structures: the Ryuo strike and clash impulses.
 */
final class HakiStructures {
	/**
	 * A Ryuo charged strike: with no target, a
	 * {@link BlockImpactService#apply(BlockImpactService.Strike, ImpactShape, net.minecraft.world.phys.Vec3)}
	 * blast on the structure block in view plus a decal; with a target, an
	 * impulse on the structure the target stands on.
	 */
	static void ryuo(ServerPlayer actor, float vfxScale, @Nullable LivingEntity visualTarget) {
		if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(null)) return;

		ServerLevel level = actor.serverLevel();
		Vec3 look = actor.getLookAngle();
		// Example: attack damage 5, multiplier 2 and vfxScale 0.5 give 40 * (5 * 2 + 6) * 1.0 =
		// 640.
		double base = 40 * (actor.getAttributeValue(Attributes.ATTACK_DAMAGE) * HakiConfig.RYUO_MULTIPLIER.get() + 6) * (0.5 + vfxScale);

		if (visualTarget == null) {
			Vec3 eye = actor.getEyePosition();
			// The ray reaches half a block past interaction range, e.g. 4.5 becomes 5.0.
			Optional<StructureHit> hit = PhysicsWorld.bridge().raycast(level, eye, eye.add(look.scale(actor.blockInteractionRange() + 0.5)), actor);
			if (hit.isEmpty() || !BlockImpactService.allowed(actor, hit.get().structure())) return;

			StructureHit h = hit.get();
			StructureBlock block = new StructureBlock(h.structure(), h.localPos(), level.getBlockState(h.localPos()), h.worldPoint(), 1);
			StructureForces.strike(actor, h.structure(), List.of(block), ImpactShape.sphere(h.worldPoint(), 1), look, PhysicsProfile.Impact.DIRECTIONAL, base);

			if (TerrainDestruction.destructionAllowed(level) && PhysicsConfig.BLOCK_DAMAGE.get()) {
				// Block damage runs only when terrain destruction and the config both allow it.
				// With vfxScale 0.5 and a bonus of 0.25, excess is (0.3 + 0.2) * 1.25 = 0.625, on
				// a sphere of radius 2.0.
				double excess = (0.3 + 0.4 * vfxScale) * (1 + PhysicsConfig.ARMAMENT_BLOCK_BONUS.get());
				BlockImpactService.apply(new BlockImpactService.Strike(actor, null, PhysicsProfile.Impact.NONE, 0, excess, false, new CastBudget(8, 4), null),
						ImpactShape.sphere(h.worldPoint(), 1.5 + vfxScale), look);
			}
			// The decal faces against the look direction and grows with charge, e.g. size 2.5 at
			// vfxScale 0.5.
			BlockImpactService.decal(level, h.structure(), h.localPos(), h.structure().dirToLocal(look.scale(-1)), BlockImpactService.Decal.HAKI, 1.5f + vfxScale * 2);
			return;
		}

		PhysicsStructure structure = PhysicsWorld.structureUnder(visualTarget);
		if (structure == null || !PhysicsConfig.IMPULSES.get() || !BlockImpactService.allowed(actor, structure)) return;
		// directed along the horizontal look and angled downward
		Vec3 dir = look.multiply(1, 0, 1).lengthSqr() < 1.0e-6 ? Vec3.ZERO : look.multiply(1, 0, 1).normalize();
		// Adding -0.6 to a unit horizontal vector tilts it about 31 degrees downward. Its size is
		// base * 0.5 * multiplier, e.g. 320 for a base of 640 and a multiplier of 1.
		Vec3 J = dir.add(0, -0.6, 0).normalize().scale(base * 0.5 * PhysicsConfig.IMPULSE_MULTIPLIER.get());
		StructureForces.apply(structure, visualTarget.position(), J);
		// The decal goes into the block 0.3 below the target's feet, in structure-local
		// coordinates, facing local up.
		BlockPos near = BlockPos.containing(structure.toLocal(visualTarget.position().add(0, -0.3, 0)));
		BlockImpactService.decal(level, structure, near, structure.dirToLocal(new Vec3(0, 1, 0)), BlockImpactService.Decal.HAKI, 1.5f + vfxScale * 2);
	}

	/** Symmetric clash impulse on the structure under whichever party stands on one. */
	static void clash(ServerLevel level, Player a, Player b, float strength) {
		if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(null) || !PhysicsConfig.IMPULSES.get()) return;
		// Each party is handled on its own, so only the one standing on a structure is affected,
		// or both if both are.
		for (Player p : List.of(a, b)) {
			PhysicsStructure s = PhysicsWorld.structureUnder(p);
			if (s == null) continue;
			Player other = p == a ? b : a;
			// push away from the other party, and down into the structure.
			Vec3 dir = p.position().subtract(other.position()).multiply(1, 0, 1);
			// Parties closer than 0.01 horizontally get no sideways push, since normalizing a
			// near-zero vector is unstable.
			dir = dir.lengthSqr() < 1.0e-4 ? Vec3.ZERO : dir.normalize();
			// Weak clashes are floored at 0.2, e.g. a strength of 0.1 still gives 32 times the
			// multiplier, and a strength of 1 gives 160. The downward part is half of J.
			double J = 160 * Math.max(0.2, strength) * PhysicsConfig.IMPULSE_MULTIPLIER.get();
			StructureForces.apply(s, p.position(), dir.scale(J).add(0, -J * 0.5, 0));
			BlockPos near = BlockPos.containing(s.toLocal(p.position().add(0, -0.3, 0)));
			// The decal size grows with strength, e.g. 2.2 at a strength of 1.
			BlockImpactService.decal(level, s, near, s.dirToLocal(new Vec3(0, 1, 0)), BlockImpactService.Decal.HAKI, 1.2f + strength);
		}
	}

	private HakiStructures() {}
}
