/*
 * A projectile that a server player fires through shoot(); it flies on low gravity and is
 * discarded on its first hit or after MAX_LIFE server ticks. An entity hit deals damage, applies
 * upward-biased knockback, adds one wax coating layer and plays sound and effects. A block hit
 * pours a peg of expiring wax at the impact point, then plays its own sound and effects. Damage,
 * knockback and peg lifetime are server-only fields saved to NBT, while colour is synced entity
 * data, so clients can tint the lance. Both hit handlers discard the lance with no effect when the
 * level is not a ServerLevel or the owner does not resolve to a ServerPlayer.
 */
package com.dravozo.fruits.doru_doru.entity;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruEntities;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.atelier.TechniqueGen;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * A thrown wax lance. It hurts, knocks back and coats the entity it hits, and where it
 * strikes a block it leaves a peg of temporary wax.
 */
public class WaxLanceEntity extends ThrowableProjectile implements AbilityEntity {

	/**
	 * 100 ticks, five seconds at 20 ticks per second.
	 */
	private static final int MAX_LIFE = 100;
	/** Synced, so the client renders the lance in the shot's colour. */
	private static final EntityDataAccessor<Integer> COLOR =
			SynchedEntityData.defineId(WaxLanceEntity.class, EntityDataSerializers.INT);

	/**
	 * Defaults for lances not created through shoot(), which overwrites all three.
	 */
	private float damage = 8.0F;
	private float knockback = 1.2F;
	/**
	 * 20 * 60 = 1200 ticks, one minute.
	 */
	private int pegLifetime = 20 * 60;
	/**
	 * Not saved, so a reloaded lance starts its 100-tick count again.
	 */
	private int life;

	public WaxLanceEntity(EntityType<? extends WaxLanceEntity> type, Level level) {
		super(type, level);
	}

	public static WaxLanceEntity shoot(ServerPlayer owner, Vec3 from, Vec3 velocity, float damage,
			float knockback, int pegLifetime, int color) {
		var e = new WaxLanceEntity(DoruEntities.LANCE.get(), owner.level());
		e.setOwner(owner);
		e.setPos(from);
		e.setDeltaMovement(velocity);
		e.damage = damage;
		e.knockback = knockback;
		e.pegLifetime = pegLifetime;
		// Set before addFreshEntity, so the colour is already in place when the entity is first
		// sent to clients.
		e.entityData.set(COLOR, color);
		owner.level().addFreshEntity(e);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(COLOR, 0);
	}

	// Low gravity: the lance flies in a shallow arc.
	@Override
	protected double getDefaultGravity() {
		return 0.015D;
	}

	@Override
	public void tick() {
		super.tick();
		// The pre-increment discards the lance on the tick when life reaches 101. Only the server
		// counts, and the client learns of the removal from it.
		if (!level().isClientSide() && ++life > MAX_LIFE) discard();
	}

	@Override
	protected boolean canHitEntity(Entity target) {
		// Other ability entities are never hit. When the owner is a server player, any other
		// target must also pass Targeting.canHurt; the owner itself passes this filter, and
		// onHitEntity then ignores it.
		return !(target instanceof AbilityEntity) && super.canHitEntity(target)
				&& (!(getOwner() instanceof ServerPlayer owner)
						|| target == owner || Targeting.canHurt(owner, target));
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		super.onHitEntity(hit);
		if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof ServerPlayer owner)) {
			discard();
			return;
		}
		// Effects go to whatever Targeting.resolve returns, and that result is also what is
		// compared with the owner.
		var target = Targeting.resolve(hit.getEntity());
		// Returns before any effect and without discarding.
		if (target == owner) return;
		var dir = getDeltaMovement().normalize();
		Targeting.hurt(owner, target, damage, DoruDoru.WAX_DAMAGE);
		// For a flat flight along +X with knockback 1.2, the push is (1.2, 0.25, 0).
		Targeting.launch(target, dir.scale(knockback).add(0, 0.25, 0));
		// Coat the struck entity with one layer of wax.
		WaxCoating.add(target, 1, owner);
		// Pitch varies randomly between 0.9 and 1.1.
		level.playSound(null, target.getX(), target.getY(), target.getZ(), DoruSounds.LANCE_HIT.get(),
				SoundSource.PLAYERS, 1.0F, 0.9F + random.nextFloat() * 0.2F);
		ServerFx.sendNear(level, DoruFx.LANCE_HIT, target.getId(), hit.getLocation(), dir, 1.0F,
				random.nextLong(), color(), 64);
		discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		super.onHitBlock(hit);
		if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof ServerPlayer owner)) {
			discard();
			return;
		}
		// The threshold avoids normalizing a near-zero vector. The fallback points into the struck
		// face, e.g. a hit on the top face (UP) gives (0, -1, 0).
		var dir = getDeltaMovement().lengthSqr() > 1.0E-6
				? getDeltaMovement().normalize()
				: Vec3.atLowerCornerOf(hit.getDirection().getOpposite().getNormal());
		var at = hit.getLocation();
		// The peg: temporary wax that expires after pegLifetime ticks.
		if (DoruDoru.canWax(owner)) {
			var peg = TechniqueGen.peg(at, dir, 1.75, 0.32);
			// The owner's UUID becomes the int index stored in wax block entities and compared
			// below.
			int ownerIndex = WaxOwners.get(level.getServer()).index(owner.getUUID());
			// An absolute game time, e.g. time 5000 plus 1200 gives 6200.
			long expires = level.getGameTime() + pegLifetime;
			// Each entry's key is a packed BlockPos, and its value is passed through unchanged to
			// WaxWorld.pour.
			for (var e : peg.blocks().long2LongEntrySet()) {
				var pos = BlockPos.of(e.getLongKey());
				// Unloaded positions, and those the owner may not interact with, are skipped.
				if (!level.isLoaded(pos) || !level.mayInteract(owner, pos)) continue;
				// Fresh means no wax block entity at this position yet. Fresh positions must hold
				// a replaceable state and survive an EntityPlaceEvent that other handlers can
				// cancel. Existing wax is only poured over when it belongs to this owner.
				boolean fresh = !(level.getBlockEntity(pos) instanceof WaxBlockEntity);
				if (fresh) {
					if (!WaxWorld.replaceable(level.getBlockState(pos))) continue;
					if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
							BlockSnapshot.create(level.dimension(), level, pos),
							level.getBlockState(pos.below()), owner)).isCanceled()) continue;
				} else if (((WaxBlockEntity) level.getBlockEntity(pos)).owner() != ownerIndex) {
					continue;
				}
				WaxWorld.pour(level, pos, e.getLongValue(), color(), ownerIndex, 2, expires);
			}
		}
		// Sound and effects run even when canWax fails, so the lance visibly embeds either way.
		level.playSound(null, at.x, at.y, at.z, DoruSounds.LANCE_EMBED.get(), SoundSource.PLAYERS,
				1.0F, 0.9F + random.nextFloat() * 0.2F);
		ServerFx.sendNear(level, DoruFx.LANCE_EMBED, getId(), at, dir, 1.0F, random.nextLong(),
				color(), 64);
		discard();
	}

	/**
	 * Reads the synced value, so it works on both client and server.
	 */
	public int color() {
		return entityData.get(COLOR);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putFloat("damage", damage);
		tag.putFloat("knockback", knockback);
		tag.putInt("peg", pegLifetime);
		tag.putInt("color", color());
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Absent keys read as 0, so a tag without these entries loads a lance with zero damage,
		// knockback, peg lifetime and colour.
		damage = tag.getFloat("damage");
		knockback = tag.getFloat("knockback");
		pegLifetime = tag.getInt("peg");
		entityData.set(COLOR, tag.getInt("color"));
	}
}
