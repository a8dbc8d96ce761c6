/*
 * Base behaviour for pirate-faction mobs built on FactionFighter. registerGoals adds swimming, the
 * subclass's combat goals, leader following and idle wandering, plus target goals for attackers,
 * players and config-gated villagers, golems and illagers. At spawn, finalizeSpawn applies
 * subclass stats before scaling max health by difficulty, then refills health, picks a variant and
 * equips gear. checkPirateSpawnRules limits natural spawns by chance and local density. meleeHit,
 * swingFx, faceTarget, clearShot and shootAt are strike helpers shared with subclasses.
 */
package com.dravozo.mobs.pirate.entity;

import com.dravozo.core.npc.Faction;
import com.dravozo.core.npc.FactionFighter;
import com.dravozo.core.npc.FollowLeaderGoal;
import com.dravozo.core.npc.Locomotion;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.Pirates;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base for pirate faction fighters: shared targeting, spawn setup, and melee/shot helpers.
 * Subclasses supply their combat goals, stats and sounds.
 */
public abstract class PirateFighter extends FactionFighter {

	/**
	 * One shared instance, returned by locomotionSpeeds for every pirate fighter.
	 */
	private static final Locomotion.Speeds SPEEDS = new Locomotion.Speeds(2.2F, 4.6F);

	protected PirateFighter(EntityType<? extends PirateFighter> type, Level level) {
		super(type, level);
		this.xpReward = 8;
	}

	@Override public Faction faction() { return Faction.PIRATE; }
	@Override public Locomotion.Speeds locomotionSpeeds() { return SPEEDS; }

	protected abstract void addCombatGoals();
	protected abstract void applyStats();


	@Override
	protected void registerGoals() {
		// Read once when goals are registered and passed into each target goal, so changing the
		// config later does not affect mobs that already exist; a higher value makes
		// nearest-target scans rarer.
		int scan = PirateConfig.TARGET_SCAN_INTERVAL.get();

		goalSelector.addGoal(0, new FloatGoal(this));
		// Runs between priority 0 (floating) and 5 (following), so subclass combat goals should
		// use priorities in that gap to win over following and strolling; PirateGunner uses 2.
		addCombatGoals();
		goalSelector.addGoal(5, new FollowLeaderGoal(this, 1.0));
		goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.75));
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));

		// Alerting others lets attacked fighters call nearby fighters of their own type to the same
		// attacker.
		targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		// Requires line of sight but not a reachable path; players have no extra filter.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, scan, true, false, null));
		// Unlike the scan interval, these predicates read the config on every check, so toggling a
		// hunt option takes effect on living mobs.
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, scan, true, false,
				e -> PirateConfig.HUNT_VILLAGERS.get()));
		targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, scan, true, false,
				e -> PirateConfig.HUNT_GOLEMS.get()));
		// Illagers sit at priority 4, below players, villagers and golems.
		targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, AbstractIllager.class, scan, true, false,
				e -> PirateConfig.HUNT_ILLAGERS.get()));
	}

	@Nullable
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
	                                    MobSpawnType reason, @Nullable SpawnGroupData data) {
		SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
		RandomSource random = level.getRandom();
		// Must run before the scaling below so the difficulty multiplier applies to the configured
		// base rather than being overwritten by it.
		applyStats();
		AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
		if (health != null) {
			// With a base of 20 and a special multiplier of 1.0 this gives 20 × 1.25 = 25; a
			// multiplier of 0 leaves it at 20.
			health.setBaseValue(health.getBaseValue() * (1.0 + 0.25 * difficulty.getSpecialMultiplier()));
		}
		// Without this the mob would keep its earlier health instead of starting at the new
		// maximum.
		setHealth(getMaxHealth());
		// The max guard keeps nextInt from getting a zero bound if a subclass reports no variants.
		setVariant(random.nextInt(Math.max(1, variantCount())));
		populateDefaultEquipmentSlots(random, difficulty);
		// The same configured chance applies to both hands.
		float drop = PirateConfig.GEAR_DROP_CHANCE.get().floatValue();
		setDropChance(EquipmentSlot.MAINHAND, drop);
		setDropChance(EquipmentSlot.OFFHAND, drop);
		return result;
	}

	public static boolean checkPirateSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level,
	                                            MobSpawnType reason, BlockPos pos, RandomSource random) {
		// Peaceful worlds never pass, and the vanilla mob checks must also pass first.
		if (level.getDifficulty() == Difficulty.PEACEFUL || !Mob.checkMobSpawnRules(type, level, reason, pos, random)) {
			return false;
		}
		// Spawners skip both the spawn chance and the density cap below.
		if (MobSpawnType.isSpawner(reason)) {
			return true;
		}
		// nextDouble is in [0, 1), so a chance of 0.3 lets about 30% of attempts through and 0
		// blocks all of them.
		if (random.nextDouble() >= PirateConfig.SPAWN_CHANCE.get()) {
			return false;
		}
		// Counts every PirateFighter subclass within 64 blocks on each axis of pos; a MAX_NEARBY
		// of 0 stops all natural spawns.
		return level.getEntitiesOfClass(PirateFighter.class, new AABB(pos).inflate(64.0)).size()
				< PirateConfig.MAX_NEARBY.get();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Checked every 10 ticks and only while idle, so an existing target is never replaced.
		if (this.tickCount % 10 == 0 && getTarget() == null) {
			FactionFighter leader = leader();
			if (leader != null && leader.getTarget() != null && leader.getTarget().isAlive()
					&& distanceToSqr(leader) < 48.0 * 48.0) {
				setTarget(leader.getTarget());
			}
		}
	}

	// ---- shared strike helpers ----

	protected boolean meleeHit(@Nullable LivingEntity target, float scale, double knockback, double extraReach) {
		if (target == null || !target.isAlive() || !canHarm(target) || !getSensing().hasLineOfSight(target)) {
			return false;
		}
		// For example, a 0.6-wide attacker and a 0.6-wide target with extraReach 0.5 give 1.2 +
		// 0.6 + 0.5 = 2.3, compared against a squared distance of 5.29.
		double reach = getBbWidth() * 2.0 + target.getBbWidth() + extraReach;
		// The hit is refused only when the target is outside both the vanilla melee range and this
		// reach.
		if (!isWithinMeleeAttackRange(target) && distanceToSqr(target) > reach * reach) {
			return false;
		}
		DamageSource source = damageSources().mobAttack(this);
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * scale;
		if (level() instanceof ServerLevel server) {
			// Lets main-hand enchantments change the damage before it is dealt.
			damage = EnchantmentHelper.modifyDamage(server, getMainHandItem(), target, source, damage);
		}
		boolean hit = target.hurt(source, damage);
		if (hit) {
			float yaw = getYRot() * Mth.DEG_TO_RAD;
			// Pushes the target in the direction this fighter faces; the base 0.4 is always added,
			// so a knockback of 0 still pushes.
			target.knockback(0.4 + knockback, Mth.sin(yaw), -Mth.cos(yaw));
			if (level() instanceof ServerLevel server) {
				EnchantmentHelper.doPostAttackEffects(server, target, source);
			}
			setLastHurtMob(target);
			playSound(Pirates.CUTLASS_HIT.get(), 0.9F, 0.9F + random.nextFloat() * 0.2F);
		}
		return hit;
	}

	protected void swingFx(float pitch) {
		playSound(Pirates.CUTLASS_SWING.get(), 1.0F, pitch);
		if (level() instanceof ServerLevel server) {
			Vec3 f = Vec3.directionFromRotation(0.0F, getYRot());
			// One particle with no spread, placed 1.1 blocks ahead (times entity scale) at 55% of
			// body height.
			server.sendParticles(ParticleTypes.SWEEP_ATTACK,
					getX() + f.x * 1.1 * getScale(), getY() + getBbHeight() * 0.55, getZ() + f.z * 1.1 * getScale(),
					1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	public void faceTarget(Entity target, float maxTurn) {
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		// atan2 measures from +X, and subtracting 90 converts that to yaw where 0 faces +Z; a
		// target straight along +Z gives atan2 = 90° and a yaw of 0.
		float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
		// Turns by at most maxTurn degrees per call, the short way around, so repeated calls swing
		// toward the target over several ticks.
		float y = Mth.approachDegrees(getYRot(), yaw, maxTurn);
		setYRot(y);
		setYBodyRot(y);
	}

	/** Friendly-fire check: no allied fighter sits in the straight line to the target. */
	public boolean clearShot(LivingEntity target) {
		// With friendly fire on, allies in the way are ignored.
		if (PirateConfig.FRIENDLY_FIRE.get()) {
			return true;
		}
		Vec3 from = getEyePosition();
		Vec3 to = target.getEyePosition();
		// Only nearby allied FactionFighters are tested; other entities in the line do not block
		// the shot.
		for (FactionFighter ally : level().getEntitiesOfClass(FactionFighter.class,
				new AABB(from, to).inflate(1.0), a -> a != this && isAlliedTo(a))) {
			// Each ally's box is padded by 0.3 so a line that just grazes them still counts as
			// blocked.
			if (ally.getBoundingBox().inflate(0.3).clip(from, to).isPresent()) {
				return false;
			}
		}
		return true;
	}

	/** Aims a ball at the target from the weapon muzzle, with simple ballistic lead. */
	protected void shootAt(LivingEntity target, float damage, float inaccuracy, boolean musket, boolean offhand) {
		Vec3 look = Vec3.directionFromRotation(getXRot(), getYHeadRot());
		// Horizontal vector perpendicular to the look direction; offhand flips it to the other
		// side.
		Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize().scale(offhand ? -0.32 : 0.32);
		// Muzzle is 0.7 ahead (scaled), 0.32 to the side and 0.25 below eye height.
		Vec3 muzzle = getEyePosition().add(look.scale(0.7 * getScale())).add(right).add(0.0, -0.25 * getScale(), 0.0);
		double dx = target.getX() - muzzle.x;
		double dz = target.getZ() - muzzle.z;
		// Aims at 60% of the target's height.
		double dy = target.getY(0.6) - muzzle.y;
		float speed = (float) (PirateConfig.BALL_SPEED.get() * (musket ? 1.0 : 0.85));
		// Flight time is horizontal distance divided by speed; pistol balls use 85% of the
		// configured speed.
		double flight = Math.sqrt(dx * dx + dz * dz) / speed;
		// Raises the aim to offset drop: at 20 blocks and speed 2, flight is 10 and dy gains 0.003
		// × 100 = 0.3.
		dy += 0.003 * flight * flight;
		MusketBall.fire(this, muzzle, new Vec3(dx, dy, dz), speed, inaccuracy, damage,
				PirateConfig.ARMOR_PIERCING.get().floatValue(), musket);
	}

	// ---- sounds ----

	protected abstract SoundEvent ambient();
	protected abstract SoundEvent hurt();
	protected abstract SoundEvent death();

	/**
	 * Hooks the vanilla sound methods to the abstract ones each subclass supplies.
	 */
	@Override protected SoundEvent getAmbientSound() { return ambient(); }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return hurt(); }
	@Override protected SoundEvent getDeathSound() { return death(); }
}
