package com.dravozo.fruits.bomu_bomu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Bomu Punch — arm the fist for a few seconds, and the next blow detonates at the point of contact.
 * The armed state ends when it runs out, when the fruit is suppressed or when the player dies.
 */
public class ExplosivePunchAbility extends Ability {
    /**
     * Maps each player's UUID to the last game tick the fist is armed, inclusive. Entries leave
     * only through disarm, forget or clear. An expired entry can linger until tick sees it.
     */
    private static final Map<UUID, Long> ARMED_UNTIL = new HashMap<>();

    public ExplosivePunchAbility() {
        super(BomuBomu.id("explosive_punch"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(14).cooldown(30).mastery(1)
                        .damage(10.0).range(2.8)
                        .knockback(1.1).blockDamage(true) // damage/range = the blast
                        .extra("armSeconds", 8.0, 1.0, 60.0, "Seconds the fist stays armed, waiting for a blow to land.")
                        .extra("maxRadius", 4.2, 1.0, 16.0, "Cap of the blast radius (blocks); the radius is the range, which grows with mastery.")
                        .extra("targetKnockback", 0.9, 0.0, 6.0, "Extra shove of the punched target away from the fist (blocks/tick).")
                        .extra("maxPlayerDamage", 14.0, 0.0, 200.0, "Most damage the blast deals to a player (PvP cap).")
                        .build());
    }

    @Override
    public boolean coatable() {
        return true;
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL).force(1.0).blockDamage(0.6).manual().build();
    }

    @Override
    public @Nullable Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        // A second cast while armed is refused, so the window can't be restarted by recasting.
        return armed(player) ? Component.translatable("ability.dravozo.bomu_bomu.explosive_punch.already_armed") : null;
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // For example, armSeconds 8 gives 160 ticks. The fist stays armed through gameTime + 160
        // inclusive.
        ARMED_UNTIL.put(player.getUUID(), player.level().getGameTime() + Math.round(ctx.extra("armSeconds") * 20));
        // The flag mirrors the armed state; the map stays the source of truth.
        FormFlags.set(player, BomuBomu.ARMED, true);
        ServerFx.send(player, BomuFx.PUNCH_ARM, player.position(), ctx.look(), 1f, ctx.seed(), 0);
        ServerFx.animate(player, ctx.animation(BomuBomu.id("punch_arm")));
    }

    public static boolean armed(ServerPlayer player) {
        Long until = ARMED_UNTIL.get(player.getUUID());
        // The end tick is inclusive. An expired entry reads as unarmed even before tick removes
        // it.
        return until != null && player.level().getGameTime() <= until;
    }

    /** The blast: the radius is the range, capped by {@code maxRadius}. */
    public static ExplosionSpec spec(AbilityContext ctx) {
        // With range 2.8 and maxRadius 4.2 the radius is 2.8. The MEDIUM profile applies only from
        // 3.6 blocks up.
        float radius = (float) Math.min(ctx.range(), ctx.extra("maxRadius"));
        // The blast's knockback is cut to 70%, because a living target gets its own shove below.
        return new ExplosionSpec(radius, radius, 0.8f, ctx.damage(), ctx.knockback() * 0.7f, 0f,
                radius >= 3.6f ? ExplosionProfile.MEDIUM : ExplosionProfile.SMALL,
                BomuAbilities.PUNCH.id());
    }

    /**
     * The armed fist makes contact: disarms, sets off the blast at the contact point and shoves a
     * living target away from the fist. Returns false if the fist wasn't armed.
     */
    public static boolean detonate(ServerPlayer player, Vec3 at, Vec3 normal, @Nullable Entity target) {
        if (!armed(player)) {
            return false;
        }
        // Disarms before the context lookup, so a failed lookup still uses up the armed fist and
        // returns false.
        disarm(player);
        AbilityContext ctx = BomuBomu.context(player, BomuAbilities.PUNCH);
        if (ctx == null) {
            return false;
        }
        BombExplosionService.detonate(player.serverLevel(), at, normal, spec(ctx), player);
        if (target instanceof LivingEntity living && living.isAlive() && Targeting.canPush(player, living)) {
            // Horizontal direction away from the fist; falls back to the look when standing on top.
            Vec3 away = living.position().subtract(player.position());
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            // 1.0e-4 squared is about 0.01 blocks of horizontal offset. Normalising anything
            // shorter would give an unstable direction.
            Vec3 dir = flat.lengthSqr() < 1.0e-4 ? ctx.horizontalLook() : flat.normalize();
            // The fixed 0.35 upward component lifts the target so the shove isn't lost to ground
            // friction.
            Targeting.push(living, dir.scale(ctx.extra("targetKnockback")).add(0.0, 0.35, 0.0));
        }
        ServerFx.animate(player, ctx.animation(BomuBomu.id("punch_hit")));
        return true;
    }

    /** Disarms once the window runs out, the fruit is suppressed or the player dies. */
    public static void tick(ServerPlayer player) {
        Long until = ARMED_UNTIL.get(player.getUUID());
        if (until == null) {
            return;
        }
        // Any one of the three conditions ends the window. Only this path plays the fizzle;
        // detonate disarms silently.
        if (player.level().getGameTime() > until || Weakness.isSuppressed(player) || !player.isAlive()) {
            disarm(player);
            ServerFx.send(player, BomuFx.PUNCH_FIZZLE, player.position(), Vec3.ZERO, 1f, 0L, 0);
        }
    }

    public static void disarm(ServerPlayer player) {
        ARMED_UNTIL.remove(player.getUUID());
        FormFlags.set(player, BomuBomu.ARMED, false);
    }

    /**
     * Drops the entry only. Unlike disarm, it leaves the ARMED form flag as it is.
     */
    public static void forget(UUID player) {
        ARMED_UNTIL.remove(player);
    }

    /**
     * Drops every entry without touching any player's ARMED flag.
     */
    public static void clear() {
        ARMED_UNTIL.clear();
    }
}
