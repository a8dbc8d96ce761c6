/*
 * Implements a charged punch whose energy and cooldown grow linearly with charge, and whose
 * release scales cone length, angle, damage and knockback by charge. Release hurts and pushes
 * every pushable entity in the cone with a distance falloff, pushes loose blocks and runs the
 * deflect sweep. At or above the blockDamageCharge threshold, and only where destruction is
 * allowed, it sets a block budget, tears random blocks out of the cone through shatterCone, and
 * then damages blocks in the same cone.
 */
package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The signature quake punch: charged release rips a shockwave cone through everything ahead. */
public class KaishinAbility extends Ability {

    public KaishinAbility() {
        super(GuraGura.id("kaishin"), CastType.CHARGED,
                AbilityStats.builder()
                        .energy(14)
                        .cooldown(22)
                        .mastery(1)
                        .damage(11f)
                        .range(7.0f)
                        .knockback(1.5f)
                        .extra("chargeTicks", 36, 5, 200, "Ticks to reach a full charge.")
                        .extra("fullChargeExtraEnergy", 22, 0, 500, "Additional energy at full charge.")
                        .extra("fullChargeExtraCooldown", 60, 0, 2000, "Additional cooldown ticks at full charge.")
                        .extra("coneAngle", 28, 5, 80, "Half-angle of the shockwave cone in degrees.")
                        .extra("blockDamageCharge", 0.5, 0.0, 1.0, "Minimum charge (0-1) at which the punch tears out blocks.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(1.2)
                .blockDamage(0.6)
                .manual()
                .build();
    }

    @Override
    public int maxChargeTicks() {
        return (int) config().extra("chargeTicks");
    }

    /**
     * Energy rises linearly from 14 at no charge to 36 at full charge.
     */
    @Override
    public float energyCost(float charge) {
        return (float) (config().energyCost() + config().extra("fullChargeExtraEnergy") * charge);
    }

    @Override
    public int cooldownTicks(float charge) {
        // The cast to int truncates: half charge gives 22 + 30 = 52 ticks.
        return (int) (config().cooldownTicks() + config().extra("fullChargeExtraCooldown") * charge);
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerFx.animate(ctx.player(), ctx.animation(GuraGura.anim("kaishin_charge")));
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();
        Vec3 dir = ctx.look();
        Vec3 eye = ctx.eye();
        // The fist point, 0.3 below the eye and 0.7 ahead, is used only as the effect origin; hit
        // tests use the eye.
        Vec3 fist = eye.add(0, -0.3, 0).add(dir.scale(0.7));

        // From charge 0 to 1 the length goes 5.25 to 12.25, the half-angle 28° to 37.8°, damage 11
        // to 26.4 and knockback 1.2 to 3.0.
        float length = ctx.range() * (0.75f + charge);
        double halfAngle = Math.toRadians(ctx.extra("coneAngle") * (1.0 + 0.35 * charge));
        float damage = ctx.damage() * (1.0f + 1.4f * charge);
        float knockback = ctx.knockback() * (0.8f + 1.2f * charge);

        ServerFx.animate(player, ctx.animation(GuraGura.anim("kaishin_release")));
        ServerFx.send(player, GuraFx.KAISHIN, fist, dir, charge, ctx.seed(), Mth.floor(length * 16));

        for (Entity target : Targeting.inCone(level, eye, dir, length, halfAngle, e -> Targeting.canPush(player, e))) {
            double dist = target.position().distanceTo(eye);
            // Damage and push fall off linearly to 0.45 at the cone's tip; the 0.35 floor is
            // reached only if an entity's position lies beyond the length, e.g. dist 6 with length
            // 12 gives 0.725.
            float falloff = (float) Mth.clamp(1.0 - 0.55 * dist / length, 0.35, 1.0);
            ctx.hurt(target, damage * falloff);
            // The upward lift rises from 0.25 at no charge to 0.5 at full charge.
            Vec3 push = dir.scale(knockback * falloff).add(0.0, 0.25 + 0.25 * charge, 0.0);
            Targeting.launch(target, push);
        }

        // Push loose blocks along the cone.
        BlockImpactService.push(ctx, ImpactShape.cone(eye, dir, length, halfAngle), dir, 0.5 + charge);
        QuakeDeflect.sweep(player, ImpactShape.cone(eye, dir, length, halfAngle), dir);

        // Block destruction along the cone once the charge is high enough and destruction is allowed.
        if (charge >= ctx.extra("blockDamageCharge") && TerrainDestruction.destructionAllowed(level)) {
            float power = GuraGura.destruction(ctx.mastery());
            ctx.budget(GuraGura.blockBudget(power));
            // Higher mastery carves further.
            float reach = length * (float) Math.cbrt(power);
            shatterCone(ctx, eye, dir, reach, halfAngle, charge);
            BlockImpactService.damage(ctx, ImpactShape.cone(eye, dir, reach, halfAngle),
                    dir, 0.25 + 0.55 * charge);
        }
    }

    private void shatterCone(AbilityContext ctx, Vec3 eye, Vec3 dir, float length, double halfAngle, float charge) {
        DeterministicRandom r = new DeterministicRandom(ctx.seed() ^ 0x5eedL);
        // Basis perpendicular to the cone axis.
        Vec3 up = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up).normalize();
        Vec3 up2 = side.cross(dir).normalize();
        // Each sample is kept with probability 0.25 at no charge up to 0.8 at full charge.
        float chance = 0.25f + 0.55f * charge;

        // Slices are 0.6 apart starting 1.5 ahead; the budget is checked once per slice, so a
        // slice already started runs all its samples.
        for (float t = 1.5f; t <= length && ctx.budget().hasBlocks(); t += 0.6f) {
            double radius = t * Math.tan(halfAngle) * 0.85;
            // Samples grow with the slice's disc area: at a 28° half-angle and t = 5, radius ≈
            // 2.26, and ceil(5.1 × 1.4) + 1 = 9 samples.
            int samples = Mth.ceil(radius * radius * 1.4) + 1;
            for (int i = 0; i < samples; i++) {
                if (!r.chance(chance)) continue;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double rr = Math.sqrt(r.nextFloat()) * radius;
                double a = r.nextFloat() * Math.PI * 2;
                Vec3 point = eye.add(dir.scale(t))
                        .add(side.scale(Math.cos(a) * rr))
                        .add(up2.scale(Math.sin(a) * rr));
                BlockPos pos = BlockPos.containing(point);
                // Forward speed of torn blocks falls from 0.5 + 0.6 × charge near the eye to 0.5
                // at the far end.
                Vec3 velocity = dir.scale(0.5 + 0.6 * charge * (1.0f - t / length))
                        .add(r.signed(0.15f), 0.2 + r.nextFloat() * 0.3, r.signed(0.15f));
                TerrainDestruction.tearOut(ctx.level(), ctx.player(), pos, velocity, ctx.budget(),
                        r.nextInt(80), true);
            }
        }
    }
}
