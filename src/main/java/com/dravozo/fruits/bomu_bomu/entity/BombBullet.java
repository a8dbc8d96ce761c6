/*
 * Projectile with two modes. A bomb bullet carries an ExplosionSpec and detonates through
 * BombExplosionService. A gust bullet, marked by a synced flag, only knocks entities back. On each
 * server tick it shoves entities near the path it just moved along and counts its life. When life
 * exceeds maxLife, it lands where it is. A block or entity hit also lands it, at an offset point
 * with a surface normal. Landing discards the bullet first, then runs the gust burst or the
 * explosion. Spec, mode, maxLife and life are kept in save data.
 */
package com.dravozo.fruits.bomu_bomu.entity;

import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.core.world.DebrisEntity;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuEntities;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bomb projectile: explodes on impact or when its life runs out. Gust bullets
 * knock back nearby entities instead of exploding.
 */
public class BombBullet extends ThrowableProjectile implements AbilityEntity {

    /**
     * Per-tick downward pull returned to the projectile physics; small enough that the path stays
     * nearly straight.
     */
    public static final double GRAVITY = 0.004;

    /**
     * Synced so isGust gives the same answer on client and server.
     */
    private static final EntityDataAccessor<Boolean> GUST =
            SynchedEntityData.defineId(BombBullet.class, EntityDataSerializers.BOOLEAN);

    /**
     * Null for gust bullets and for bullets loaded without a Spec tag; land then falls back to a
     * default spec.
     */
    @Nullable
    private ExplosionSpec spec;
    /**
     * Default only for entities built directly; create and loading replace it with a value of at
     * least 2.
     */
    private int maxLife = 40;
    private int life;
    /** Entities already shoved this flight. */
    private final Set<UUID> shoved = new HashSet<>();

    public BombBullet(EntityType<? extends BombBullet> type, Level level) {
        super(type, level);
    }

    public static BombBullet shoot(ServerPlayer owner, Vec3 from, Vec3 velocity,
                                   ExplosionSpec spec, int maxLife) {
        BombBullet b = create(owner, from, velocity, maxLife);
        // The spec is set before addFreshEntity, so the bullet never ticks without it.
        b.spec = spec;
        owner.level().addFreshEntity(b);
        return b;
    }

    public static BombBullet gust(ServerPlayer owner, Vec3 from, Vec3 velocity, int maxLife) {
        BombBullet b = create(owner, from, velocity, maxLife);
        // The gust flag is set before spawning, so the first sync already carries it.
        b.entityData.set(GUST, true);
        owner.level().addFreshEntity(b);
        return b;
    }

    private static BombBullet create(ServerPlayer owner, Vec3 from, Vec3 velocity, int maxLife) {
        BombBullet b = new BombBullet(BomuEntities.BULLET.get(), owner.level());
        b.setOwner(owner);
        b.setPos(from);
        b.setDeltaMovement(velocity);
        b.maxLife = Math.max(2, maxLife);
        return b;
    }

    public boolean isGust() {
        return entityData.get(GUST);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(GUST, false);
    }

    @Override
    protected double getDefaultGravity() {
        return GRAVITY;
    }

    @Override
    public void tick() {
        // Captured before super.tick moves the bullet, so draught gets this tick's whole step.
        Vec3 from = position();
        super.tick();
        // Removal covers a bullet that landed from onHit during super.tick this same tick.
        if (level().isClientSide() || isRemoved()) return;

        // Shove whatever sits in the path travelled this tick.
        draught(from, position());

        // Out of life: detonate where it is.
        if (++life > maxLife) {
            // With maxLife 40, this fires on the 41st server tick. The explosion normal points
            // back along the travel direction, or straight up when the bullet is almost still.
            Vec3 v = getDeltaMovement();
            land(position(), v.lengthSqr() > 1.0e-8 ? v.normalize().scale(-1) : new Vec3(0, 1, 0));
        }
    }

    /**
     * Pushes entities close to the segment from a to b, each at most once per flight.
     */
    private void draught(Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Steps shorter than 1e-4 are skipped, which also keeps the division below finite.
        if (len < 1.0e-4) return;
        Vec3 dir = d.scale(1.0 / len);

        ServerPlayer owner = getOwner() instanceof ServerPlayer p ? p : null;
        // The box only preselects candidates; the real cutoff is the 1.4 distance from the segment
        // below.
        AABB box = new AABB(a, b).inflate(1.2);

        for (Entity e : level().getEntities(this, box,
                x -> x != owner && !(x instanceof AbilityEntity) && !(x instanceof DebrisEntity)
                        && x.isAlive())) {
            // The UUID is recorded only once a push is applied, so an entity skipped once, being
            // out of range or not pushable, is reconsidered on later ticks this flight.
            if (shoved.contains(e.getUUID())) continue;
            if (owner != null && !Targeting.canPush(owner, e)) continue;

            Vec3 c = e.getBoundingBox().getCenter();
            // t is the centre's projection onto the segment, clamped to [0, len]. off is then the
            // centre's offset from the nearest point on the path.
            double t = Math.max(0, Math.min(len, c.subtract(a).dot(dir)));
            Vec3 off = c.subtract(a.add(dir.scale(t)));
            double dist = off.length();
            if (dist > 1.4) continue;
            shoved.add(e.getUUID());

            // For a gust bullet with dist 0.7, k = (1 - 0.5) * 0.35 = 0.175. The push is then
            // 0.175 along the path, 0.12 sideways and 0.05 up.
            double k = (1.0 - dist / 1.4) * (isGust() ? 0.35 : 0.25);
            // Along the step, plus sideways away from the line, plus a small lift.
            Vec3 push = dir.scale(k).add(dist > 1e-3 ? off.scale(0.12 / dist) : Vec3.ZERO).add(0, 0.05, 0);
            Targeting.push(e, push);
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Ability entities are never hit.
        return !(target instanceof AbilityEntity) && super.canHitEntity(target);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level().isClientSide() || isRemoved()) return;

        // When there is no usable velocity, the direction defaults to straight down.
        Vec3 dir = getDeltaMovement().lengthSqr() > 1.0e-8 ? getDeltaMovement().normalize()
                : new Vec3(0, -1, 0);
        if (hit instanceof BlockHitResult b) {
            Vec3 n = PhysicsWorld.worldNormal(level(), b);
            // The landing point sits 0.2 off the block surface along its world normal.
            land(PhysicsWorld.worldLocation(level(), b).add(n.scale(0.2)), n);
        } else if (hit instanceof EntityHitResult e) {
            // For an entity hit, it lands 0.2 back along the travel direction, with the normal
            // facing back the way it came.
            land(e.getLocation().subtract(dir.scale(0.2)), dir.scale(-1));
        }
    }

    private void land(Vec3 at, Vec3 normal) {
        if (!(level() instanceof ServerLevel server)) return;
        // Discarding first marks the bullet removed, so tick and onHit return early from then on.
        discard();
        ServerPlayer owner = getOwner() instanceof ServerPlayer p ? p : null;
        if (isGust()) {
            burst(server, owner, at, normal);
            return;
        }
        // Fallback spec for a bomb bullet with no spec, tagged with the shot ability's id.
        ExplosionSpec s = spec != null ? spec
                : new ExplosionSpec(4f, 4f, 1f, 14f, 1.2f, 0, ExplosionProfile.MEDIUM, BomuAbilities.SHOT.id());
        BombExplosionService.detonate(server, at, normal, s, owner);
    }

    /** Gust carries no payload — just knockback. */
    private void burst(ServerLevel level, @Nullable ServerPlayer owner, Vec3 at, Vec3 normal) {
        // Entities within reach 2.2 of the landing point are pushed outward with force falling
        // linearly to 0 at the edge, plus 0.12 up. At d = 1.1 the outward force is half the
        // gustKnockback setting. An entity exactly at the centre is pushed along the normal
        // instead. Unlike draught, this filter does not exclude debris entities.
        double reach = 2.2;
        double strength = BomuBomu.setting("gustKnockback");
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(reach),
                x -> x != owner && !(x instanceof AbilityEntity) && x.isAlive())) {
            if (owner != null && !Targeting.canPush(owner, e)) continue;
            Vec3 off = e.getBoundingBox().getCenter().subtract(at);
            double d = off.length();
            if (d > reach) continue;
            Vec3 dir = d > 0.001 ? off.scale(1.0 / d) : normal;
            Targeting.push(e, dir.scale(strength * (1.0 - d / reach)).add(0, 0.12, 0));
        }
        // Sends the gust effect to clients within 48 blocks, with the bullet's last velocity and a
        // fresh random seed.
        ServerFx.sendNear(level, BomuFx.GUST,
                -1, at, getDeltaMovement(), 1f, random.nextLong(), 0, 48.0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Spec is written only when present, so a bullet without one reads back with a null spec.
        if (spec != null) tag.put("Spec", spec.save());
        tag.putBoolean("Gust", isGust());
        tag.putInt("MaxLife", maxLife);
        tag.putInt("Life", life);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        spec = tag.contains("Spec") ? ExplosionSpec.load(tag.getCompound("Spec")) : null;
        entityData.set(GUST, tag.getBoolean("Gust"));
        // A missing MaxLife tag reads as 0 and is clamped to 2, the same floor create applies.
        maxLife = Math.max(2, tag.getInt("MaxLife"));
        life = tag.getInt("Life");
    }
}
