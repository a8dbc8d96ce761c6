package com.dravozo.fruits.uo_uo_seiryu.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One hitbox segment of the Seiryu dragon's body.
 *
 * <p>The parent places and sizes each segment every tick. Damage a segment takes is routed to
 * the dragon's owner. Inactive segments collapse to a tiny, unpickable box.
 */
public class SeiryuBodyPart extends PartEntity<SeiryuDragonEntity> {

    /** This segment's index along the body. */
    public final int index;

    /** Live dimensions, re-set whenever the segment is activated or its size changes noticeably. */
    private EntityDimensions size = EntityDimensions.scalable(0.1f, 0.1f);
    /** Whether this segment is currently part of the body. */
    private boolean active;

    /**
     * The box is refreshed at once so the 0.1 collapsed size holds from the start.
     */
    SeiryuBodyPart(SeiryuDragonEntity parent, int index) {
        super(parent);
        this.index = index;
        this.noPhysics = true;
        refreshDimensions();
    }

    /**
     * Moves and resizes this segment. Dimensions are refreshed only on activation or when the
     * size changed by more than 0.05; the previous position is kept for interpolation.
     */
    void place(double x, double y, double z, float diameter) {
        // The 0.05 margin keeps small radius changes from rebuilding the box every tick. An
        // inactive part always rebuilds, because its box is the collapsed one.
        if (!active || Math.abs(size.width() - diameter) > 0.05f) {
            size = EntityDimensions.scalable(diameter, diameter);
            refreshDimensions();
        }
        active = true;
        // The old position is copied before setPos, so interpolation runs from last tick's spot.
        // Swapping the order would make the segment snap.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        // The entity position is the box's bottom; offset so the box is centred on the sampled point.
        setPos(x, y - diameter * 0.5, z);
    }

    /** Takes this segment offline, collapsed to a tiny box parked at the given position. */
    void deactivate(double x, double y, double z) {
        // The box is only rebuilt on the active-to-inactive change. Parked parts just follow the
        // shell.
        if (active) {
            active = false;
            size = EntityDimensions.scalable(0.1f, 0.1f);
            refreshDimensions();
        }
        setPos(x, y, z);
    }

    public boolean active() {
        return active;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean isPickable() {
        if (!active) {
            return false;
        }
        // On the client, the owner's own body is not pickable, so their attacks and raytraces
        // pass through it.
        return !level().isClientSide || !getParent().ownedByLocalPlayer();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Inactive or invulnerable parts absorb nothing, and the result is whatever the parent
        // reports for the owner.
        return active && !isInvulnerableTo(source) && getParent().hurtFromPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // A part counts as its parent, and through the parent as the owning player.
        return entity == this || getParent().is(entity);
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        // No item for pick-block on a segment.
        return null;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved; the parent rebuilds its parts.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
