/*
 * Defines the boss-rank pirate. Its base attributes are overwritten from config in applyStats, and
 * its combat runs through numbered actions that CaptainGoal starts and that reach onActionTick and
 * onActionEnd. Each server AI tick handles the one-way enrage switch (flag 4), refreshes the boss
 * bar and emits enrage particles. The boss bar is created hidden, shown to players only while they
 * track the entity, and made visible only while the captain has a target. Natural,
 * chunk-generation and event spawns can also bring a ring of deckhands and gunners led by the
 * captain.
 */
package com.dravozo.mobs.pirate.entity;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.npc.Locomotion;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.Targeting;
import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.PirateFx;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.goal.CaptainGoal;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A pirate captain boss: tough, hard-hitting, with a boss bar. Below the configured health threshold the
 * captain <b>enrages</b> and follows enraged cuts with further cuts. A falloff-graded <b>slam</b> damages
 * and launches nearby targets and can crack blocks, and the <b>rally</b> call buffs every pirate in range.
 * The captain does not despawn while targeting a player.
 */
public class PirateCaptain extends PirateFighter {

    /**
     * Shared immutable speeds, returned unchanged by locomotionSpeeds for every captain.
     */
    private static final Locomotion.Speeds SPEEDS = new Locomotion.Speeds(2.0F, 4.0F);

    /**
     * The captain's ground-pound as a physics description: a radial impact with a landing reaction,
     * used for the slam's block push; {@code strength} is derived from the slam's damage.
     */
    public static final PhysicsProfile SLAM_PROFILE =
            new PhysicsProfile(PhysicsProfile.Impact.RADIAL, 1.0, PhysicsProfile.Reaction.LANDING, 0.0, false);

    /**
     * The bar's name comes from the display name at construction and is refreshed in
     * setCustomName. Its viewers are managed by startSeenByPlayer and stopSeenByPlayer, and its
     * progress and visibility are rewritten every AI tick.
     */
    private final ServerBossEvent bossEvent =
            new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_10);

    public PirateCaptain(EntityType<? extends PirateCaptain> type, Level level) {
        super(type, level);
        this.xpReward = 40;
        // Hidden until customServerAiStep first finds a target, so tracking players don't see a
        // bar for an idle captain.
        bossEvent.setVisible(false);
    }

    /**
     * Defaults only. applyStats replaces health, damage, armor, speed and scale from config, while
     * follow range, knockback resistance and step height keep the values set here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 150.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D)
                .add(Attributes.SCALE, 1.35D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void applyStats() {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(PirateConfig.CAPTAIN_HEALTH.get());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(PirateConfig.CAPTAIN_DAMAGE.get());
        getAttribute(Attributes.ARMOR).setBaseValue(PirateConfig.CAPTAIN_ARMOR.get());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PirateConfig.CAPTAIN_SPEED.get());
        getAttribute(Attributes.SCALE).setBaseValue(PirateConfig.CAPTAIN_SCALE.get());
    }

    @Override
    public int rank() {
        return 2;
    }

    @Override
    public int bounty() {
        return 50;
    }

    @Override
    protected int variantCount() {
        return 2;
    }

    @Override
    public Locomotion.Speeds locomotionSpeeds() {
        return SPEEDS;
    }

    /**
     * Flag 4 is set only by the enrage check in customServerAiStep and is never cleared here, so
     * enrage lasts for the rest of the captain's life.
     */
    public boolean enraged() {
        return hasFlag(4);
    }

    @Override
    protected void addCombatGoals() {
        goalSelector.addGoal(1, new CaptainGoal(this));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Pirates.CAPTAIN_CUTLASS.get()));
        // The flintlock rides in the offhand as a sidearm for the shoot action.
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Pirates.FLINTLOCK_PISTOL.get()));
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // A zero drop chance set after the super call keeps the captain's cutlass from dropping as
        // loot.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        // Crew escort: config-gated, and spawned only on natural, chunk-generation and event spawns.
        if (PirateConfig.CAPTAIN_CREW.get()
                && (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION
                        || reason == MobSpawnType.EVENT)) {
            spawnCrew(level, difficulty);
        }
        return result;
    }

    /**
     * Spawn an escort of crew in a ring around the captain — deckhands and gunners in configured
     * numbers — each bound to this captain as its <b>leader</b>.
     */
    public void spawnCrew(ServerLevelAccessor level, DifficultyInstance difficulty) {
        RandomSource random = level.getRandom();
        // The Math.max guards a config where max is below min: with min 3 and max 1 the range
        // becomes 3..3 instead of an invalid one.
        int deckhands = Mth.randomBetweenInclusive(random, PirateConfig.CREW_DECKHANDS_MIN.get(),
                Math.max(PirateConfig.CREW_DECKHANDS_MIN.get(), PirateConfig.CREW_DECKHANDS_MAX.get()));
        int gunners = Mth.randomBetweenInclusive(random, PirateConfig.CREW_GUNNERS_MIN.get(),
                Math.max(PirateConfig.CREW_GUNNERS_MIN.get(), PirateConfig.CREW_GUNNERS_MAX.get()));
        for (int i = 0; i < deckhands + gunners; i++) {
            // Deckhands first, then the gunners.
            EntityType<? extends PirateFighter> type = i < deckhands
                    ? Pirates.DECKHAND.get() : Pirates.GUNNER.get();
            PirateFighter mate = type.create(level.getLevel());
            if (mate == null) continue;
            // A random angle and a radius of 1.5 to 4.0 blocks place each mate on a ring. The
            // point is snapped to a block centre, and the captain's Y is kept, so mates can land
            // inside terrain on uneven ground.
            double a = random.nextDouble() * Mth.TWO_PI;
            double r = 1.5 + random.nextDouble() * 2.5;
            BlockPos pos = BlockPos.containing(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
            mate.moveTo(pos.getX() + 0.5, getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            // Finalize each crew member through the normal spawn path.
            mate.finalizeSpawn(level, difficulty, MobSpawnType.MOB_SUMMONED, null);
            // The leader is bound after finalizeSpawn, so the spawn path can't replace it, and
            // before the entity is added to the world.
            mate.setLeader(this);
            level.addFreshEntityWithPassengers(mate);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity target = getTarget();
        if (target instanceof Player) {
            setPersistenceRequired();                             // never despawns mid-fight
        }
        // Enrage once health drops under the threshold and no action is playing.
        if (!enraged() && getHealth() < getMaxHealth() * PirateConfig.CAPTAIN_ENRAGE_HEALTH.get()
                && !isActing()) {
            setFlag(4, true);
            playAction(15, PirateClips.LENGTH[15]);
        }
        // Boss bar shows while the captain has a target.
        bossEvent.setProgress(getHealth() / getMaxHealth());
        bossEvent.setVisible(PirateConfig.CAPTAIN_BOSS_BAR.get() && target != null && isAlive());
        // Every fourth tick, one small flame spawns around the upper body for as long as the
        // captain stays enraged.
        if (enraged() && tickCount % 4 == 0 && level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY() + getBbHeight() * 0.6, getZ(),
                    1, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.01);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only players tracking this entity get the bar, and they lose it when tracking stops.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // The bar otherwise keeps the name it was built with, so renaming must refresh it.
        bossEvent.setName(getDisplayName());
    }

    @Override
    protected void onActionTick(int id, int tick) {
        LivingEntity target = getTarget();
        // Each action has a hit tick in PirateClips.HIT, and most actions do their work only on
        // that exact tick.
        int hit = PirateClips.HIT[id];
        switch (id) {
            case 2, 10 -> {
                if (tick == hit) {
                    swingFx(0.8F);
                    // Actions 2 and 10 share this cut. Action 2 deals 0.8 of the base multiplier,
                    // and action 10 deals the full 1.0.
                    meleeHit(target, id == 2 ? 0.8F : 1.0F, 0.5, 0.6);
                }
            }
            case 11 -> {
                if (tick == 4) {
                    // The wind-up sound at tick 4 comes before the slam on the hit tick.
                    playSound(Pirates.RALLY.get(), 0.6F, 1.4F); // the wind-up cue
                } else if (tick == hit) {
                    slam();
                }
            }
            case 12 -> {
                if (tick == PirateClips.MOVE[id] && target != null) {
                    // Lunge along the to-target vector, faster the farther the target is.
                    Vec3 to = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                    // When the target stands at almost the same horizontal spot, normalizing would
                    // be unstable, so the dash falls back to the facing direction.
                    Vec3 dash = to.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot()) : to.normalize();
                    // Speed is 0.4 plus 0.12 per block of distance, capped at 1.4. A target 5
                    // blocks away gives 1.0, and one 10 blocks away gives 1.6, which is capped to
                    // 1.4. The 0.18 upward part lifts the captain off the ground.
                    setDeltaMovement(dash.scale(Math.min(1.4, 0.4 + to.length() * 0.12)).add(0, 0.18, 0));
                    // Marks the velocity change so it is sent to clients instead of waiting for
                    // the normal sync.
                    hasImpulse = true;
                    swingFx(0.7F);
                } else if (tick == hit) {
                    meleeHit(target, 1.3F, 0.8, 1.2);
                }
            }
            case 13 -> {
                // Pistol shot from the offhand.
                if (tick == hit && target != null && target.isAlive()) {
                    shootAt(target, PirateConfig.CAPTAIN_PISTOL_DAMAGE.get().floatValue(), 1.0F,
                            false, true);
                }
            }
            case 14 -> {
                if (tick == hit) rally();
            }
            case 15 -> {
                if (tick == hit && level() instanceof ServerLevel server) {
                    playSound(Pirates.ENRAGE.get(), 2.0F, 0.7F);
                    server.sendParticles(ParticleTypes.FLAME, getX(), getY() + getBbHeight() * 0.5, getZ(),
                            30, 0.6, 0.8, 0.6, 0.08);
                    ServerFx.sendNear(server, PirateFx.ENRAGE, getId(), position(), Vec3.ZERO, 1.0F,
                            random.nextLong(), 0, 48.0);
                }
            }
            default -> { }
        }
    }

    @Override
    protected void onActionEnd(int id) {
        // Only action 10 chains, and only into action 2. Action 2's end starts nothing, so each
        // enraged cut gets at most one follow-up.
        if (id == 10 && enraged()) {
            // Enraged: after the enraged cut, follow up with another cut if the target is still in reach.
            LivingEntity target = getTarget();
            if (target != null && target.isAlive() && isWithinMeleeAttackRange(target)) {
                playAction(2, PirateClips.LENGTH[2]);
            }
        }
    }

    /** Ground slam in front of the captain: falloff damage and launch, shake, effects, block push and cracking. */
    private void slam() {
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        // The centre sits 1.4 blocks ahead scaled by size. At the default scale of 1.35, that is
        // about 1.89 blocks ahead.
        Vec3 at = position().add(forward.scale(1.4 * getScale())); // centre of the slam, in front
        double radius = PirateConfig.CAPTAIN_SLAM_RADIUS.get();
        float damage = PirateConfig.CAPTAIN_SLAM_DAMAGE.get().floatValue();

        // The box spans the radius sideways but only 2 blocks up and down. The exact distance
        // check below then trims it to a sphere of that radius, clipped to the box's height.
        List<LivingEntity> hit = server.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius, 2.0, radius), this::canHarm);
        for (LivingEntity e : hit) {
            double d = e.position().distanceTo(at);
            if (d > radius) continue;
            // Falloff drops linearly from 1.0 at the centre to 0.4 at the rim. At half the radius,
            // the target takes 0.7 of the damage and launch.
            float falloff = (float) Mth.clamp(1.0 - (d / radius) * 0.6, 0.4, 1.0);
            e.hurt(damageSources().mobAttack(this), damage * falloff);
            Vec3 out = e.position().subtract(at).multiply(1.0, 0.0, 1.0);
            // A target standing right at the centre has no outward direction, so it is thrown
            // forward instead.
            Vec3 push = out.lengthSqr() < 1.0e-4 ? forward : out.normalize();
            Targeting.launch(e, push.scale(1.1 * falloff).add(0.0, 0.55 * falloff, 0.0));
        }
        playSound(Pirates.SLAM.get(), 2.0F, 0.8F);
        ServerFx.shake(server, at, 0.6F, 24);
        // Shockwave effect and block debris under the slam point.
        ServerFx.sendNear(server, PirateFx.SLAM, getId(), at, forward, (float) radius, random.nextLong(), 0, 64.0);
        BlockState below = level().getBlockState(BlockPos.containing(at).below());
        if (!below.isAir()) ServerFx.blockBurst(server, at, below, 1.2F);

        // Downward block push over the slam sphere.
        BlockImpactService.pushFrom(this, ImpactShape.sphere(at, radius),
                new Vec3(0.0, -1.0, 0.0), SLAM_PROFILE.strength(damage, 1.5), SLAM_PROFILE.impact());

        // Block crack: config-gated; grief rule respected.
        if (PirateConfig.CAPTAIN_SLAM_BLOCK_DAMAGE.get() && EventHooks.canEntityGrief(server, this)) {
            crack(server, BlockPos.containing(at));
        }
    }

    /**
     * Checks the 5×5 layer one block below the slam centre. It breaks up to 6 blocks, each with a
     * 40% chance. Only blocks without a block entity and with hardness from 0 to 1.5 qualify, and
     * a negative hardness, used for unbreakable blocks, is excluded. Broken blocks drop as items.
     */
    private void crack(ServerLevel server, BlockPos center) {
        int broken = 0;
        // Because the check runs in iteration order, the cap of 6 can fill up before later
        // positions in the layer are reached.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, -1, 2))) {
            BlockState state = server.getBlockState(p);
            if (broken < 6 && !state.isAir() && !state.hasBlockEntity()
                    && state.getDestroySpeed(server, p) >= 0.0F && state.getDestroySpeed(server, p) <= 1.5F
                    && random.nextFloat() < 0.4F) {
                server.destroyBlock(p, true, this);
                broken++;
            }
        }
    }

    private void rally() {
        if (!(level() instanceof ServerLevel server)) return;
        double r = PirateConfig.RALLY_RADIUS.get();
        int ticks = PirateConfig.RALLY_SECONDS.get() * 20;
        // The filter does not exclude this captain, which is itself a PirateFighter within range,
        // so the captain also receives the buffs.
        for (PirateFighter mate : server.getEntitiesOfClass(PirateFighter.class,
                getBoundingBox().inflate(r), m -> m.isAlive() && m.distanceTo(this) <= r)) {
            mate.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ticks, 0), this);
            mate.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 0), this);
        }
        playSound(Pirates.RALLY.get(), 3.0F, 0.8F);
        ServerFx.sendNear(server, PirateFx.RALLY, getId(), position(), Vec3.ZERO, (float) r, random.nextLong(), 0, 64.0);
    }

    /** Number of living pirates within {@code r}, excluding this captain. */
    public int crewNearby(double r) {
        // Counts by bounding-box overlap only, with no exact distance check, so pirates in the
        // box's corners beyond r are counted. rally, by contrast, trims to a true distance.
        return level().getEntitiesOfClass(PirateFighter.class,
                getBoundingBox().inflate(r), m -> m != this && m.isAlive()).size();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Works with setPersistenceRequired in customServerAiStep, so a captain fighting a player
        // is not removed when far away.
        return !(getTarget() instanceof Player) && super.removeWhenFarAway(distance);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        super.playStepSound(pos, state);
        // The heavy step plays on top of the normal step sound, at a pitch from 0.7 to 0.8.
        playSound(Pirates.HEAVY_STEP.get(), 0.5F, 0.7F + random.nextFloat() * 0.1F);
    }

    @Override protected SoundEvent ambient() { return Pirates.CAPTAIN_AMBIENT.get(); }
    @Override protected SoundEvent hurt() { return Pirates.CAPTAIN_HURT.get(); }
    @Override protected SoundEvent death() { return Pirates.CAPTAIN_DEATH.get(); }
}
