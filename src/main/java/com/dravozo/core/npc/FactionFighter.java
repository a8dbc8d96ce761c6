package com.dravozo.core.npc;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shared parent of the faction NPCs: hostility follows its {@link Faction}, and it carries
 * synced state for the renderer:
 *
 *  - discrete actions (id plus a sequence counter for re-trigger detection), run server-side;
 *  - the armed stance, kept open for 60 ticks after each qualifying event (target, action, aiming).
 */
public abstract class FactionFighter extends Monster {
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(FactionFighter.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(FactionFighter.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_SEQ =
            SynchedEntityData.defineId(FactionFighter.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(FactionFighter.class, EntityDataSerializers.BYTE);

    /** Synced flag bits. */
    public static final int FLAG_ARMED = 1;
    public static final int FLAG_AIMING = 2;
    public static final int FLAG_ENRAGED = 4;
    public static final int FLAG_LOADED = 8;

    /** Ticks the corpse lingers before being removed. */
    public static final int DEATH_TICKS = 30;

    /** The client-side animation state, ticked on the client only. */
    public final AnimData anim = new AnimData();

    // Server-side authority.
    private int action = -1;
    private int actionTick;
    private int actionLength;
    private int armedTimer;
    /** Consecutive ticks the armed stance has been held. */
    private int armedTicks;

    @Nullable private UUID leaderId;
    @Nullable private FactionFighter leader;
    /** Stashed by a deferred death so the drops keep the real damage source. */
    @Nullable private DamageSource pendingLoot;

    protected FactionFighter(EntityType<? extends FactionFighter> type, Level level) {
        super(type, level);
    }

    public abstract Faction faction();

    /** Rank within the faction; rank 0 takes the front of the formation. */
    public abstract int rank();

    protected abstract int variantCount();

    /** Per-species reference speeds at which the gait cycles play at 1.0×. */
    public abstract Locomotion.Speeds locomotionSpeeds();

    /** Bounty reported on death (0 = no bounty). */
    public int bounty() {
        return 0;
    }

    public int getHakiLevel() {
        return 0;
    }

    /** Horizontal movement since the last tick, in blocks per second. */
    public Vec3 getGroundSpeedRelativeToSupport() {
        // xo/zo hold the previous tick's position, and 20 ticks make a second. Y is dropped.
        return new Vec3(getX() - xo, 0.0, getZ() - zo).scale(20.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, 0);
        builder.define(DATA_ACTION, -1);
        builder.define(DATA_ACTION_SEQ, 0);
        builder.define(DATA_FLAGS, (byte) 0);
    }

    public int variant() {
        return entityData.get(DATA_VARIANT);
    }

    public void setVariant(int variant) {
        // floorMod wraps any value into range, negatives included: -1 with 3 variants gives 2.
        // max(1, …) avoids a modulo by zero.
        entityData.set(DATA_VARIANT, Math.floorMod(variant, Math.max(1, variantCount())));
    }

    public boolean hasFlag(int flag) {
        return (entityData.get(DATA_FLAGS) & flag) != 0;
    }

    public void setFlag(int flag, boolean on) {
        byte current = entityData.get(DATA_FLAGS);
        byte updated = (byte) (on ? (current | flag) : (current & ~flag));
        // The synced byte is written only on a real change.
        if (updated != current) {
            entityData.set(DATA_FLAGS, updated);
        }
    }

    /** Ticks the current armed window has lasted; 0 when not armed. */
    public int armedTicks() {
        return hasFlag(FLAG_ARMED) ? armedTicks : 0;
    }

    // ───────────────────────── attacks & hostility ─────────────────────────

    /** Keep the stance open for at least {@code ticks} more. */
    public void stayArmed(int ticks) {
        armedTimer = Math.max(armedTimer, ticks);
    }

    /** Start a discrete action, sync it to clients and rearm the stance. */
    public void playAction(int id, int length) {
        this.action = id;
        this.actionTick = 0;
        // Clamped so that even a zero or negative length runs the action for one tick.
        this.actionLength = Math.max(1, length);
        stayArmed(60);
        entityData.set(DATA_ACTION, id);
        // The counter rises even when the same id is played again, so clients see a re-trigger
        // that the id alone would hide.
        entityData.set(DATA_ACTION_SEQ, entityData.get(DATA_ACTION_SEQ) + 1);
    }

    public boolean isActing() {
        return action >= 0;
    }

    /** The active server-side action's id, -1 when none. */
    public int currentAction() {
        return action;
    }

    /** Ticks into the server-side action. */
    public int actionTick() {
        return actionTick;
    }

    /** Client side: the action playing and the broadcast counter (re-trigger detection). */
    public int syncedAction() {
        return entityData.get(DATA_ACTION);
    }

    public int actionSeq() {
        return entityData.get(DATA_ACTION_SEQ);
    }

    /** Per-tick hook for the running action. */
    protected void onActionTick(int action, int tick) {
    }

    protected void onActionEnd(int action) {
    }

    // ───────────────────────── crews & followers ─────────────────────────

    /** The leader looked up by its saved UUID, cached. Null when there is none or it is dead. */
    @Nullable
    public FactionFighter leader() {
        if (leaderId == null) {
            return null;
        }
        // Re-resolves on the server when the cache is empty or dead, and every 40 ticks
        // regardless. On the client the cache only ever holds what setLeader gave.
        if ((leader == null || !leader.isAlive() || tickCount % 40 == 0)
                && level() instanceof ServerLevel server) {
            leader = server.getEntity(leaderId) instanceof FactionFighter f && f.isAlive() ? f : null;
        }
        return leader == null || !leader.isAlive() ? null : leader;
    }

    public void setLeader(@Nullable FactionFighter leader) {
        this.leader = leader;
        this.leaderId = leader == null ? null : leader.getUUID();
    }

    // ───────────────────────── tick ─────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // The client only animates. Actions, the armed timer and flags are all server-side.
            anim.update(this, locomotionSpeeds());
            return;
        }
        if (action >= 0) {
            int current = action;
            onActionTick(current, actionTick);
            // The hook may have replaced the action; only advance and end the one that was running.
            if (action == current && ++actionTick >= actionLength) {
                action = -1;
                onActionEnd(current);
            }
        }
        // Each of these refreshes the window every tick, so the flag stays on for about 60 ticks
        // after the last one clears.
        if (getTarget() != null || action >= 0 || hasFlag(FLAG_AIMING)) {
            stayArmed(60);
        }
        if (armedTimer > 0) {
            armedTimer--;
        }
        // A dead body never reports armed, and armedTicks restarts from 0 on the next window.
        boolean armed = armedTimer > 0 && isAlive();
        armedTicks = armed ? armedTicks + 1 : 0;
        setFlag(FLAG_ARMED, armed);
    }

    // ───────────────────────── hostility ─────────────────────────

    @Override
    public boolean isAlliedTo(Entity other) {
        if (other instanceof FactionFighter f && f.faction() == faction()) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    /** True when this body may strike {@code e}: not itself, alive, and not kinsman/ally. */
    public boolean canHarm(LivingEntity e) {
        // Besides allies, another faction's fighter may be struck only if this faction is hostile
        // to it.
        return e != this && e.isAlive() && !isAlliedTo(e)
                && (!(e instanceof FactionFighter f) || faction().hostileTo(f.faction()));
    }

    // ───────────────────────── death ─────────────────────────

    @Override
    public void die(DamageSource source) {
        // Read before super.die sets dead, so a repeated die() call fires no second event.
        boolean first = !dead && !isRemoved();
        super.die(source);
        if (!dead) {
            return; // the death was cancelled, so the fighter lives on
        }
        if (first && !level().isClientSide()) {
            // Notify listeners once per death.
            NeoForge.EVENT_BUS.post(new FactionMemberKilledEvent(this, source.getEntity(), source));
        }
        action = -1; // a dead body runs no action
    }

    /**
     * Death loot is deferred until the corpse is removed; the pending source keeps the real
     * cause of death for the drops.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // A call this close to removal drops right away. Earlier calls, including the one made at
        // the moment of death, only stash the source.
        if (deathTime >= DEATH_TICKS - 1) {
            super.dropAllDeathLoot(level, source);
        } else {
            pendingLoot = source;
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // deathTime also advances on the client, but only the server drops the loot and removes
        // the body.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            if (pendingLoot != null && level() instanceof ServerLevel server) {
                DamageSource source = pendingLoot;
                pendingLoot = null;
                super.dropAllDeathLoot(server, source);
            }
            // Triggers the death particles on the client side.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ───────────────────────── persistence ─────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", variant());
        // Only LOADED and ENRAGED persist. ARMED and AIMING are rebuilt from live state each tick.
        tag.putByte("FighterFlags", (byte) (entityData.get(DATA_FLAGS) & (FLAG_LOADED | FLAG_ENRAGED)));
        if (leaderId != null) {
            tag.putUUID("Leader", leaderId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setVariant(tag.getInt("Variant"));
        // The stored byte is written as is. ARMED is recomputed on the next server tick.
        entityData.set(DATA_FLAGS, tag.getByte("FighterFlags"));
        // Only the UUID is stored; leader() resolves the entity later.
        leaderId = tag.hasUUID("Leader") ? tag.getUUID("Leader") : null;
    }
}
