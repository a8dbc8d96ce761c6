// Stand-in for Minecraft's Entity: position, motion, bounding box and tick of a thing in a level.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * Tracks position, motion, box, rotation, fire and rider links of a thing in a level, with a
 * lighter tick, collision and save format than Minecraft's Entity. The invisible and glowing flags
 * have no setter and stay false.
 */
public abstract class Entity implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    public float fallDistance;
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private boolean onGround;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invisible;
    private boolean glowing;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    /**
     * Unlike NeoForge's Entity, this constructor posts no EntityConstructing event.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }


    public boolean is(Entity other) {
        return this == other;
    }

    // position and rotation

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double heightScale) {
        return position.y + getBbHeight() * heightScale;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public final float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + getEyeHeight();
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(dimensions.makeBoundingBox(x, y, z));
    }

    public void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /**
     * Returns yRot in this stub; Minecraft's base Entity returns 0, and only living entities keep
     * a separate head rotation.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    // motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public Vec3 getDeltaMovementLerped(float partialTick) {
        return getDeltaMovement();
    }


    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    /**
     * Minecraft skips the push when either entity has noPhysics or both ride the same vehicle, and
     * never pushes an entity that carries passengers; this stub makes none of these checks.
     */
    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
            dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
            if (isPushable()) push(-dx, 0, -dz);
            if (other.isPushable()) other.push(dx, 0, dz);
        }
    }

    /** Adds the input (sideways, up, forward), turned by the yaw and scaled to the speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 v = (length > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        setDeltaMovement(deltaMovement.add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) {
            setDeltaMovement(deltaMovement.add(0, -g, 0));
        }
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Moves by the given offset, stopping at the collision boxes of solid blocks axis by axis (Y, then X, then Z). */
    public void move(MoverType type, Vec3 motion) {
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            motion = motion.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        float step = maxUpStep();
        List<AABB> walls = blockBoxes(bb.expandTowards(motion).expandTowards(0, step, 0));
        Vec3 moved = collide(walls, bb, motion);
        if (step > 0 && (onGround || moved.y != motion.y && motion.y < 0) && (moved.x != motion.x || moved.z != motion.z)) {
            // A wall ahead of a body on the ground: try the move again from up to the step height higher, settling back down.
            Vec3 up = collide(walls, bb, new Vec3(motion.x, step, motion.z));
            Vec3 down = collide(walls, bb.move(up), new Vec3(0, -up.y + Math.min(0, motion.y), 0));
            if (up.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) moved = up.add(down);
        }
        double dx = moved.x, dy = moved.y, dz = moved.z;
        AABB box = bb.move(moved);
        horizontalCollision = dx != motion.x || dz != motion.z;
        verticalCollision = dy != motion.y;
        onGround = verticalCollision && motion.y < 0;
        setPos((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
        checkFallDamage(dy, onGround);
        if (dx != motion.x || dz != motion.z || dy != motion.y) {
            setDeltaMovement(dx != motion.x ? 0 : deltaMovement.x, dy != motion.y ? 0 : deltaMovement.y, dz != motion.z ? 0 : deltaMovement.z);
        }
        checkInsideBlocks();
    }

    /** Lets every block the box overlaps act on this entity (Block.entityInside). */
    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = bb.deflate(1.0E-7);
        BlockPos from = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos to = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (int x = from.getX(); x <= to.getX(); x++) {
            for (int y = from.getY(); y <= to.getY(); y++) {
                for (int z = from.getZ(); z <= to.getZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    level.getBlockState(p).entityInside(level, p, this);
                    if (isRemoved()) return;
                }
            }
        }
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        if (level == null) return out;
        net.minecraft.world.phys.shapes.CollisionContext context = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        int x0 = (int) Math.floor(area.minX) - 1, x1 = (int) Math.floor(area.maxX) + 1;
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY) + 1;
        int z0 = (int) Math.floor(area.minZ) - 1, z1 = (int) Math.floor(area.maxZ) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = level.getBlockState(p).getCollisionShape(level, p, context);
                    for (AABB b : s.toAabbs()) out.add(b.move(x, y, z));
                }
            }
        }
        for (var source : Level.COLLISION_SOURCES) out.addAll(source.apply(level, area));
        return out;
    }

    /** The move left of m when the box goes along Y, then X, then Z, each axis stopped at the walls. */
    private static Vec3 collide(List<AABB> walls, AABB box, Vec3 m) {
        double dy = m.y;
        for (AABB w : walls) dy = clip(Direction.Axis.Y, w, box, dy);
        box = box.move(0, dy, 0);
        double dx = m.x;
        for (AABB w : walls) dx = clip(Direction.Axis.X, w, box, dx);
        box = box.move(dx, 0, 0);
        double dz = m.z;
        for (AABB w : walls) dz = clip(Direction.Axis.Z, w, box, dz);
        return new Vec3(dx, dy, dz);
    }

    /** How high a block this entity walks up without jumping. */
    public float maxUpStep() {
        return 0.0F;
    }

    /** Shortens the move d along the axis so that box b stops at wall w, where the two overlap across the other axes. */
    private static double clip(Direction.Axis axis, AABB w, AABB b, double d) {
        for (Direction.Axis o : Direction.Axis.values()) {
            if (o != axis && (w.max(o) <= b.min(o) || w.min(o) >= b.max(o))) return d;
        }
        if (d > 0 && w.min(axis) >= b.max(axis) - 1.0E-7) return Math.min(d, w.min(axis) - b.max(axis));
        if (d < 0 && w.max(axis) <= b.min(axis) + 1.0E-7) return Math.max(d, w.max(axis) - b.min(axis));
        return d;
    }

    /** Adds a fall to the fall distance; landing deals the fall damage (on the server) and resets it. */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0 && level != null && !level.isClientSide) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
    }

    /** Whether this side moves the entity itself: the server its entities, a client only its own player; other client copies follow the server. */
    public boolean isControlledByLocalInstance() {
        return level != null && !level.isClientSide;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Slows the next move by the given factors, as cobwebs and sinking sand do. */
    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        resetFallDistance();
        stuckSpeedMultiplier = multiplier;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /**
     * Minecraft's base Entity also skips types tagged immune to fall damage and passes the fall on
     * to its passengers; this stub only returns false.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    // size

    public AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB box) {
        bb = box;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(getX(), getY(), getZ());
    }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        Pose pose = getPose();
        net.neoforged.neoforge.event.entity.EntityEvent.Size size = new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, pose, getDimensions(pose));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(size);
        dimensions = size.getNewSize();
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    // tick and removal

    public void tick() {
        baseTick();
    }

    /**
     * Only the fire and invulnerability timers count down here. Minecraft's base tick also deals
     * fire damage and handles lava, water state, portals and falling out of the world.
     */
    public void baseTick() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        ejectPassengers();
        stopRiding();
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.removeEntity(this);
        }
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }


    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean shouldBeSaved() {
        return !isRemoved() && !isPassenger();
    }

    // state flags

    public boolean isInWater() {
        return level != null && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isUnderWater() {
        return level != null && level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLava() {
        return level != null && level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.LAVA);
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20)));
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /**
     * Minecraft reports crouching from the CROUCHING pose; this stub uses the shift key instead.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }


    /**
     * Does nothing in this stub; Minecraft sets the swimming shared flag.
     */
    public void setSwimming(boolean swimming) {
    }

    public boolean isVisuallySwimming() {
        return hasPose(Pose.SWIMMING);
    }

    /**
     * Always false here, because nothing sets the field; Minecraft reads the glowing flag or the
     * glowing tag.
     */
    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        return isInvisible() && !isSpectatorOrSame(player);
    }

    private boolean isSpectatorOrSame(net.minecraft.world.entity.player.Player player) {
        return player == this || player.isSpectator();
    }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) {
        return false;
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    /** The block (or miss) the view ray meets within the distance. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /**
     * Always false here, because nothing sets the field; Minecraft reads the invisibility shared
     * flag.
     */
    public boolean isInvisible() {
        return invisible;
    }



    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Minecraft also shields fire-immune entities from fire and immune types from falls, and lets
     * creative players hit through invulnerability; this stub checks only removal and the
     * invulnerable flag.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isSpectator() {
        return false;
    }

    /** A player's use on this entity; PASS lets the held item be used instead. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && getRootVehicle() == other.getRootVehicle();
    }

    public boolean isAttackable() {
        return true;
    }

    public void playerTouch(net.minecraft.world.entity.player.Player player) {
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    public net.minecraft.world.item.ItemStack getPickResult() {
        return null;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    /**
     * When damage is not blocked, Minecraft's base Entity marks itself hurt and returns false;
     * this stub returns true.
     */
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source);
    }

    // distance and sight

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 v) {
        return position.distanceToSqr(v);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    // names, tags and data

    private Component customName;

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }


    public void sendSystemMessage(Component message) {
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * This stub sets no limit on the count; Minecraft refuses new tags once an entity has 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }


    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /**
     * Minecraft skips silent entities and uses getSoundSource; this stub always plays under
     * NEUTRAL.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            level.playSound(null, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
        }
    }

    /**
     * Position and rotation are written as X, Y, Z, YRot and XRot. Minecraft writes Pos and
     * Rotation lists, plus Motion, fire, air, on-ground and other state.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        tag.put("neoforge:attachments", net.neoforged.neoforge.attachment.AttachmentStore.save(this));
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        net.minecraft.nbt.ListTag motion = tag.getList("Motion", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        if (tag.contains("neoforge:attachments")) {
            net.neoforged.neoforge.attachment.AttachmentStore.load(this, tag.getCompound("neoforge:attachments"));
        }
        readAdditionalSaveData(tag);
    }

    // passengers

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }


    /**
     * Mounts the vehicle, leaving the one ridden before; refused for itself or one of its own passengers, and when
     * EntityMountEvent is cancelled. Its callers all force it, so a vehicle already carrying someone takes one more.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        if (isPassenger()) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    /** Leaves the vehicle, unless EntityMountEvent is cancelled, and stands on top of it. */
    public void stopRiding() {
        if (vehicle == null) return;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        Entity old = vehicle;
        vehicle = null;
        old.passengers.remove(this);
        if (!isRemoved()) moveTo(old.getX(), old.getBoundingBox().maxY, old.getZ());
    }

    /** A passenger's tick: it moves with its vehicle, not by itself. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) vehicle.positionRider(this);
    }

    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
        passenger.resetFallDistance();
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    public void handleEntityEvent(byte event) {
    }

    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }
}
