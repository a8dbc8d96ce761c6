package com.dravozo.fruits.uo_uo_seiryu.entity;

import com.dravozo.core.body.BodyShell;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuEntities;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The Seiryu dragon's body: a serpent-shaped shell that follows its owner while they are in
 * dragon form.
 *
 * <p>Each shell has one owner, tracked by UUID server-side and by synced id on the client. The
 * shell itself cannot be hit or picked; instead a set of {@link SeiryuBodyPart}s is spread along
 * the body, and damage they take is passed on to the owner.
 */
public class SeiryuDragonEntity extends Entity implements BodyShell {

    /** Number of hitbox part slots allocated per shell. */
    public static final int MAX_PARTS = 64;

    /** Thickness passed to the serpent body. */
    public static final float THICKNESS = 1.3f;

    /** The client's own player id, for the self-picking rule; defaults to an id no entity can carry. */
    public static IntSupplier localPlayerId = () -> Integer.MIN_VALUE;

    /**
     * Entity ids only hold for one session, so the server relies on the UUID and this id serves
     * the client. -1 means no owner.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(SeiryuDragonEntity.class, EntityDataSerializers.INT);
    /** Active hitbox parts, from the dragonHitboxParts config setting. */
    private static final EntityDataAccessor<Byte> PART_COUNT =
            SynchedEntityData.defineId(SeiryuDragonEntity.class, EntityDataSerializers.BYTE);
    /** The body's full length, from the dragonBodyLength config setting. */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(SeiryuDragonEntity.class, EntityDataSerializers.FLOAT);

    /** All part slots, allocated once; parts beyond PART_COUNT stay collapsed. */
    private final SeiryuBodyPart[] parts = new SeiryuBodyPart[MAX_PARTS];
    /** Scratch point for placing parts, so the tick allocates nothing. */
    private final double[] point = new double[3];

    /** Body state, created on the first tick that has an owner. */
    private @Nullable SerpentBody body;

    private @Nullable UUID ownerUuid;
    private WeakReference<Player> ownerRef = new WeakReference<>(null);

    public SeiryuDragonEntity(EntityType<? extends SeiryuDragonEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.noCulling = true;
        // The parts must exist before the setId call below, since setId writes to every slot.
        for (int i = 0; i < MAX_PARTS; i++) {
            parts[i] = new SeiryuBodyPart(this, i);
        }
        // Reserve one contiguous block of ids: this entity followed by one per part.
        setId(ENTITY_COUNTER.getAndAdd(MAX_PARTS + 1) + 1);
    }

    /** A shell for {@code owner}, with part count and length taken from the fruit's config. */
    public static SeiryuDragonEntity create(ServerPlayer owner) {
        SeiryuDragonEntity shell = new SeiryuDragonEntity(SeiryuEntities.DRAGON_BODY.get(), owner.level());
        shell.ownerUuid = owner.getUUID();
        shell.ownerRef = new WeakReference<>(owner);
        shell.entityData.set(OWNER_ID, owner.getId());
        // Clamped to 1..64, which always fits a byte.
        shell.entityData.set(PART_COUNT,
                (byte) Mth.clamp((int) UoUoSeiryu.fruit().config().setting("dragonHitboxParts"), 1, MAX_PARTS));
        shell.entityData.set(LENGTH, (float) UoUoSeiryu.fruit().config().setting("dragonBodyLength"));
        shell.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0f);
        return shell;
    }

    /** Gives this entity {@code id} and its parts the ids directly after it. */
    @Override
    public void setId(int id) {
        super.setId(id);
        for (int i = 0; i < MAX_PARTS; i++) {
            // Part i gets id + i + 1. The client only learns the shell's id, so it derives the
            // same part ids as long as MAX_PARTS agrees on both sides.
            parts[i].setId(id + i + 1);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults until create() sets real values: no owner, 42 parts, length 140.
        builder.define(OWNER_ID, -1);
        builder.define(PART_COUNT, (byte) 42);
        builder.define(LENGTH, 140f);
    }

    @Override
    public @Nullable UUID bodyOwner() {
        Player owner = owner();
        // Falls back to the stored UUID when the player cannot be resolved.
        return owner != null ? owner.getUUID() : ownerUuid;
    }

    @Override
    public @Nullable Entity bodyOwnerEntity() {
        return owner();
    }

    /** The owning player: server-side by cached reference then UUID, client-side by synced id. */
    public @Nullable Player owner() {
        // The weak reference does not keep the player alive. A cleared or removed player is looked
        // up again by UUID.
        if (!level().isClientSide && ownerUuid != null) {
            Player p = ownerRef.get();
            return (p == null || p.isRemoved())
                    ? level().getPlayerByUUID(ownerUuid) : p;
        }
        // Reached client-side, and server-side when no UUID was set.
        Entity e = level().getEntity(entityData.get(OWNER_ID));
        return e instanceof Player p ? p : null;
    }

    /** The owner's id as synced. */
    public int ownerId() {
        return entityData.get(OWNER_ID);
    }

    /** Whether this shell belongs to the local player. */
    public boolean ownedByLocalPlayer() {
        return entityData.get(OWNER_ID) == localPlayerId.getAsInt();
    }

    public int partCount() {
        // Clamped again on read, so an out-of-range synced byte can never index past the slots.
        return Mth.clamp(entityData.get(PART_COUNT), 1, MAX_PARTS);
    }

    public @Nullable SerpentBody body() {
        return body;
    }

    @Override
    public void tick() {
        super.tick();
        Player owner = owner();

        if (!level().isClientSide) {
            // While the owner is dying the shell stays; otherwise it goes once the owner is gone,
            // in another level, or out of dragon form.
            boolean dying = owner != null && owner.isDeadOrDying();
            // A dying owner keeps the shell even if the dragon-form check fails, so the body stays
            // through the death.
            if (owner == null || owner.isRemoved() || owner.level() != level()
                    || (!dying && !UoUoSeiryu.isIn(owner, "dragon"))) {
                discard();
                return;
            }
        }
        // The client may not yet know the owner. Then nothing is moved or placed.
        if (owner == null) {
            return;
        }

        if (level().isClientSide) {
            // The owner is rendered without frustum culling while the dragon body is around.
            owner.noCulling = true;
        }

        setPos(owner.getX(), owner.getY(), owner.getZ());
        // Form flag 2: flying
        boolean flight = FormFlags.has(owner, 2);
        // Built lazily from the synced length, once an owner is known.
        if (body == null) {
            body = new SerpentBody(entityData.get(LENGTH), THICKNESS);
            body.reset(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), flight);
        }

        // While twisting, the body is given the terrain height under the owner.
        if (!owner.isDeadOrDying()) {
            // When not twisting, the height passed is 0.0.
            boolean twisting = FormFlags.has(owner, DragonShells.TWISTING);
            body.setTwisting(twisting,
                    twisting ? level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            owner.getBlockX(), owner.getBlockZ()) : 0.0);
            // While the owner is dying the body is not ticked, so it freezes but its parts are
            // still placed.
            body.tick(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), flight);
        }
        placeParts();
    }

    /** Restores the owner's culling flag, set in {@link #tick()}, when this shell is removed client-side. */
    public void onClientRemoval() {
        Player owner = owner();
        if (owner != null) {
            owner.noCulling = false;
        }
    }

    /** Spreads the active parts evenly along the body and parks the rest on this entity. */
    private void placeParts() {
        // Slots past n collapse onto the shell's position.
        int n = partCount();
        SerpentBody b = body;
        for (int i = 0; i < MAX_PARTS; i++) {
            SeiryuBodyPart part = parts[i];
            if (i >= n) {
                part.deactivate(getX(), getY(), getZ());
                continue;
            }
            // t is the centre of each slot. With n = 4: 0.125, 0.375, 0.625, 0.875, so no part
            // sits exactly at either end. Each part's diameter is 1.7 times the radius there.
            float t = (i + 0.5f) / n;
            b.point(b.neck + b.length * t, 1f, point);
            part.place(point[0], point[1], point[2], b.radiusAt(t) * 1.7f);
        }
    }

    /** A part was struck: pass the damage to the owner, unless the owner caused it. */
    boolean hurtFromPart(SeiryuBodyPart part, DamageSource source, float amount) {
        Player owner = owner();
        // Hits the owner deals to their own body are refused and return false.
        if (owner == null || source.getEntity() == owner || source.getDirectEntity() == owner) {
            return false;
        }
        return owner.hurt(source, amount);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false; // damage lands on the parts instead
    }

    @Override
    public boolean isPickable() {
        return false; // picking goes through the parts, never the parent box
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean is(Entity entity) {
        // The owner player counts as this entity, so code comparing entities treats the owner and
        // the shell as one.
        return entity == this || (entity instanceof Player p && p.getId() == ownerId());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
