/*
 * Channels a whirlwind around a player in dragon form: each tick every pushable entity inside a
 * vertical cylinder centred on the player is pulled in, swirled around and lifted, with damage and
 * a visual arc on periodic pulses. Loose blocks in the same cylinder are pushed every tick and,
 * when block damage is allowed, floor blocks are torn up into the spin at a steady rate. A form
 * flag is set on channel start and cleared on end, where everything still inside is flung outward.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon form — Dragon Twister. Hold to summon a spinning draconic whirlwind
 * that pulls everything inside it into orbit, strikes it in pulses, and
 * tears the floor up into the spin as debris; everything caught in it is flung clear
 * when it ends.
 */
public class DragonTwisterAbility extends Ability {

    /** The vortex swallows anything within this many blocks overhead or underfoot. */
    private static final double ABOVE = 6.0;
    /**
     * Reach below is much deeper than above, so the cylinder sits mostly under the player.
     */
    private static final double BELOW = 28.0;

    public DragonTwisterAbility() {
        super(UoUoSeiryu.id("dragon_twister"), CastType.HELD, AbilityStats.builder()
                .energy(50).cooldown(300).mastery(7)
                .damage(5.0).range(10.0).knockback(0.4).blockDamage(true)
                .extra("pull", 0.35, 0.0, 3.0, "Pull strength towards the vortex.")
                .extra("lift", 0.18, 0.0, 2.0, "Upward lift inside the vortex.")
                .extra("hitInterval", 10.0, 1, 40, "Ticks between damage pulses.")
                .extra("blocksPerSecond", 6.0, 0, 64,
                        "Blocks ripped up as debris per second.")
                .extra("maxTicks", 120.0, 20, 600, "Longest spin in ticks.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).impact(PhysicsProfile.Impact.TANGENTIAL)
                .force(0.5).blockDamage(0.1).manual().build();
    }

    /**
     * Channel length comes straight from the maxTicks setting, 120 ticks by default.
     */
    @Override public int maxChannelTicks() { return (int) config().extra("maxTicks"); }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // Cleared again in onChannelEnd, whether or not the channel was interrupted.
        FormFlags.set(player, DragonShells.TWISTING, true);
        ServerFx.animate(player, UoUoSeiryu.anim("dragon/dragon_twister"));
        ServerFx.send(player, SeiryuFx.TWISTER, player.position(), Vec3.ZERO,
                ctx.range(), ctx.seed(), maxChannelTicks());
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        ServerPlayer player = ctx.player();
        // Leaving dragon form stops the channel at once, since returning false ends it.
        if (!UoUoSeiryu.isIn(player, "dragon")) return false;
        ServerLevel level = ctx.level();
        double range = ctx.range();
        double pull = ctx.extra("pull");
        double lift = ctx.extra("lift");
        // Pulses fire on multiples of hitInterval but never on tick 0, e.g. interval 10 pulses on
        // ticks 10, 20, 30; the max guards against a zero interval.
        boolean pulse = ticks > 0 && ticks % Math.max(1, (int) ctx.extra("hitInterval")) == 0;

        for (Entity e : inVortex(level, player, range)) {
            double rx = e.getX() - player.getX();
            double rz = e.getZ() - player.getZ();
            double h = Math.sqrt(rx * rx + rz * rz);
            // Pull weakens linearly towards the rim, down to half strength.
            double strength = 1.0 - 0.5 * (h / range);
            // Entities within half a block of the axis get no inward pull, avoiding a division by
            // a near-zero distance.
            Vec3 in = h < 0.5 ? Vec3.ZERO : new Vec3(-rx / h, 0, -rz / h);
            // The inward vector turned 90 degrees in the horizontal plane, so everything circles
            // in one direction.
            Vec3 swirl = new Vec3(-in.z, 0, in.x); // tangential
            // Only entities more than 2 blocks below the player rise; the rest sink slightly,
            // holding the crowd near that height.
            double up = e.getY() < player.getY() - 2.0 ? lift * strength : -0.04;
            // Keeping 60% of the old velocity damps motion so entities orbit rather than build up
            // speed without limit.
            Vec3 v = e.getDeltaMovement().scale(0.6)
                    .add(in.scale(pull * strength))
                    .add(swirl.scale(0.45 * strength))
                    .add(0, up, 0);
            Targeting.launch(e, v);
            // Non-living entities are still moved but only living ones take pulse damage.
            if (pulse && e instanceof LivingEntity) ctx.hurt(e, ctx.damage());
            // Caps built-up fall distance at 3 while caught, limiting fall damage when dropped.
            e.fallDistance = Math.min(e.fallDistance, 3f);
        }

        // On each pulse, arc from below the dragon to a random victim.
        if (pulse) {
            // Queried again after the moves above so the arc targets positions from this tick.
            List<Entity> victims = inVortex(level, player, range);
            if (!victims.isEmpty()) {
                Entity victim = victims.get(player.getRandom().nextInt(victims.size()));
                ServerFx.send(player, SeiryuFx.CHAIN_ARC, player.position().add(0, -2, 0),
                        victim.getBoundingBox().getCenter(), 1f, ctx.seed() + ticks, 0);
            }
        }

        // Swirl loose blocks in the vortex column.
        ImpactShape vortex = ImpactShape.cylinder(player.position().add(0, -BELOW, 0), range, ABOVE + BELOW);
        BlockImpactService.push(ctx, vortex, new Vec3(0, 1, 0), 0.05, PhysicsProfile.Impact.TANGENTIAL);

        // When block damage is allowed, the spin also tears the floor up as debris.
        if (ctx.blockDamageAllowed()) {
            debris(ctx, level, player, range, ticks);
            BlockImpactService.damage(ctx, vortex, new Vec3(0, 1, 0), 0.05);
        }
        // Keeps spinning until release, interruption or maxChannelTicks.
        return true;
    }

    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        ServerPlayer player = ctx.player();
        FormFlags.set(player, DragonShells.TWISTING, false);
        // Same effect as on start but with a zero last argument where the start sent
        // maxChannelTicks.
        ServerFx.send(player, SeiryuFx.TWISTER, player.position(), Vec3.ZERO, ctx.range(), ctx.seed(), 0);
        if (!interrupted) {
            ServerFx.stopAnimation(player);
        }
        // The vortex dissolves hurling everything outward.
        for (Entity e : inVortex(ctx.level(), player, ctx.range())) {
            Vec3 out = e.position().subtract(player.position()).multiply(1, 0, 1);
            // An entity right on the axis has no outward direction, so it is thrown along the
            // caster's horizontal look.
            out = out.lengthSqr() < 1.0E-4 ? ctx.horizontalLook() : out.normalize();
            Targeting.launch(e, out.scale(1.2 + ctx.knockback()).add(0, 0.6, 0));
        }
        // Throw loose blocks outward as the vortex ends.
        BlockImpactService.push(ctx, ImpactShape.cylinder(player.position().add(0, -BELOW, 0), ctx.range(),
                ABOVE + BELOW), ctx.horizontalLook(), 0.8, PhysicsProfile.Impact.RADIAL);
        ServerFx.shake(ctx.level(), player.position(), 0.4f, 32);
    }

    /**
     * Gathers entities in a box around the player, then drops those whose horizontal distance
     * exceeds range, turning the box into the cylinder; with range 10 a corner entity 14.1 blocks
     * out is removed.
     */
    private static List<Entity> inVortex(ServerLevel level, ServerPlayer player, double range) {
        AABB box = new AABB(
                player.getX() - range, player.getY() - BELOW, player.getZ() - range,
                player.getX() + range, player.getY() + ABOVE, player.getZ() + range);
        List<Entity> out = Targeting.inBox(level, player, box, x -> Targeting.canPush(player, x));
        out.removeIf(e -> {
            double rx = e.getX() - player.getX();
            double rz = e.getZ() - player.getZ();
            return rx * rx + rz * rz > range * range;
        });
        return out;
    }

    /**
     * Tears up this tick's share of blocksPerSecond as swirling debris.
     */
    private static void debris(AbilityContext ctx, ServerLevel level, ServerPlayer player,
                               double range, int ticks) {
        double perTick = ctx.extra("blocksPerSecond") / 20.0;
        // Difference of running floors spreads a fractional rate evenly, e.g. 6 per second is 0.3
        // per tick: tick 2 gives floor(0.9)-floor(0.6)=0, tick 3 gives floor(1.2)-floor(0.9)=1, so
        // over n ticks exactly floor(0.3n) blocks are torn.
        int count = (int) Math.floor(perTick * (ticks + 1)) - (int) Math.floor(perTick * ticks);
        RandomSource random = player.getRandom();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * 6.2831855F;
            // sqrt keeps the cloud filling the disc instead of clumping at the rim.
            double dist = range * 0.8 * Math.sqrt(random.nextDouble());
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            // Highest motion-blocking block in the column, ignoring leaves.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns whose top lies outside the vortex's vertical span are skipped, as are those
            // where no surface is found below.
            if (top < player.getY() - BELOW || top > player.getY() + ABOVE) continue;

            BlockPos surface = TerrainDestruction.findSurface(level, x, top - 1, z, 1, 2);
            if (surface == null) continue;
            // Tangential push plus upward lift.
            Vec3 swirl = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            // Launch velocity follows the swirl tangent at that angle with an upward kick of 0.9
            // to 1.3.
            TerrainDestruction.tearOut(level, player, surface,
                    swirl.scale(0.5).add(0, 0.9 + random.nextDouble() * 0.4, 0),
                    ctx.budget(), i * 3, true);
        }
    }
}
