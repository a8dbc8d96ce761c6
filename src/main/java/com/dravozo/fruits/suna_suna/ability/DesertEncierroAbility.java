package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.suna_suna.SunaEffects;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaSuna;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Desert Encierro</b> — sand seizes a victim and holds them in front of
 * the user while the channel lasts, hurting them once a second and adding
 * escalating Dehydrated.
 *
 * <p>Each tick the victim is pulled towards the point {@code hold} blocks in
 * front of the user, and their fall distance is reset. {@link #GRIPS}
 * remembers which entity the channel was opened on; it is resolved by id
 * every tick, and a victim that dies, leaves the level or gets further than
 * {@code range + 3} ends the channel.</p>
 *
 * <p>Config: {@code maxSeconds} (the channel cap), {@code drainPerSecond}
 * (energy drained while held), {@code dehydrateSeconds} (effect added per
 * second of the hold), {@code hold} (distance in front of the user).</p>
 */
public class DesertEncierroAbility extends SandTechnique {

    /** The held entity and the effect seed of a player's current hold. */
    private record Grip(int victim, long seed) {}

    /**
     * Keyed by the user's id, so each player has at most one hold. The entry is added at channel
     * start and removed at channel end.
     */
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();

    public DesertEncierroAbility() {
        super("desert_encierro", CastType.HELD,
                AbilityStats.builder()
                        .energy(20).cooldown(200).mastery(6)
                        .damage(3).range(6.5).knockback(0)
                        .extra("maxSeconds", 5, 1, 30, "Longest hold.")
                        .extra("drainPerSecond", 6, 0, 100, "Energy drained per second while held.")
                        .extra("dehydrateSeconds", 6, 0, 60,
                                "Seconds of Dehydrated added every second of the hold (up to level V).")
                        .extra("hold", 1.7, 0.8, 4, "Distance in front of the user the victim is held at.")
                        .build());
    }

    /**
     * Light directional impact and no block damage; impacts are applied
     * manually.
     */
    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(0.4)
                .blockDamage(0.0)
                .manual().build();
    }

    @Override
    public int maxChannelTicks() {
        // Channel cap in ticks: 5 seconds gives 100.
        return (int) (config().extra("maxSeconds") * 20);
    }

    /**
     * Requires a victim under the user's aim within range.
     */
    @Nullable
    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        // Uses the configured range; the channel start looks for the victim again and may find
        // none.
        return victim(player, config().range()) == null
                ? Component.translatable("message.dravozo.suna_suna.nobody_in_reach") : null;
    }

    /**
     * The living entity the user is aiming at within the range, if any. The
     * ray is cut at the first wall before entities are searched.
     */
    @Nullable
    public static LivingEntity victim(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(AimHelper.look(player).scale(range));
        var wall = PhysicsWorld.clip(player.level(),
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Cutting the ray at the wall keeps entities behind blocks from being chosen.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        // Search box covers the user and the whole cut ray, plus 1 block.
        AABB box = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && Targeting.canHurt(player, e),
                eye.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        LivingEntity victim = victim(player, ctx.range());
        // With no victim no grip is stored, and the first channel tick ends the channel.
        if (victim == null) return;
        GRIPS.put(player.getUUID(), new Grip(victim.getId(), ctx.seed()));
        ServerFx.animate(player, ctx.animation(SunaSuna.id("desert_encierro")));
        sandArm(player, 15);
        ServerFx.sendNear(ctx.level(), SunaFx.ENCIERRO, player.getId(),
                victim.position(), Vec3.ZERO, maxChannelTicks(), ctx.seed(), victim.getId(),
                96.0);
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        ServerPlayer player = ctx.player();
        Grip grip = GRIPS.get(player.getUUID());
        ServerLevel level = ctx.level();
        // The hold ends if there is no grip, the id no longer resolves to a living entity, the
        // victim died, or it is beyond range + 3. Range 6.5 allows up to 9.5 blocks.
        if (!(grip != null && level.getEntity(grip.victim) instanceof LivingEntity victim)
                || !victim.isAlive()
                || victim.distanceToSqr(player) > Math.pow(ctx.range() + 3.0, 2.0)) {
            return false;
        }
        PlayerFruitData data = ctx.data();
        if (!AbilityManager.freeEnergy(player)) {
            // Drain per tick is drainPerSecond / 20, which is 0.3 at the default of 6. Energy is
            // clamped at 0, and reaching 0 ends the hold.
            data.setEnergy(Math.max(0, data.energy() - (float) ctx.extra("drainPerSecond") / 20));
            if (data.energy() <= 0) return false;
        }

        // Target: `hold` blocks in front of the user along the horizontal look.
        Vec3 spot = player.position()
                .add(ctx.horizontalLook().scale(ctx.extra("hold") + victim.getBbWidth() * 0.5))
                .add(0, 0.35, 0);
        Vec3 delta = spot.subtract(victim.position());
        // Only 0.45 of the remaining offset is applied, so the pull eases as the victim nears the
        // spot.
        Targeting.launch(victim, delta.scale(0.45));
        // Reset every tick, so time held in the air counts nothing toward fall damage.
        victim.fallDistance = 0;

        // A 15-tick arm renewed every 10 ticks stays up for the whole hold.
        if (ticks % 10 == 0) sandArm(player, 15);
        // Slowness amplifier 4, refreshed each tick for 10 ticks, with particles and icon hidden.
        // It runs out half a second after release.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 4, false, false, false));

        // Once a second the victim's invulnerability ticks are cleared so the
        // hurt is not swallowed by i-frames.
        if (ticks > 0 && ticks % 20 == 0) {
            victim.invulnerableTime = 0;
            Targeting.hurt(player, victim, ctx.damage(), SunaSuna.DEHYDRATION_DAMAGE);
            int seconds = (int) ctx.extra("dehydrateSeconds");
            if (seconds > 0) SunaEffects.dehydrate(victim, seconds, 1, 4, player);
        }
        // Ends the channel if this second's hurt killed the victim.
        return victim.isAlive();
    }

    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        ServerPlayer player = ctx.player();
        // Removed before anything else. Grip is null when the start found no victim, and then no
        // release is done.
        Grip grip = GRIPS.remove(player.getUUID());
        // Release: a gentle toss ahead along the aim.
        if (grip != null) {
            Entity victim = ctx.level().getEntity(grip.victim);
            // If the victim no longer resolves, the push and the end effect happen at the user.
            Vec3 at = victim != null ? victim.position() : player.position();
            if (victim != null && victim.isAlive()) {
                Targeting.launch(victim, ctx.horizontalLook().scale(0.35).add(0, 0.1, 0));
            }
            // A light push on the blocks where the victim is let go.
            BlockImpactService.push(ctx,
                    ImpactShape.sphere(at, 1.6), ctx.horizontalLook(), 0.6);
            ServerFx.sendNear(ctx.level(), SunaFx.ENCIERRO_END, player.getId(),
                    at, Vec3.ZERO, 1.0F, grip.seed, grip.victim,
                    96.0);
        }
        ServerFx.stopAnimation(player);
    }

    /** The entity id the player is currently holding, or -1. */
    public static int victimId(ServerPlayer player) {
        Grip grip = GRIPS.get(player.getUUID());
        return grip == null ? -1 : grip.victim;
    }
}
