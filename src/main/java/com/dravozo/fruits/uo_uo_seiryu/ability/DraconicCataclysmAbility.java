/*
 * Drives the caster through a timed leap, a hang near the top, a straight-down dive and a radial
 * landing strike. activate marks the player busy, sends the leap effects and schedules one
 * per-tick callback; the callback picks its phase by comparing the scheduler age with LEAP_TICK,
 * the hang start and SLAM_TICK, and returning true ends it. impact runs once, on the first tick
 * after the dive that the player is on ground, in water or at MAX_TICKS. The veiled flag is read
 * once at cast time and reused for both effect sends.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuTriggers;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draconic Cataclysm — Ragnaraku.
 *
 * <p>The dragon leaps, hangs in the air, and slams into the ground.
 *
 * <ul>
 *   <li><b>Leap</b> — an upward launch with a little forward carry.</li>
 *   <li><b>Hang</b> — the climb is damped so the dragon holds near the top.</li>
 *   <li><b>Slam</b> — a fast plunge straight down.</li>
 *   <li><b>Impact</b> — damage, stun, knockback, a shockwave and a crater.</li>
 * </ul>
 */
public class DraconicCataclysmAbility extends Ability {

    /** Where each phase begins (ticks from the start of the cast). */
    public static final int LEAP_TICK = 8;
    /**
     * The hang fills the hangTicks just before this tick, so the default of 10 hangs over ages 19
     * to 28, and ages 9 to 18 ride the launch velocity untouched.
     */
    public static final int SLAM_TICK = 29;

    /**
     * Age at which the landing strike is forced even if the dragon is still airborne.
     */
    private static final int MAX_TICKS = 80;

    public DraconicCataclysmAbility() {
        super(UoUoSeiryu.id("draconic_cataclysm"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(60).cooldown(400).mastery(5)
                        .damage(4.0).range(8.0).knockback(3.0).blockDamage(true)
                        .extra("leapHeight", 1.6, 0.2, 4, "Upward velocity of the leap.")
                        .extra("hangTicks", 10, 0, 40, "Ticks spent spinning at the top of the leap.")
                        .extra("craterBlocks", 40, 0, 256, "Blocks torn out of the ground by the impact (they heal).")
                        .extra("stunTicks", 30, 0, 200, "How long the impact stuns what it hits (ticks).")
                        .extra("clubBonus", 1.25, 1.0, 5, "Damage multiplier while holding a club (Hassaikai).")
                        .build());
    }

    @Override public boolean coatable() { return true; }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(1.6).reaction(PhysicsProfile.Reaction.LANDING)
                .blockDamage(0.6).manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() { return UoUoSeiryu.DRAGON_DAMAGE; }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        boolean veiled = HybridCombat.veiled(player);

        AbilityManager.setBusy(player, 35);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/draconic_cataclysm"));
        // The veiled flag travels to the client as a float, 1 or 0.
        ServerFx.send(player, SeiryuFx.CATACLYSM_LEAP, player.position(), Vec3.ZERO, veiled ? 1f : 0f, ctx.seed(), LEAP_TICK);

        double leap = ctx.extra("leapHeight");
        int hang = (int) ctx.extra("hangTicks");
        Vec3 flat = ctx.horizontalLook();

        ServerScheduler.schedule(level, 1, age -> {
            // Ends the sequence without any impact if the player dies, is removed or changes
            // level.
            if (!player.isAlive() || player.isRemoved() || player.level() != level) return true;
            // Cleared every tick so the dive builds up no fall distance for vanilla fall damage.
            player.fallDistance = 0f;

            /* Phase 1 — gather. Hold still; falling is still allowed. */
            if (age < LEAP_TICK) {
                Targeting.moveSelf(player, new Vec3(0, Math.min(0, player.getDeltaMovement().y), 0));
                return false;
            }

            /* Launch. */
            if (age == LEAP_TICK) {
                // Launch velocity: 0.35 of the flat facing plus leapHeight upward, which is 1.6 by
                // default.
                Targeting.moveSelf(player, flat.scale(0.35).add(0, leap, 0));
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SeiryuSounds.RAGNARAKU_LEAP.get(), SoundSource.PLAYERS, 1.4f, 0.9f);
                return false;
            }

            /* Phase 2 — the hang. Damp the climb so the spin holds in the air. */
            int hangStart = SLAM_TICK - hang;
            if (age >= hangStart && age < SLAM_TICK) {
                Vec3 v = player.getDeltaMovement();
                // Horizontal speed is cut to 0.6 each tick and vertical speed is clamped to
                // between -0.02 and 0.05, so a climb of 0.8 becomes 0.05.
                Targeting.moveSelf(player, new Vec3(v.x * 0.6, Math.max(-0.02, Math.min(v.y, 0.05)), v.z * 0.6));
                return false;
            }

            /* Phase 3 — the dive: a steep plunge with modest forward carry. */
            if (age == SLAM_TICK) {
                // The dive is a single velocity set: a 3.2 downward plunge with a quarter of the
                // facing as carry.
                Targeting.moveSelf(player, flat.scale(0.25).add(0, -3.2, 0));
                return false;
            }

            /* Impact. */
            if (age > SLAM_TICK && (player.onGround() || player.isInWater() || age >= MAX_TICKS)) {
                impact(ctx, veiled);
                return true;
            }

            /* Keep the plunge at least at its dive rate until it lands. */
            if (age > SLAM_TICK) {
                Vec3 v = player.getDeltaMovement();
                // Holds downward speed at 2.4 or faster, so a slower fall is pushed back up to the
                // dive rate.
                Targeting.moveSelf(player, new Vec3(v.x, Math.min(v.y, -2.4), v.z));
            }
            return false;
        });
    }

    /* --- impact ------------------------------------------------------- */

    private void impact(AbilityContext ctx, boolean veiled) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        BlockPos ground = TerrainDestruction.findSurface(
                level, Mth.floor(player.getX()), Mth.floor(player.getY()), Mth.floor(player.getZ()), 1, 4);
        // Falls back to the player's own position when no surface is found near them.
        Vec3 at = ground != null ? Vec3.atBottomCenterOf(ground.above()) : player.position();

        // Scale only widens the blast once scale times 0.7 passes 1; with range 8 and scale 2 the
        // radius is 11.2.
        float radius = ctx.range() * Math.max(1f, player.getScale() * 0.7f);
        float damage = HybridCombat.hit(ctx) * SeiryuCombat.clubFactor(player, ctx.extra("clubBonus"));

        for (Entity e : Targeting.inRadius(level, at, radius, x -> Targeting.canHurt(player, x))) {
            double dist = e.position().distanceTo(at);
            // Falloff is 1 at the centre and drops linearly to 0.5 at the rim; at half the radius
            // it is 0.75.
            float falloff = (float) Mth.clamp(1.0 - dist / radius * 0.5, 0.5, 1.0);
            if (HybridCombat.strike(ctx, e, damage * falloff)) {
                if (e instanceof LivingEntity living) {
                    HybridStun.apply(living, (int) ctx.extra("stunTicks"));
                }
                Vec3 out = e.position().subtract(at);
                // An entity within 0.01 blocks of the centre horizontally has no outward
                // direction, so it is thrown along the caster's facing instead.
                Vec3 dir = new Vec3(out.x, 0, out.z).lengthSqr() < 1.0e-4
                        ? ctx.horizontalLook() : new Vec3(out.x, 0, out.z).normalize();
                // Lift is 0.9 times falloff plus 0.3, which is 1.2 at the centre and 0.75 at the
                // rim.
                Targeting.launch(e, dir.scale(ctx.knockback() * falloff).add(0, 0.9 * falloff + 0.3, 0));
            }
        }

        /* Second shockwave: pure knockback out to 1.6 times the impact radius. */
        for (Entity e : Targeting.inRadius(level, at, radius * 1.6,
                x -> Targeting.canPush(player, x) && x.position().distanceTo(at) > radius)) {
            // This outer ring only pushes entities lying strictly beyond the damage radius, with
            // no damage or stun. Its direction is normalised before the 0.4 lift is added, so the
            // push includes any height difference.
            Targeting.push(e, e.position().subtract(at).normalize().scale(0.8).add(0, 0.4, 0));
        }

        BlockImpactService.slam(ctx, at, radius, 1.0);
        /* The impact tears a crater out of the ground; the blocks heal. */
        SeiryuCombat.crater(ctx, at.add(0, -0.5, 0), radius * 0.6, (int) ctx.extra("craterBlocks"), 0.75);

        ServerFx.send(player, SeiryuFx.CATACLYSM, at, ctx.horizontalLook(), radius, ctx.seed(), veiled ? 1 : 0);
        ServerFx.shake(level, at, 1.2f, 64);
        // Fires the custom trigger for this player once per completed slam.
        SeiryuTriggers.USED_RAGNARAKU.get().trigger(player);
    }
}
