/*
 * Implements a leap-and-slam: activation marks the player busy, records a fall-damage immunity
 * deadline in SLAMMING, and schedules a leap after 4 ticks plus a per-tick task from tick 6. That
 * task forces a dive near the top of the leap and calls impact on landing or timeout. impact hurts
 * and shoves entities near the epicentre and damages blocks, then collects surface blocks along
 * generated fissure lines sorted by distance. A second scheduled task releases those blocks
 * outward at spreadSpeed blocks per tick, tearing blocks out and hurting each entity once. onFall
 * reads SLAMMING to cancel fall events until the stored game time.
 */
package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.quake.FissurePattern;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** The helmet-splitter: leap, dive down, smash a spreading crack. */
public class KabutowariAbility extends Ability {

    @Override
    public boolean coatable() {
        return true;
    }

    /**
     * Maps a player UUID to the last game tick at which that player's fall events are cancelled;
     * static and shared by all casts, entries are removed by the dive task on abort and by onFall.
     */
    private static final Map<UUID, Long> SLAMMING = new HashMap<>();

    public KabutowariAbility() {
        super(GuraGura.id("kabutowari"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(30)
                        .cooldown(160)
                        .mastery(2)
                        .damage(16f)
                        .range(7.0f)
                        .knockback(1.1)
                        .extra("lines", 7, 3, 16, "Number of main fissure lines.")
                        .extra("leapVelocity", 0.95, 0.2, 3.0, "Upward velocity of the leap.")
                        .extra("spreadSpeed", 1.6, 0.2, 10.0, "Fissure growth in blocks per tick.")
                        .extra("liftChance", 0.7, 0.0, 1.0, "Chance that a block on a fissure line is torn out.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(1.2)
                .reaction(PhysicsProfile.Reaction.LANDING)
                .blockDamage(0.5)
                .manual()
                .build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // The 60-tick lock covers leap and dive; impact and the abort path clear it earlier, and
        // the dive task times out after about 47 ticks anyway.
        AbilityManager.setBusy(player, 60);
        ServerFx.animate(player, ctx.animation(GuraGura.anim("kabutowari_leap")));
        // A 100-tick immunity window covers the whole jump; impact shortens it to 10 ticks after
        // landing.
        SLAMMING.put(player.getUUID(), level.getGameTime() + 100);

        // Leap up; the dive starts once the launch has carried the player up.
        ServerScheduler.later(level, 4, () -> {
            if (!player.isAlive()) return;
            Vec3 flat = ctx.horizontalLook();
            Vec3 leap = flat.scale(0.35).add(0.0, ctx.extra("leapVelocity"), 0.0);
            StructureForces.takeoff(player, leap);
            Targeting.launch(player, leap);
            ServerFx.send(player, GuraFx.KABUTOWARI_LEAP, player.position(), Vec3.ZERO, 1.0f, ctx.seed(), 0);
        });

        // An anonymous task is used because the dive flag must persist between ticks.
        ServerScheduler.schedule(level, 6, new ServerScheduler.Task() {
            boolean diving;

            @Override
            public boolean tick(int age) {
                if (!player.isAlive() || player.level() != level) {
                    SLAMMING.remove(player.getUUID());
                    AbilityManager.clearBusy(player);
                    return true;
                }
                // The dive starts once upward speed drops below 0.15, near the top of the leap;
                // the flag makes it fire only once, and it keeps half the horizontal speed while
                // forcing -1.7 downward.
                if (!diving && age > 3 && player.getDeltaMovement().y < 0.15) {
                    diving = true;
                    // Dive straight down.
                    Targeting.launch(player, new Vec3(player.getDeltaMovement().x * 0.5, -1.7,
                            player.getDeltaMovement().z * 0.5));
                }
                // Ground contact counts only after two ticks, so the player still on the ground
                // before the leap does not trigger an instant slam; water or age over 40 also ends
                // the dive.
                if ((age > 2 && player.onGround()) || age > 40 || player.isInWater()) {
                    impact(ctx);
                    return true;
                }
                return false;
            }
        });
    }

    private void impact(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        AbilityManager.clearBusy(player);
        // Fall distance is zeroed here, and the short window below also cancels any fall event
        // from this landing.
        player.fallDistance = 0;
        // Fall damage is cancelled for a short window.
        SLAMMING.put(player.getUUID(), level.getGameTime() + 10);

        BlockPos center = player.blockPosition();
        var ground = TerrainDestruction.findSurface(level, center.getX(), center.getY(), center.getZ(), 1, 4);
        // If no surface is found, the block just below the player is taken as ground.
        int groundY = ground != null ? ground.getY() : center.getY() - 1;
        // The epicentre sits on top of the ground block, at the player's horizontal position.
        Vec3 epicentre = new Vec3(player.getX(), groundY + 1.0, player.getZ());

        float power = GuraGura.destruction(ctx.mastery());
        float grow = (float) Math.sqrt(power);
        // The integer division adds one line per three mastery levels above 1 (mastery 4 adds 1),
        // and the sum is scaled by the square root of power; for example, 7 lines, mastery 4 and
        // power 4 give round(8 × 2) = 16 lines.
        int lines = Math.round(((int) ctx.extra("lines") + (ctx.mastery() - 1) / 3) * grow);
        float length = ctx.range() * grow;
        // The budget is set before any block damage below so those calls draw from it.
        ctx.budget(GuraGura.blockBudget(power));
        long seed = ctx.seed();

        ServerFx.animate(player, ctx.animation(GuraGura.anim("kabutowari_slam")));
        ServerFx.sendNear(level, GuraFx.KABUTOWARI_SLAM, player.getId(), epicentre,
                Vec3.ZERO, length, seed, lines, 96);

        // Instant point-blank damage + radial shove.
        for (Entity e : Targeting.inRadius(level, epicentre, 3.2, x -> Targeting.canPush(player, x))) {
            ctx.hurt(e, ctx.damage());
            // Only the horizontal offset is used; an entity directly over the epicentre gets no
            // outward push instead of a normalized zero vector.
            Vec3 out = e.position().subtract(epicentre).multiply(1, 0, 1);
            Vec3 outward = out.lengthSqr() > 1.0E-4 ? out.normalize() : Vec3.ZERO;
            Targeting.launch(e, outward.scale(0.45).add(0, ctx.knockback(), 0));
        }
        // With length 7 the sweep and slam radius is 3.2 + 1.05 = 4.25.
        QuakeDeflect.sweep(player, epicentre.add(0, 1.0, 0), 3.2 + length * 0.15);
        BlockImpactService.slam(ctx, epicentre, 3.2 + length * 0.15, 1.0);

        // Block damage around the epicentre.
        BlockImpactService.damage(ctx, ImpactShape.sphere(epicentre, 2.6),
                new Vec3(0, 1, 0), 1.0);

        // Pre-compute the destruction wavefront along all lines, ordered by
        // travel time so the crack "spreads" rather than appearing at once.
        record Target(float dist, BlockPos pos, float width) {}
        List<Target> targets = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        List<ImpactShape> cracks = new ArrayList<>();
        for (FissurePattern.Line line : FissurePattern.generate(seed, lines, length)) {
            // Capsule-shaped block damage along each segment of the line.
            for (int i = 0; i + 2 < line.size(); i += 2) {
                cracks.add(ImpactShape.capsule(
                        new Vec3(epicentre.x + line.x()[i], epicentre.y - 0.5, epicentre.z + line.z()[i]),
                        new Vec3(epicentre.x + line.x()[i + 2], epicentre.y - 0.5, epicentre.z + line.z()[i + 2]),
                        0.6 + 0.4 * line.width()));
            }
            for (int i = 0; i < line.size(); i++) {
                int bx = Mth.floor(epicentre.x + line.x()[i]);
                int bz = Mth.floor(epicentre.z + line.z()[i]);
                var s = TerrainDestruction.findSurface(level, bx, groundY, bz, 2, 4);
                // A surface shared by several lines is queued once, keeping the distance from the
                // first line that reached it.
                if (s == null || !seen.add(s)) continue;
                targets.add(new Target(line.dist()[i], s, line.width()));
            }
        }
        // Sorting by distance lets the spreading task consume targets with a single forward
        // cursor.
        targets.sort((a, b) -> Float.compare(a.dist, b.dist));
        if (!cracks.isEmpty()) {
            BlockImpactService.damage(ctx, ImpactShape.union(cracks),
                    new Vec3(0, 1, 0), 1.0);
        }
        boolean destruction = TerrainDestruction.destructionAllowed(level);
        float spread = (float) ctx.extra("spreadSpeed");
        float liftChance = (float) ctx.extra("liftChance");
        IntSet hit = new IntOpenHashSet();
        // The cast seed is mixed with a fixed constant so this stream is repeatable per cast yet
        // differs from other uses of the same seed.
        DeterministicRandom r = new DeterministicRandom(seed ^ 0xf155L);
        // A one-element array lets the lambda advance the cursor across ticks.
        int[] cursor = {0};
        ServerScheduler.schedule(level, 0, age -> {
            // Reach grows by spreadSpeed each tick: with 1.6, tick 0 reaches 1.6 blocks and tick 4
            // reaches 8.0.
            float reach = (age + 1) * spread;
            while (cursor[0] < targets.size() && targets.get(cursor[0]).dist <= reach) {
                Target t = targets.get(cursor[0]++);
                Vec3 top = Vec3.atBottomCenterOf(t.pos.above());
                // The tear chance is liftChance scaled by line width (0.7 × 0.5 = 0.35); when
                // destruction is off no random number is drawn here, so the later draws shift.
                if (destruction && r.chance(liftChance * t.width)) {
                    Vec3 velocity = new Vec3(r.signed(0.12f), 0.38 + r.nextFloat() * 0.40, r.signed(0.12f));
                    TerrainDestruction.tearOut(level, player, t.pos, velocity, ctx.budget(), cursor[0] * 2, true);
                }
                // The hit set keeps an entity from being damaged more than once across all crack
                // points of this slam; each hit deals 60% damage.
                for (Entity e : Targeting.inRadius(level, top.add(0, 0.8, 0), 1.6,
                        x -> !hit.contains(x.getId()) && Targeting.canPush(player, x))) {
                    hit.add(e.getId());
                    ctx.hurt(e, ctx.damage() * 0.6f);
                    Targeting.launch(e, new Vec3(r.signed(0.2f), ctx.knockback() * 0.8 + 0.2, r.signed(0.2f)));
                }
            }
            // The task ends when every target has been reached or after 60 ticks, and targets not
            // reached by then are dropped.
            return cursor[0] >= targets.size() || age > 60;
        });
    }

    /**
     * Cancels fall events while the stored tick has not passed, and drops the entry once it has
     * expired or the player is on the ground, so landing early clears immunity after this event.
     */
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Long until = SLAMMING.get(player.getUUID());
            if (until != null) {
                if (until >= player.level().getGameTime()) event.setCanceled(true);
                if (until < player.level().getGameTime() || player.onGround()) {
                    SLAMMING.remove(player.getUUID());
                }
            }
        }
    }
}
