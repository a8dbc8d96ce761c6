package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.fruits.suna_suna.Desiccation;
import com.dravozo.fruits.suna_suna.SunaEffects;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSuna;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Ground Secco</b> – a hand held on the ground dries out a spreading patch around it.
 *
 * <p>Held: the patch is centred where the player stood when the channel began, and walking away
 * from it ends the channel. While held, energy drains, the patch grows to its full radius and
 * everything living that stands on it is hurt and dehydrated once a second.</p>
 */
public class GroundSeccoAbility extends SandTechnique {

    private static final class Patch {
        final Vec3 centre;
        final long seed;
        /**
         * Each patch has its own budget for the blocks it dries.
         */
        final CastBudget budget = Desiccation.budget();
        /**
         * The radius dried so far. It starts at zero and only grows.
         */
        double dried;

        Patch(Vec3 centre, long seed) {
            this.centre = centre;
            this.seed = seed;
        }
    }

    /**
     * One patch per player. Starting a new channel replaces the old patch, and ending the channel
     * removes it.
     */
    private static final Map<UUID, Patch> PATCHES = new HashMap<>();

    public GroundSeccoAbility() {
        super("ground_secco", CastType.HELD, AbilityStats.builder()
                .energy(16).cooldown(160).mastery(3)
                .damage(2).range(14).knockback(0).blockDamage(true)
                .extra("growSeconds", 3.0, 0.1, 20.0, "Seconds the dry patch takes to spread out to its full radius.")
                .extra("maxSeconds", 8.0, 1.0, 60.0, "Longest time the hand can stay on the ground.")
                .extra("drainPerSecond", 4.0, 0.0, 100.0, "Energy drained per second while held.")
                .extra("dehydrateSeconds", 4.0, 0.0, 60.0, "Seconds of Dehydrated added every second to whatever stands on the patch.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.NONE).reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0).manual()
                .build();
    }

    @Override
    public int maxChannelTicks() {
        // For example, 8 seconds gives 160 ticks.
        return (int) (config().extra("maxSeconds") * 20);
    }

    /** {@code growSeconds} in ticks, at least one so the radius curve never divides by zero. */
    private int growTicks(AbilityContext ctx) {
        return Math.max(1, (int) (ctx.extra("growSeconds") * 20));
    }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        double ground = SunaGround.surface(level, player.getX(), player.getY(), player.getZ(), 0, 3);
        // With no surface nearby, the patch sits at the player's feet.
        Vec3 centre = new Vec3(player.getX(), Double.isNaN(ground) ? player.getY() : ground, player.getZ());
        PATCHES.put(player.getUUID(), new Patch(centre, ctx.seed()));

        ServerFx.animate(player, ctx.animation(SunaSuna.id("ground_secco")));
        sandArm(player, 20);

        // Nearby clients get the patch's growth time, full radius and longest duration.
        ServerFx.sendNear(level, SunaFx.SECCO, player.getId(), centre,
                new Vec3(growTicks(ctx), 0, 0), ctx.range(), ctx.seed(),
                maxChannelTicks(), 64 + ctx.range());
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        ServerPlayer player = ctx.player();
        Patch patch = PATCHES.get(player.getUUID());
        // Moving more than 2.5 blocks from the patch centre ends the channel.
        if (patch == null
                || player.position().distanceToSqr(patch.centre) > 6.25) {
            return false;
        }

        PlayerFruitData data = ctx.data();
        if (!AbilityManager.freeEnergy(player)) {
            // Energy drained per tick, for example 4 / 20 = 0.2. Energy never goes below zero, and
            // running out ends the channel.
            data.setEnergy(Math.max(0, data.energy() - (float) ctx.extra("drainPerSecond") / 20f));
            if (data.energy() <= 0) return false;
        }
        if (ticks % 10 == 0) sandArm(player, 20);   // the hand is held there

        ServerLevel level = ctx.level();
        double r = radius(ctx.range(), ticks, growTicks(ctx));

        // Only the new ring is dried, once the radius has grown far enough or reached full range.
        if (r > patch.dried + 0.4 || (r >= ctx.range() && patch.dried < ctx.range())) {
            Desiccation.dry(level, player, patch.centre, r, patch.dried,
                    Desiccation.Options.SURFACE, patch.budget);
            patch.dried = r;
        }

        // Once a second, whatever lives on the patch is hurt and dehydrated.
        if (ticks > 0 && ticks % 20 == 0) {
            int seconds = (int) ctx.extra("dehydrateSeconds");
            // The box reaches r to each side and runs from 1.5 below the centre to 2.5 above it.
            AABB box = new AABB(patch.centre, patch.centre).inflate(r, 1.5, r).expandTowards(0, 1, 0);
            for (Entity entity : Targeting.inBox(level, player, box, e -> Targeting.canHurt(player, e))) {
                // This trims the square box to a circle. Airborne entities more than 0.6 above the
                // centre are skipped, but entities on the ground count anywhere in the box.
                if (!(entity instanceof LivingEntity living)
                        || Mth.square(entity.getX() - patch.centre.x)
                                + Mth.square(entity.getZ() - patch.centre.z) > r * r
                        || !entity.onGround() && entity.getY() > patch.centre.y + 0.6) continue;
                Targeting.hurt(player, entity, ctx.damage(), SunaSuna.DEHYDRATION_DAMAGE);
                if (seconds > 0) SunaEffects.dehydrate(living, seconds, 1, 4, player);
            }
        }
        return true;
    }

    /** How far the dryness has spread after {@code ticks} of held time, slowing as it nears full range. */
    public static double radius(double range, int ticks, int growTicks) {
        double t = net.minecraft.util.Mth.clamp(ticks / (double) growTicks, 0, 1);
        // The spread slows as it nears full range: with range 14 and 60 grow ticks, 30 ticks give
        // t = 0.5 and a radius of 14 * 0.75 = 10.5. From 60 ticks on, the radius is the full 14.
        return range * (1 - (1 - t) * (1 - t));
    }

    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        ServerPlayer player = ctx.player();
        // The patch is removed whether or not the channel was interrupted. The end effect is sent
        // only if a patch existed.
        Patch patch = PATCHES.remove(player.getUUID());
        if (patch != null) {
            // Nearby clients are told the patch is gone.
            ServerFx.sendNear(ctx.level(), SunaFx.SECCO_END, player.getId(), patch.centre,
                    Vec3.ZERO, ctx.range(), patch.seed, 0, 64 + ctx.range());
        }
        ServerFx.stopAnimation(player);
    }

    /** Where the patch is, if the player still has one on the ground. */
    @Nullable
    public static Vec3 centre(ServerPlayer player) {
        Patch patch = PATCHES.get(player.getUUID());
        return patch == null ? null : patch.centre;
    }
}
