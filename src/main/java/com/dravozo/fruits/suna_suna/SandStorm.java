package com.dravozo.fruits.suna_suna;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side sand storm: a column of sand rolling across the ground. Entities
 * inside the column are pulled in, spun and lifted; entities within the wider
 * pull radius are dragged toward the core.
 *
 * <p>It follows the surface as it rolls, dries the ground as it passes, and tears
 * blocks out of the terrain when block damage is enabled and allowed. When it
 * ends it throws everything it holds outward.
 */
public final class SandStorm {

    /** Height of the column above the ground. */
    public static final double HEIGHT = 20.0;
    /** Ticks over which the column grows in and fades out. */
    public static final int RISE = 20;

    /** Per-upgrade tuning. */
    public record Power(double radius, int life, double speed, double pull,
                        double lift, float damage, int hitInterval, double debrisPerSecond,
                        int dehydrateSeconds, double knockback, boolean blockDamage,
                        double pullRadius) {

        /** Constructor without an independent pull range: the pull radius
         *  defaults to the column radius. */
        public Power(double radius, int life, double speed, double pull, double lift,
                     float damage, int hitInterval, double debrisPerSecond,
                     int dehydrateSeconds, double knockback, boolean blockDamage) {
            this(radius, life, speed, pull, lift, damage, hitInterval, debrisPerSecond,
                    dehydrateSeconds, knockback, blockDamage, radius);
        }
    }

    private final ServerLevel level;
    private final ServerPlayer caster;
    private final Power power;
    private final long seed;
    private final double initial;

    /** The storm's own budget for the ground it dries. */
    private final CastBudget drying = Desiccation.budget();
    /** Budget for every block the storm moves, passed in by the cast. */
    private final CastBudget debris;
    private final RandomSource random;

    private double x;
    private double y;
    private double z;
    /** Entities carried in the column when last ticked. */
    private int held;

    public SandStorm(ServerLevel level, ServerPlayer caster, Vec3 at,
                     double headingRadians, Power power, CastBudget debris, long seed) {
        this.level = level;
        this.caster = caster;
        this.power = power;
        this.seed = seed;
        this.initial = headingRadians;
        this.debris = debris;
        this.random = RandomSource.create(seed);
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    /**
     * The storm's heading as a pure function of its age: two sine drifts around the
     * initial line of travel, so it meanders.
     */
    public static double heading(double initial, long seed, int t) {
        // Seed-derived phase makes every column roll a little differently without
        // any per-tick randomness.
        float toward = (seed & 0xFFFF) / 65536f * Mth.TWO_PI;
        // The low 16 bits of the seed set one phase and the next 16 bits the other, so both drifts
        // are fixed by the seed alone.
        float away = ((seed >>> 16) & 0xFFFF) / 65536f * Mth.TWO_PI;
        // Subtracting the sine at the phase makes both terms zero at t = 0, so heading(initial,
        // seed, 0) is exactly the initial heading.
        double sway = 0.7 * (Mth.sin(t * 0.035f + toward) - Mth.sin(toward));
        double drift = 0.35 * (Mth.sin(t * 0.083f + away) - Mth.sin(away));
        return initial + sway + drift;
    }

    /** 0→1→0 over the rise and the tail: the column grows in and dissolves at
     *  the end of its life. */
    public static float envelope(float t, int life) {
        // Rises over the first RISE ticks and falls over the last RISE ticks. With life 200: t 10
        // gives 0.5, t 100 gives 1, t 190 gives 0.5. If life is under 2 * RISE, the value never
        // reaches 1.
        return Mth.clamp(Math.min(t / RISE, (life - t) / (float) RISE), 0f, 1f);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** Entities caught in the column on the last tick. */
    public int held() {
        return held;
    }

    /**
     * Advance one server tick: move, follow the ground, pull and lift entities,
     * dry and erode the ground. Returns true once the storm should finish (caster
     * removed, or past its life).
     */
    public boolean tick(int age) {
        // Reaching life ends the storm on that tick. A removed caster ends it only from age 2 on.
        // blowApart always runs before returning true.
        if ((caster.isRemoved() && age > 1) || age >= power.life) {
            blowApart();
            return true;
        }

        double h = heading(initial, seed, age);
        x += Math.cos(h) * power.speed;
        z += Math.sin(h) * power.speed;
        // The storm rolls over the terrain it meets.
        double ground = SunaGround.surface(level, x, y, z, 3, 6);
        // NaN means no surface was found in the search window, so the storm keeps its previous
        // height.
        if (!Double.isNaN(ground)) {
            y = ground;
        }

        // The envelope is 0 at age 0 and at the end of life. The floor keeps the column at least a
        // quarter of its radius, e.g. radius 8 never drops below 2.
        float grown = Math.max(0.25f, envelope(age, power.life));
        double r = power.radius * grown;
        // The pull range never drops below the column radius, even when pullRadius is set smaller.
        double reach = Math.max(power.radius, power.pullRadius) * grown;
        Vec3 centre = new Vec3(x, y, z);
        // The interval is clamped to at least 1 so zero or negative values cannot divide by zero.
        // Age 0 never pulses. With interval 10, pulses land on ages 10, 20, 30 and so on.
        boolean pulse = age > 0 && age % Math.max(1, power.hitInterval) == 0;
        List<Entity> caught = caught(reach);
        held = 0;
        for (Entity e : caught) {
            double rx = e.getX() - x;
            double rz = e.getZ() - z;
            double d = Math.sqrt(rx * rx + rz * rz);
            // Within 0.4 of the axis the inward direction is zero, which avoids dividing by a
            // near-zero distance. Such entities get no pull and no swirl.
            Vec3 in = d < 0.4 ? Vec3.ZERO : new Vec3(-rx / d, 0, -rz / d);
            // The inward direction turned a quarter turn in the horizontal plane, giving the spin.
            Vec3 swirl = new Vec3(-in.z, 0, in.x);
            if (d > r) {
                // Outside the column but inside the pull range: dragged toward
                // the core, harder the closer it gets.
                double drag = 0.6 + 0.4 * (reach - d) / Math.max(0.5, reach - r);
                Targeting.launch(e, e.getDeltaMovement().scale(0.7)
                        .add(in.scale(power.pull * drag))
                        .add(swirl.scale(0.2 * drag)));
                continue;
            }
            held++;
            // Strength is 1.0 on the axis and 0.5 at the column edge. With r 6 and d 3 it is 0.75.
            double strength = 1.0 - 0.5 * d / Math.max(1.0, r);
            // Below the lift line entities are lifted; above it they sink slowly.
            double up = e.getY() < y + 9.0 ? power.lift * strength : -0.03;
            Vec3 v = e.getDeltaMovement().scale(0.55)
                    .add(in.scale(power.pull * strength))
                    .add(swirl.scale(0.55 * strength))
                    .add(0, up, 0);
            Targeting.launch(e, v);
            // Capping fall distance at 3 keeps carried entities from building up fall damage while
            // held.
            e.fallDistance = Math.min(e.fallDistance, 3.0F);
            if (pulse && e instanceof LivingEntity living && Targeting.canHurt(caster, e)) {
                // Clearing the hurt cooldown lets the pulse land even right after another hit.
                living.invulnerableTime = 0;
                // Dehydration is added only when the hit actually did damage: one level per pulse,
                // capped at amplifier 3.
                if (Targeting.hurt(caster, e, power.damage, SunaSuna.SAND_DAMAGE)
                        && power.dehydrateSeconds > 0) {
                    SunaEffects.dehydrate(living, power.dehydrateSeconds, 1, 3, caster);
                }
            }
        }

        // Every fifth tick the storm dries the ground and leaves beneath it, out
        // of its own budget.
        if (age % 5 == 0) {
            // Dries a disc at 0.8 of the current column radius, matching the disc that rip erodes.
            Desiccation.dry(level, caster, centre, r * 0.8, 0,
                    Desiccation.Options.SURFACE.withLeaves(), drying);
        }
        if (power.blockDamage && TerrainDestruction.destructionAllowed(level)) {
            rip(age, r);
        }
        whirlStructures(centre, reach, PhysicsProfile.Impact.TANGENTIAL, 0.05);
        return false;
    }

    /**
     * Pushes physics structures around the column, only while the physics world is
     * active and drag effects are enabled. Blocks may break only on a tangential
     * impact with block damage enabled and allowed.
     */
    private void whirlStructures(Vec3 centre, double r,
                                  PhysicsProfile.Impact impact, double share) {
        if (!PhysicsWorld.active() || !PhysicsConfig.DRAG_EFFECTS.get()) {
            return;
        }
        // With damage 6, knockback 1 and share 0.05: 40 * 12 * 0.5 * 0.05 = 12.
        double strength = 40.0 * (power.damage + 6.0 * power.knockback) * 0.5 * share;
        // Only tangential strikes can break blocks, so the radial burst from blowApart never does.
        double chance = impact == PhysicsProfile.Impact.TANGENTIAL && power.blockDamage
                && TerrainDestruction.destructionAllowed(level) ? 0.004 : 0.0;
        BlockImpactService.apply(new BlockImpactService.Strike(
                        caster, SunaSuna.ID, impact, strength, chance, false, debris, null),
                ImpactShape.cylinder(centre.add(0, -2, 0), Math.max(1.0, r), 22.0),
                new Vec3(0, 1, 0));
    }

    /** Entities inside the column's cylinder that the caster may push; players
     *  who use this fruit themselves are left out. */
    private List<Entity> caught(double r) {
        // The box reaches 2 blocks below the storm's y and HEIGHT above it.
        AABB box = new AABB(x - r, y - 2, z - r, x + r, y + HEIGHT, z + r);
        List<Entity> out = Targeting.inBox(level, caster, box, e ->
                Targeting.canPush(caster, e)
                        && !(e instanceof Player p && SunaSuna.isUser(p)));
        // The box was the broad phase; the funnel is a cylinder.
        out.removeIf(e -> Mth.square(e.getX() - x) + Mth.square(e.getZ() - z) > r * r);
        return out;
    }

    /** Tear blocks out of the column floor at debrisPerSecond, spread across ticks. */
    private void rip(int age, double r) {
        double perTick = power.debrisPerSecond / 20.0;
        // The difference of floors spreads fractional rates exactly. At 30 per second (1.5 per
        // tick) the ticks alternate 1 and 2 blocks, and age 0 tears 1.
        int count = (int) Math.floor(perTick * (age + 1)) - (int) Math.floor(perTick * age);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // sqrt keeps the eroded patch an even disc, not a bitten ring.
            double d = r * 0.8 * Math.sqrt(random.nextDouble());
            int bx = Mth.floor(x + Math.cos(a) * d);
            int bz = Mth.floor(z + Math.sin(a) * d);
            BlockPos surface = TerrainDestruction.findSurface(
                    level, bx, Mth.floor(y), bz, 2, 3);
            if (surface == null) {
                continue;
            }
            // Thrown along the spin and upward.
            Vec3 swirl = new Vec3(-Math.sin(a), 0, Math.cos(a));
            TerrainDestruction.tearOut(level, caster, surface,
                    swirl.scale(0.45).add(0, 0.85 + random.nextDouble() * 0.4, 0),
                    debris, i * 3);
        }
    }

    /** The storm ends: everything it was holding is thrown clear of the core. */
    private void blowApart() {
        Vec3 centre = new Vec3(x, y, z);
        for (Entity e : caught(power.radius)) {
            Vec3 out = e.position().subtract(centre).multiply(1, 0, 1);
            // An entity exactly on the axis is thrown along +x instead of getting a zero
            // direction.
            out = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
            // Uses the full base radius, not the grown one, and adds a fixed 0.5 upward.
            Targeting.launch(e, out.scale(power.knockback).add(0, 0.5, 0));
        }
        // Structures around the column are pushed outward as well.
        whirlStructures(centre, power.radius, PhysicsProfile.Impact.RADIAL, 0.8);
        ServerFx.sendNear(level, SunaFx.SABLES_END, caster.getId(), centre,
                Vec3.ZERO, (float) power.radius, seed, 0, 160);
        ServerFx.shake(level, centre, 0.3F, 40);
    }
}
