/*
 * Defines the lowest-rank pirate, the one the captain spawns first in its crew. Its combat goes
 * through numbered actions. Action 1 is a cut that can chain into action 2 on a random roll in
 * onActionEnd. Action 3 is a dash, then a hit. Action 4 is a taunt that plays after a kill.
 * Health, damage and speed come from config in applyStats, and the other attributes keep the
 * values from createAttributes.
 */
package com.dravozo.mobs.pirate.entity;

import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.goal.PirateMeleeGoal;
import com.dravozo.mobs.pirate.goal.PirateRetreatGoal;

import net.minecraft.server.level.ServerLevel;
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

/**
 * The lowest-ranked pirate: a cutlass fighter with a cut that may chain into a finisher, a barge lunge,
 * a retreat goal, and a taunt after a kill.
 */
public class PirateDeckhand extends PirateFighter {

    public PirateDeckhand(EntityType<? extends PirateDeckhand> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D)
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.ARMOR, 2.0D);
    }

    @Override
    protected void applyStats() {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(PirateConfig.DECKHAND_HEALTH.get());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(PirateConfig.DECKHAND_DAMAGE.get());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(PirateConfig.DECKHAND_SPEED.get());
    }

    @Override
    public int rank() {
        return 0;
    }

    @Override
    protected int variantCount() {
        return 4;
    }

    @Override
    protected void addCombatGoals() {
        // The retreat goal has priority 1, ahead of melee at 2, so when both can run, retreating
        // wins.
        goalSelector.addGoal(1, new PirateRetreatGoal(this));
        goalSelector.addGoal(2, new PirateMeleeGoal(this, 1.2, true));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Pirates.CUTLASS.get()));
    }

    @Override
    protected void onActionTick(int id, int tick) {
        LivingEntity target = getTarget();
        // Each action does its work only on its exact hit tick from PirateClips.HIT.
        if (id == 1 && tick == PirateClips.HIT[id]) {
            swingFx(1.0F);
            meleeHit(target, 1.0F, 0.0, 0.3);
        } else if (id == 2 && tick == PirateClips.HIT[id]) {
            swingFx(1.15F);
            meleeHit(target, 1.15F, 0.2, 0.3);
        } else if (id == 3) {
            if (tick == PirateClips.MOVE[id] && target != null) {
                // Lunge along the to-target vector, not the look direction.
                Vec3 to = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                // When the target is at almost the same horizontal spot, the dash falls back to
                // the facing direction so a near-zero vector is never normalized.
                Vec3 dash = to.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot()) : to.normalize();
                // Unlike the captain's lunge, the speed here does not depend on distance: it is
                // always 0.85 sideways plus a 0.12 hop.
                setDeltaMovement(dash.scale(0.85).add(0, 0.12, 0));
                // Marks the velocity change so clients receive it right away.
                hasImpulse = true;
                playSound(Pirates.BARGE.get(), 1.0F, 1.0F);
            } else if (tick == PirateClips.HIT[id]) {
                meleeHit(target, 0.6F, 1.1, 0.6);
            }
        }
    }

    @Override
    protected void onActionEnd(int id) {
        if (id == 1) {
            LivingEntity target = getTarget();
            if (target != null && target.isAlive() && isWithinMeleeAttackRange(target)
                    && random.nextFloat() < PirateConfig.DECKHAND_COMBO_CHANCE.get()) {
                playAction(2, PirateClips.LENGTH[2]);
            }
        }
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        boolean result = super.killedEntity(level, victim);
        // The taunt is skipped while another action is playing, so a kill during a combo doesn't
        // interrupt it.
        if (!isActing()) {
            // Taunt over the kill, with its own jeer.
            playAction(4, PirateClips.LENGTH[4]);
            playSound(Pirates.TAUNT.get(), 1.0F, 1.0F);
        }
        return result;
    }

    @Override protected SoundEvent ambient() { return Pirates.DECKHAND_AMBIENT.get(); }
    @Override protected SoundEvent hurt() { return Pirates.DECKHAND_HURT.get(); }
    @Override protected SoundEvent death() { return Pirates.DECKHAND_DEATH.get(); }
}
