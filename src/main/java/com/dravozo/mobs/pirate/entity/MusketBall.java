/*
 * Musket ball projectile with its launch effects: fire spawns and aims a ball, sets its damage,
 * piercing and heavy flag, and plays the report and muzzle particles. In flight, onHit passes each
 * hit to onHitEntity or onHitBlock and then discards the ball on the server, while tick discards
 * it after 80 server ticks. Damage, piercing and heavy are saved; the life counter is not, so a
 * reloaded ball starts its 80 ticks again.
 */
package com.dravozo.mobs.pirate.entity;

import com.dravozo.mobs.pirate.Pirates;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ball fired by flintlock pistols and muskets. Damage partly pierces armor: a {@code piercing} fraction of
 * what the armor would absorb is added back. The ball is discarded on its first hit or after 80 ticks.
 */
public class MusketBall extends ThrowableItemProjectile {
    /**
     * The pull per tick, as getDefaultGravity gives it.
     */
    public static final double GRAVITY = 0.006;
    /**
     * Defaults for a ball spawned without fire; heavy marks a musket shot, giving stronger
     * knockback and structure push.
     */
    private float damage = 6f;
    private float piercing = 0.25f;
    private boolean heavy;
    private int life;

    public MusketBall(EntityType<? extends MusketBall> type, Level level) { super(type, level); }

    public MusketBall(Level level, LivingEntity shooter) {
        super(Pirates.MUSKET_BALL_ENTITY.get(), shooter, level);
    }

    /** Launch one ball from {@code shooter}, with the muzzle report and muzzle particles. */
    public static MusketBall fire(LivingEntity shooter, Vec3 muzzle, Vec3 dir, float speed, float inaccuracy,
                                  float damage, float piercing, boolean musket) {
        MusketBall ball = new MusketBall(shooter.level(), shooter);
        // The muzzle replaces the spawn point taken from the shooter; shoot then sets the velocity
        // from dir and speed, with inaccuracy as random spread.
        ball.setPos(muzzle);
        ball.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
        // These fields are set before addFreshEntity so the ball enters the world already carrying
        // this shot's values.
        ball.damage = damage;
        ball.piercing = piercing;
        ball.heavy = musket;
        shooter.level().addFreshEntity(ball);
        Level level = shooter.level();
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, musket ? Pirates.MUSKET_FIRE.get() : Pirates.PISTOL_FIRE.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, musket ? 2.2f : 1.6f, 0.9f + level.random.nextFloat() * 0.15f);
        // Low boom layered under the firing report.
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, Pirates.GUN_BOOM.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, musket ? 1.4f : 0.8f, musket ? 0.55f : 0.75f);
        // Muzzle blast: flash at the barrel, a little flame, and smoke pushed out along the bore.
        if (level instanceof ServerLevel sl) {
            Vec3 along = dir.normalize();
            // With a count of 0 the three offsets are sent as the particle's motion instead of a
            // spread, so the flash gets a y value of 1.1 for a musket or 0.75 for a pistol.
            sl.sendParticles(com.dravozo.mobs.pirate.Pirates.MUZZLE_FLASH.get(),
                    muzzle.x + along.x * 0.3, muzzle.y + along.y * 0.3, muzzle.z + along.z * 0.3,
                    0, musket ? 1.1 : 0.75, 0, 0, 1);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    muzzle.x + along.x * 0.15, muzzle.y + along.y * 0.15, muzzle.z + along.z * 0.15,
                    3, 0.03, 0.03, 0.03, 0.01);
            // Ten puffs for a musket or six for a pistol, each 0.12 further along the bore, with
            // speed rising with i: 0.005 for the first and 0.032 for the tenth.
            for (int i = 0; i < (musket ? 10 : 6); i++) {
                double r = 0.05 + i * 0.03;
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        muzzle.x + along.x * i * 0.12, muzzle.y + along.y * i * 0.12, muzzle.z + along.z * i * 0.12,
                        1, 0.04, 0.04, 0.04, r * 0.1);
            }
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    muzzle.x, muzzle.y, muzzle.z, musket ? 3 : 1, 0.08, 0.08, 0.08, 0.01);
        }
        return ball;
    }

    @Override protected net.minecraft.world.item.Item getDefaultItem() { return Pirates.MUSKET_BALL.get(); }
    @Override protected double getDefaultGravity() { return GRAVITY; }

    @Override
    public void tick() {
        super.tick();
        // Clients trail smoke at the previous position from the second tick on; the server removes
        // the ball on the tick life reaches 81.
        if (level().isClientSide()) {
            if (tickCount > 1) level().addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    xo, yo, zo, 0, 0.005, 0);
        } else if (++life > 80) {
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // A shooter and target that are allied FactionFighters pass through each other unless the
        // friendly fire option is on; every other case falls to the default test.
        if (!com.dravozo.mobs.pirate.PirateConfig.FRIENDLY_FIRE.get()
                && getOwner() instanceof com.dravozo.core.npc.FactionFighter owner
                && target instanceof com.dravozo.core.npc.FactionFighter other
                && owner.isAlliedTo(other)) {
            return false;
        }
        return super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        LivingEntity owner = getOwner() instanceof LivingEntity l ? l : null;
        net.minecraft.world.damagesource.DamageSource source = damageSources().mobProjectile(this, owner);
        float amount = damage;
        if (target instanceof LivingEntity living && piercing > 0 && amount > 0) {
            // Work out how much of this shot the armor would soak and scale the damage so that a
            // piercing fraction of that soak gets through.
            float armor = (float) living.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
            float toughness = (float) living.getAttributeValue(
                    net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
            float after = net.minecraft.world.damagesource.CombatRules.getDamageAfterAbsorb(
                    living, amount, source, armor, toughness);
            if (after > 0.01f && after < amount) {
                // The factor 1 - p + p * amount / after raises the damage so that, if armor cuts
                // it by the same ratio, the target takes after plus p times the soaked part. With
                // 6 damage, 4 after armor and p 0.25 the factor is 0.75 + 0.375 = 1.125, giving
                // 6.75, which that ratio cuts to 4.5. The bounds on after skip armor that absorbs
                // nothing and keep the division away from zero.
                amount *= 1f - piercing + piercing * amount / after;
            }
        }
        // Knockback needs a landed hit; the negated travel direction pushes the target along the
        // ball's path, twice as hard for a musket ball.
        if (target.hurt(source, amount) && target instanceof LivingEntity living) {
            Vec3 away = getDeltaMovement().normalize();
            living.knockback(heavy ? 0.5 : 0.25, -away.x, -away.z);
        }
        level().playSound(null, getX(), getY(), getZ(), Pirates.BALL_HIT.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1.4f);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // The base block handling above runs on both sides; only the server goes on to spawn
        // particles and move structures.
        if (!(level() instanceof ServerLevel sl)) return;
        BlockState state = level().getBlockState(result.getBlockPos());
        Vec3 at = result.getLocation();
        // On a physics structure, move the hit point to world space and optionally push the structure.
        com.dravozo.core.physics.PhysicsStructure s =
                com.dravozo.core.physics.PhysicsWorld.structureAt(level(), result.getBlockPos());
        if (s != null) {
            at = s.toWorld(at);
            // The push is an impulse along the travel direction, 6 for a musket ball and 3 for a
            // pistol ball, applied at the world hit point.
            if (com.dravozo.mobs.pirate.PirateConfig.BALL_PUSHES_STRUCTURES.get()) {
                com.dravozo.core.physics.StructureForces.apply(s, at,
                        getDeltaMovement().normalize().scale(heavy ? 6.0 : 3.0));
            }
        }
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, at.x, at.y, at.z,
                6, 0.05, 0.05, 0.05, 0.25);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, at.x, at.y, at.z,
                3, 0.05, 0.05, 0.05, 0.01);
        if (!state.isAir()) {
            sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, state),
                    at.x, at.y, at.z, 6, 0.08, 0.08, 0.08, 0.1);
        }
        level().playSound(null, at.x, at.y, at.z, Pirates.BALL_HIT.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.9f + level().random.nextFloat() * 0.3f);
    }

    @Override
    protected void onHit(net.minecraft.world.phys.HitResult result) {
        super.onHit(result);
        // Removal comes after super.onHit has run the entity or block handler, so a ball acts on
        // only its first hit.
        if (!level().isClientSide()) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putFloat("Piercing", piercing);
        tag.putBoolean("Heavy", heavy);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, which turns off piercing and leaves a zero-damage ball;
        // clamping piercing to 0..1 keeps the damage factor between 1 and amount / after.
        damage = tag.getFloat("Damage");
        piercing = net.minecraft.util.Mth.clamp(tag.getFloat("Piercing"), 0f, 1f);
        heavy = tag.getBoolean("Heavy");
    }
}
