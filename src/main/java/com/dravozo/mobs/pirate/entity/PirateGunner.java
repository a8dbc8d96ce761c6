/*
 * Ranged pirate fighter that carries either a musket or a flintlock pistol. Combat runs through
 * GunnerGoal, while onActionTick reacts to action clip ids and ticks. Shot clips clear flag 8 and
 * fire a ball through shootAt, reload clips play cues and set flag 8 again at their hit frame, and
 * clip 9 makes the gunner hop away. Equipment chosen at spawn picks the weapon and starts with
 * flag 8 set.
 */
package com.dravozo.mobs.pirate.entity;

import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.goal.GunnerGoal;
import com.dravozo.mobs.pirate.item.ReloadCues;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PirateGunner extends PirateFighter {

	public PirateGunner(EntityType<? extends PirateGunner> type, Level level) {
		super(type, level);
	}

	/**
	 * Base values only; applyStats replaces health and movement speed from the config during
	 * finalizeSpawn.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.3)
				.add(Attributes.ATTACK_DAMAGE, 2.0)
				.add(Attributes.FOLLOW_RANGE, 32.0)
				.add(Attributes.ARMOR, 1.0);
	}

	@Override
	protected void applyStats() {
		getAttribute(Attributes.MAX_HEALTH).setBaseValue(PirateConfig.GUNNER_HEALTH.get());
		getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PirateConfig.GUNNER_SPEED.get());
	}

	@Override public int rank() { return 1; }
	/**
	 * finalizeSpawn picks a variant from 0 to 3.
	 */
	@Override protected int variantCount() { return 4; }

	/**
	 * Checks the item actually held, so it follows weapon swaps.
	 */
	public boolean hasMusket() {
		return getMainHandItem().is(Pirates.MUSKET.get());
	}

	@Override
	protected void addCombatGoals() {
		goalSelector.addGoal(2, new GunnerGoal(this));
	}

	@Override
	protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
		// A configured chance of 0.25 gives a musket about one spawn in four, otherwise a pistol.
		boolean musket = random.nextDouble() < PirateConfig.GUNNER_MUSKET_CHANCE.get();
		setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(musket ? Pirates.MUSKET.get() : Pirates.FLINTLOCK_PISTOL.get()));
		setFlag(8, true); // spawns loaded
	}

	@Override
	protected void onActionTick(int id, int tick) {
		LivingEntity target = getTarget();

		// shot clips (5 pistol, 7 musket) fire on their hit frame
		if ((id == 7 || id == 5) && tick == PirateClips.HIT[id]) {
			// Cleared even without a live target, so the shot is spent either way.
			setFlag(8, false); // powder spent
			if (target != null && target.isAlive()) {
				boolean musket = id == 7;
				float damage = (musket ? PirateConfig.GUNNER_MUSKET_DAMAGE : PirateConfig.GUNNER_PISTOL_DAMAGE).get().floatValue();
				// Difficulty ids 1 to 3 give factors 1.5, 1.0 and 0.5, and the musket halves the
				// result; an inaccuracy of 4 on hard with a musket gives 4 × 0.5 × 0.5 = 1.
				float spread = PirateConfig.GUNNER_INACCURACY.get().floatValue()
						* (musket ? 0.5F : 1.0F) * (4 - level().getDifficulty().getId()) / 2.0F;
				shootAt(target, damage, spread, musket, false);
			}
		} else if (id == 6 || id == 8) {
			// reload clips
			ReloadCues.sound(this, id, tick, getSoundSource(), true);
			if (tick == PirateClips.HIT[id]) {
				setFlag(8, true); // loaded again
			}
		} else if (id == 9 && tick == PirateClips.MOVE[id]) {
			// hop back away from the target
			Vec3 away = target != null
					? position().subtract(target.position()).multiply(1.0, 0.0, 1.0)
					: Vec3.directionFromRotation(0.0F, getYRot()).scale(-1.0);
			// Standing almost on the target would make normalizing unstable, so the hop becomes
			// purely vertical (0.32).
			Vec3 hop = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(0.55);
			setDeltaMovement(hop.add(0.0, 0.32, 0.0));
			// Marks the new velocity as an impulse so it takes effect rather than being
			// overwritten as ordinary movement.
			hasImpulse = true;
		}
	}

	@Override protected SoundEvent ambient() { return Pirates.GUNNER_AMBIENT.get(); }
	@Override protected SoundEvent hurt() { return Pirates.GUNNER_HURT.get(); }
	@Override protected SoundEvent death() { return Pirates.GUNNER_DEATH.get(); }
}
