package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.fruits.suna_suna.Desiccation;
import com.dravozo.fruits.suna_suna.SunaEffects;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSuna;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Barjan</b> — the user throws a crescent of sand forward. The crescent
 * moves a fixed step every server tick and stops at the first wall.
 *
 * <p>Hits are found without a projectile entity: each tick the swept band
 * between the last and the new position is scanned, and every entity is hit
 * at most once per flight.</p>
 *
 * <p>Config: {@code speed} (blocks/tick), {@code span} (width of the
 * crescent), and {@code dehydrateSeconds} — Dehydrated applied to each
 * victim, stacking up to level III.</p>
 */
public class BarjanAbility extends SandTechnique {

    /** How far the crescent bows backwards between the centre and the tips, relative to its half-span. */
    public static final double BOW = 0.45;

    /**
     * Not read anywhere in this class; the crescent's backward bow uses BOW.
     */
    public static final double DEPTH = 0.45;

    public BarjanAbility() {
        super("barjan", CastType.INSTANT,
                AbilityStats.builder()
                        .energy(20).cooldown(80).mastery(3)
                        .damage(9).range(26).knockback(1.2).blockDamage(true)
                        .extra("speed", 2.2, 0.3, 4, "Speed of the crescent, blocks per tick.")
                        .extra("span", 9, 1, 16, "Width of the crescent from tip to tip.")
                        .extra("dehydrateSeconds", 6, 0, 60,
                                "Seconds of Dehydrated for whatever the crescent hits (stacks up to level III).")
                        .build());
    }

    /**
     * Directional impact along the throw; block impacts are applied manually
     * from the flight.
     */
    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(1.0)
                .blockDamage(0.2)
                .manual().build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();

        ServerFx.animate(player, ctx.animation(SunaSuna.id("barjan")));
        sandArm(player, 12);

        Vec3 look = ctx.look();
        double speed = ctx.extra("speed");
        double span = ctx.extra("span");
        // The crescent starts 0.8 below eye height and 1.4 blocks ahead along the look, so the
        // first sweep begins in front of the user.
        Vec3 start = player.getEyePosition().add(0.0, -0.8, 0.0).add(look.scale(1.4));
        // the crescent inherits the velocity of whatever is carrying the player
        Vec3 velocity = look.scale(speed).add(PhysicsWorld.carrierVelocity(player));
        // Flight length in ticks, counted at the configured speed only: range 26 at speed 2.2
        // gives ceil(11.8) = 12 ticks. Carrier velocity is not counted, so the distance flown can
        // differ from range.
        int lifetime = Mth.ceil(ctx.range() / speed);
        long seed = ctx.seed();

        ServerFx.sendNear(level, SunaFx.BARJAN, player.getId(),
                start, velocity, (float) span, seed, lifetime, 96.0);

        // Horizontal axis across the crescent, perpendicular to the throw.
        Vec3 dir = look;
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical throw has almost no horizontal part (squared length under 1.0E-4), so
        // the world x axis is used as the crescent's width axis instead.
        Vec3 side = flat.lengthSqr() < 1.0E-4
                ? new Vec3(1, 0, 0)
                : new Vec3(-flat.z, 0, flat.x).normalize();

        // A one-element array holds the crescent's position, so the per-tick callback can move it
        // on while the local stays effectively final.
        Vec3[] at = {start};
        // Ids already hurt on this flight; the set lives for every tick, so each entity is hit at
        // most once.
        IntSet struck = new IntOpenHashSet();
        // One set is passed to every tick's block strike for the whole flight.
        Set<UUID> structures = new HashSet<>();
        int seconds = (int) ctx.extra("dehydrateSeconds");
        // One drying budget is shared by every tick of this flight.
        CastBudget drying = Desiccation.budget();
        SandFlight flight = SandFlight.track(level, player, start, span * 0.5, seed,
                (float) span, 2);

        // Runs once per tick. Returning true ends the flight and returning false continues it; age
        // is compared with lifetime.
        ServerScheduler.schedule(level, 1, age -> {
            // If the user is gone, has changed level or the flight is broken, the flight ends
            // quietly, with no end effect and no further hits.
            if (player.isRemoved() || player.level() != level || flight.broken()) {
                flight.end();
                return true;
            }
            Vec3 from = at[0];
            Vec3 to = from.add(velocity);

            // Stop at the first wall.
            BlockHitResult wall = PhysicsWorld.clip(level,
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A wall cuts this tick's step short at the hit point, and later sweeps and drying use
            // that point.
            Vec3 end = wall.getType() == HitResult.Type.MISS ? to : wall.getLocation();

            double half = span * 0.5;

            // Blocks along the crescent from tip to tip take the impact, pushed along the throw.
            BlockImpactService.strike(ctx,
                    ImpactShape.capsule(end.add(side.scale(half)), end.add(side.scale(-half)), 1.2),
                    flat.normalize(), 1.0, structures);

            // Broad phase only: the step's box, widened by the half-span plus 1 and by 1.4 up and
            // down. sweeps() makes the exact test.
            AABB box = new AABB(from, end).inflate(half + 1, 1.4, half + 1);
            for (Entity e : Targeting.inBox(level, player, box, x -> Targeting.canHurt(player, x))) {
                // The band test comes before marking the entity, so an entity only near the band
                // stays hittable on a later tick.
                if (!sweeps(from, end, side, half, half * BOW, e)) continue;
                if (!struck.add(e.getId())) continue;
                // Knockback and Dehydrated follow only a hurt that landed.
                if (ctx.hurt(e, ctx.damage())) {
                    Targeting.launch(e, flat.normalize().scale(ctx.knockback()).add(0, 0.3, 0));
                    if (seconds > 0 && e instanceof LivingEntity living) {
                        SunaEffects.dehydrate(living, seconds, 1, 3, player);
                    }
                }
            }

            // Dry the ground under the crescent's path.
            double ground = SunaGround.surface(level, end.x, end.y, end.z, 0, 3);
            // NaN means no surface was found near the crescent, so nothing dries this tick.
            if (!Double.isNaN(ground)) {
                // Drying radius is half the half-span, capped at 2.5: span 9 gives 2.25, and span
                // 16 gives the cap.
                Desiccation.dry(level, player, new Vec3(end.x, ground, end.z),
                        Math.min(2.5, half * 0.5), 0.0, Desiccation.Options.SURFACE, drying);
            }

            // The position moves on before the end check, so the next tick sweeps from where this
            // one stopped.
            at[0] = end;
            flight.moveTo(end);
            // Ends on a wall hit or after the lifetime-th step (ages start at 0), sending the end
            // effect from the last point.
            if (wall.getType() != HitResult.Type.MISS || age + 1 >= lifetime) {
                flight.end();
                ServerFx.sendNear(level, SunaFx.BARJAN_END, player.getId(), end,
                        velocity, (float) span, seed, 0, 96.0);
                return true;
            }
            return false;
        });
    }

    /**
     * True when the crescent's band swept from {@code from} to {@code to}
     * passes through the entity: along the path (allowing for the backward
     * {@code bow}, which grows towards the tips), within the half-width, and
     * within the height band.
     */
    private static boolean sweeps(Vec3 from, Vec3 to, Vec3 side, double half, double bow, Entity e) {
        Vec3 c = e.getBoundingBox().getCenter();
        Vec3 path = to.subtract(from);
        double length = path.length();
        // A zero-length step leaves along as zero; the test then reduces to a region around from.
        Vec3 along = length < 1.0e-6 ? Vec3.ZERO : path.scale(1.0 / length);
        Vec3 rel = c.subtract(from);
        double a = rel.dot(along);
        double lateral = Math.abs(rel.dot(side));
        // Distance left after removing the parts along the path and across the crescent.
        double vertical = Math.abs(rel.subtract(along.scale(a)).subtract(side.scale(rel.dot(side))).length());
        double w = e.getBbWidth();
        // The crescent trails behind in proportion to the square of the lateral fraction. With
        // span 9, bow is 4.5 × 0.45 = 2.025: zero at the centre, about 0.51 at half reach, 2.025
        // at the tips.
        double trail = bow * Mth.square(Math.min(1.0, lateral / half));
        // Allow 0.8 plus the entity's width before and after the step, half its width across, and
        // 0.7 plus half its height vertically.
        return a >= -trail - 0.8 - w
                && a <= length - trail + 0.8 + w
                && lateral <= half + w * 0.5
                && vertical <= 0.7 + e.getBbHeight() * 0.5;
    }
}
