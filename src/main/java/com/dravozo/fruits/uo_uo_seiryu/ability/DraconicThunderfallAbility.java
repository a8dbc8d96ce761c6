package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Hybrid — Draconic Thunderfall. Hold the key and lightning falls at intervals, cycling
 * through the hurtable entities in reach or, failing that, a seeded spot around the
 * caster. On a normal release any strikes still short of the minimum are called down
 * after a short beat, so a press is never wasted.
 */
public class DraconicThunderfallAbility extends Ability {

    /**
     * Ticks between a normal release and the first owed strike.
     */
    public static final int RELEASE_TICKS = 4;
    /**
     * The first strike lands at this channel tick, sooner than MARK_LEAD allows, so onChannelStart
     * sends its mark with this shorter lead.
     */
    public static final int VOLLEY_INTERVAL = 2;
    /**
     * Each later strike is marked this many ticks ahead. With a strikeInterval of 3 or less the
     * mark tick is never reached on its own, so only the first strike gets a mark.
     */
    public static final int MARK_LEAD = 3;

    /**
     * Per-caster storm: strikes landed so far, the channel tick the next strike is due, and the
     * seed shared by every mark and strike.
     */
    private static final class State {
        int strikes;
        int next;
        long seed;
    }

    /**
     * One storm per player UUID. A new start replaces any entry, and onChannelEnd removes it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    public DraconicThunderfallAbility() {
        super(UoUoSeiryu.id("draconic_thunderfall"), CastType.HELD, AbilityStats.builder()
                .energy(40).cooldown(300).mastery(6).damage(1.5).range(9.0).knockback(0.50).blockDamage(true)
                .extra("minStrikes", 6.0, 1, 64, "Strikes even a short press calls down.")
                .extra("maxStrikes", 18.0, 1, 64, "Strikes of a press held to the end.")
                .extra("strikeInterval", 4.0, 1, 40, "Ticks between strikes while the key is held.")
                .extra("strikeRadius", 2.2, 0.5, 8.0, "Radius each strike hurts round its point.")
                .extra("craterBlocks", 3.0, 0, 32, "Floor blocks one strike tears out (they heal).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL).force(4.0).reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0.5).manual().build();
    }

    @Override @Nullable
    public ResourceKey<DamageType> damageType() { return UoUoSeiryu.THUNDER_DAMAGE; }

    @Override
    public int maxChannelTicks() {
        // With 18 strikes every 4 ticks, strikes fall on ticks 2, 6, …, 70, inside this 73-tick
        // cap.
        return (int) (config().extra("maxStrikes") * config().extra("strikeInterval")) + 1;
    }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        State st = new State();
        st.seed = ctx.seed();
        st.next = VOLLEY_INTERVAL;
        // Replaces any earlier state for this player.
        STATES.put(player.getUUID(), st);

        // Root the caster for the whole channel.
        HybridCombat.root(player, maxChannelTicks() + 2);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/thunderfall"));
        ServerFx.send(player, SeiryuFx.THUNDERFALL, player.position(), Vec3.ZERO,
                ctx.range(), st.seed, maxChannelTicks());
        mark(ctx, st, VOLLEY_INTERVAL);
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        State st = STATES.get(ctx.player().getUUID());
        // No state means no storm, so ending the channel is the only answer.
        if (st == null) return false;

        // The next due tick counts from the tick the strike actually lands, not from the scheduled
        // one.
        if (ticks >= st.next && st.strikes < maxStrikes(ctx)) {
            strike(ctx, st);
            st.next = ticks + (int) ctx.extra("strikeInterval");
        } else if (ticks == st.next - MARK_LEAD && st.strikes < maxStrikes(ctx)) {
            mark(ctx, st, MARK_LEAD);
        }
        // Landing the last allowed strike ends the channel early.
        return st.strikes < maxStrikes(ctx);
    }

    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        ServerPlayer player = ctx.player();
        // The state is removed before the null check so a missing entry still reaches unroot.
        State st = STATES.remove(player.getUUID());
        HybridCombat.unroot(player);
        if (st == null) return;

        if (interrupted) {
            // Interrupted: end the storm without any further strikes.
            ServerFx.send(player, SeiryuFx.THUNDERFALL_END, player.position(), Vec3.ZERO,
                    0f, st.seed, st.strikes);
            return;
        }

        // With minStrikes 6 and 2 strikes landed, 4 are owed; with 6 or more landed, none are.
        int owed = Math.max(0, (int) ctx.extra("minStrikes") - st.strikes);
        // Four owed strikes land at ages 4, 6, 8 and 10, and the storm closes at age 12.
        int total = RELEASE_TICKS + owed * 2;
        AbilityManager.setBusy(player, total + 2);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/thunderfall_release"));

        ServerScheduler.schedule(ctx.level(), 1, age -> {
            // If the caster dies, leaves or changes level, the task stops without the end effect.
            if (!player.isAlive() || player.isRemoved() || player.level() != ctx.level()) return true;
            // After the release beat, land any owed strikes every other tick.
            if (age >= RELEASE_TICKS && st.strikes < (int) ctx.extra("minStrikes")
                    && (age - RELEASE_TICKS) % 2 == 0) {
                strike(ctx, st);
            }
            if (age >= total) {
                ServerFx.send(player, SeiryuFx.THUNDERFALL_END, player.position(), Vec3.ZERO,
                        ctx.range(), st.seed, st.strikes);
                ServerFx.shake(ctx.level(), player.position(), 0.7f, 40);
                return true;
            }
            return false;
        });
    }

    private int maxStrikes(AbilityContext ctx) {
        // Never below minStrikes. With minStrikes 6 and maxStrikes 4, the storm still allows 6.
        return Math.max((int) ctx.extra("minStrikes"), (int) ctx.extra("maxStrikes"));
    }

    /** Strikes landed so far, or -1 when the player is not channelling. */
    public int strikes(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? -1 : st.strikes;
    }

    // -- targeting ----------------------------------------------------------------

    private record Aim(Vec3 at, @Nullable Entity aimed) {}

    /**
     * Where the next strike lands: one of the hurtable entities in reach, taken in turn
     * by distance, otherwise a spot around the caster derived from the storm's seed so
     * the visible mark and the eventual strike agree.
     */
    private Aim aim(AbilityContext ctx, State st) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 center = player.position();
        float range = ctx.range();

        // Rotate through everything in reach, so the storm sweeps a crowd instead
        // of hammering one point; fall back to a seeded spot when nothing is in reach.
        List<Entity> targets = Targeting.inRadius(level, center.add(0, 1, 0), range,
                x -> Targeting.canHurt(player, x));
        // Nearest first. Cycling by strike count then visits the crowd in distance order, though
        // the list may change between strikes.
        targets.sort((m, n) -> Double.compare(m.distanceToSqr(player), n.distanceToSqr(player)));
        Entity aimed = targets.isEmpty() ? null : targets.get(st.strikes % targets.size());

        Vec3 point;
        if (aimed != null) {
            point = aimed.position();
        } else {
            // Hash seed and strike count into an angle and a distance on the ring
            // between 3 blocks and the range.
            long hash = st.seed + st.strikes * -7046029254386353131L;
            hash = (hash ^ (hash >>> 31)) * -4658895280553007687L;
            // Sixteen bits of the hash give a fraction of a full turn.
            double angle = (((hash >>> 11) & 0xFFFFL) / 65536.0) * Math.PI * 2.0;
            // With range 9, the distance spans 3 to 9 blocks; a fraction of 0.5 gives 6. Below
            // range 3.5 the band is 3 to 3.5, beyond the range.
            double dist = 3.0 + ((hash >>> 29) & 0xFFFFL) / 65536.0 * Math.max(0.5, range - 3.0);
            point = center.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        }
        // Snap the point onto the ground surface near it.
        BlockPos ground = TerrainDestruction.findSurface(level,
                Mth.floor(point.x), Mth.floor(point.y) + 2,
                Mth.floor(point.z), 4, 8);
        // Stands on top of the found surface block; with no surface found, the raw point is used.
        return new Aim(ground != null ? Vec3.atBottomCenterOf(ground.above()) : point, aimed);
    }

    private void mark(AbilityContext ctx, State st, int lead) {
        // The seed and index are sent one ahead, matching what strike() sends after incrementing.
        ServerFx.send(ctx.player(), SeiryuFx.THUNDERFALL_MARK, aim(ctx, st).at(), Vec3.ZERO,
                lead, st.seed + st.strikes + 1, st.strikes + 1);
    }

    private void strike(AbilityContext ctx, State st) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 center = player.position();
        // Aiming happens before the increment so it uses the same count the mark did.
        Aim aimHere = aim(ctx, st);
        Vec3 at = aimHere.at();
        Entity aimed = aimHere.aimed();
        st.strikes++;

        // One damage roll is shared by everything this bolt hits.
        float damage = HybridCombat.hit(ctx);
        double radius = ctx.extra("strikeRadius");
        List<Entity> hit = Targeting.inRadius(level, at.add(0, 1, 0), radius,
                x -> Targeting.canHurt(player, x) && x != aimed);
        if (aimed != null) hit.add(0, aimed);
        for (Entity e : hit) {
            // Only entities the hit landed on are knocked back.
            if (HybridCombat.strike(ctx, e, damage)) {
                Vec3 out = e.position().subtract(at);
                Vec3 flat = new Vec3(out.x, 0, out.z);
                // A target dead centre gets no horizontal push, only the 0.45 upward lift.
                Vec3 dir = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
                Targeting.launch(e, dir.scale(ctx.knockback()).add(0, 0.45, 0));
            }
        }

        BlockImpactService.push(ctx, ImpactShape.sphere(at, radius), new Vec3(0, -1, 0), 0.6,
                PhysicsProfile.Impact.RADIAL);
        // Each bolt gouges a small crater of blocks that later heal.
        SeiryuCombat.crater(ctx, at.add(0, -0.5, 0), 1.2, (int) ctx.extra("craterBlocks"), 0.7);

        ServerFx.send(player, SeiryuFx.THUNDERFALL_STRIKE, at, center,
                st.strikes, st.seed + st.strikes, maxStrikes(ctx));
    }
}
