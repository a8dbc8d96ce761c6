package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Charged sand wave that travels along the caster's horizontal facing.
 *
 * <p>On release the wave starts two blocks ahead of the caster on the ground
 * and steps {@code speed} blocks each tick, following the ground surface. It
 * ends when the ground runs out or after {@code range / speed} ticks. Each
 * step it hurts and dehydrates entities in its band (once per entity), launches
 * them along and up, carves a capsule of blocks at the crest and dries the
 * ground under it. Width, height, damage and knockback scale with the charge.
 * <ul>
 *   <li><b>speed</b> — wave blocks per tick.</li>
 *   <li><b>waveWidth</b> — wave width at full charge, blocks (60% at minimum).</li>
 *   <li><b>waveHeight</b> — wave height at full charge (half at minimum).</li>
 *   <li><b>dehydrateSeconds</b> — Dehydrated duration for whatever it strikes.</li>
 * </ul>
 */
public class SandTsunamiAbility extends SandTechnique {
    public SandTsunamiAbility() {
        super("sand_tsunami", CastType.CHARGED,
                AbilityStats.builder()
                        .energy(50).cooldown(400).mastery(7)
                        .damage(14.0).range(20.0).knockback(2.0).blockDamage(true)
                        .extra("speed", 0.7, 0.2, 2.0, "Speed of the wave, blocks per tick.")
                        .extra("waveWidth", 13.0, 3.0, 40.0, "Width of the wave at full charge (60 % of it at the lowest).")
                        .extra("waveHeight", 5.0, 1.0, 7.0, "Height of the wave at full charge (half of it at the lowest).")
                        .extra("dehydrateSeconds", 6.0, 0.0, 60.0, "Seconds of Dehydrated for whatever the wave strikes.")
                        .build());
    }

    @Override public PhysicsProfile physics() {
        // The wave loop in release() does the shaping and motion itself; the
        // profile only carries the defaults.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(1.2)
                .blockDamage(0.3)
                .manual() // the wave loop below owns shaping AND motion
                .build();
    }

    @Override public int maxChargeTicks() { return 40; }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerFx.animate(ctx.player(), ctx.animation(SunaSuna.id("sand_tsunami")));
        LogiaManager.partial(ctx.player(), 12, 15);
    }

    @Override
    public void onChargeTick(AbilityContext ctx, int ticks) {
        if (ticks % 10 == 0) LogiaManager.partial(ctx.player(), 12, 15);
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // Charge is floored at 0.2, so a quick tap still makes a wave. At charge 0.2 the width
        // factor below is 0.6 + 0.4 × 0.2 = 0.68, not 0.6.
        float charge = Math.max(0.2f, ctx.charge());
        ServerFx.animate(player, ctx.animation(SunaSuna.id("sand_tsunami_release")));
        LogiaManager.partial(player, 12, 14);

        // --- manual motion loop parameters, read once at release ------------
        double width = ctx.extra("waveWidth") * (0.6 + 0.4 * charge);
        // For example, waveHeight 5 gives 5 × (0.5 + 0.5 × 1) = 5 at full charge and 5 × 0.6 = 3
        // at the 0.2 floor.
        double height = ctx.extra("waveHeight") * (0.5 + 0.5 * charge);
        Vec3 dir = ctx.horizontalLook();
        // This is dir turned a quarter turn in the horizontal plane, with the same length. The
        // band test and the capsule ends measure across the wave along it.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double speed = ctx.extra("speed");
        Vec3 start = player.position().add(dir.scale(2.0));
        double ground = SunaGround.surface(level, start.x, player.getY(), start.z, 2, 4);
        Vec3 at = new Vec3(start.x, Double.isNaN(ground) ? player.getY() : ground, start.z); // stands on the ground, not on the user
        Vec3 velocity = dir.scale(speed);
        // With the defaults, 20 / 0.7 = 28.6, so the wave lives 29 ticks. speed is at least 0.2,
        // so this never divides by zero.
        int lifetime = Mth.ceil(ctx.range() / speed);    // about `range` blocks travelled
        long seed = ctx.seed();

        // Lifetime in the high bits, height in half-blocks (1..15) in the low four.
        int packed = lifetime * 16 + Mth.clamp(Math.round((float) height * 2f), 1, 15);
        // Height is clamped to 15 so it fits the low four bits without touching lifetime. For
        // example, lifetime 29 with height 5 packs as 29 × 16 + 10 = 474.
        ServerFx.sendNear(level, SunaFx.TSUNAMI, player.getId(), at, velocity, (float) width, seed, packed, 128);
        ServerFx.shake(level, at, 0.3f + 0.3f * charge, 40);

        // --- the loop ---------------------------------------------------------
        float damage = ctx.damage() * (0.5f + 0.5f * charge);
        int seconds = (int) ctx.extra("dehydrateSeconds");
        CastBudget drying = Desiccation.budget();
        // The lambda can only capture effectively final locals, so the moving position lives in a
        // one-slot array that each tick updates.
        Vec3[] pos = {at};
        IntSet struck = new IntOpenHashSet(); // one wound/launch per entity per cast
        // Structures already struck this cast, shared across all steps.
        Set<UUID> structures = new HashSet<>();
        double half = width * 0.5;
        // For example, height 5 gives 10 / 2 = 5.0. The Math.max keeps reach at half a block or
        // more even for a very low wave.
        double reach = Math.max(1, Math.round(height * 2.0)) / 2.0; // wave height rounded to half a block

        // Returning true ends the task and returning false runs it again next tick. age is
        // compared against lifetime below.
        ServerScheduler.schedule(level, 1, age -> {
            // Stop once the caster is gone or has left this level.
            if (player.isRemoved() || player.level() != level) return true;

            Vec3 cur = pos[0];
            Vec3 next = cur.add(velocity);
            // The surface search window grows with the wave: reach 5 searches ceil(3) = 3 blocks
            // around the current height.
            double floor = SunaGround.surface(level, next.x, cur.y, next.z, Mth.ceil(reach * 0.6), 4);
            if (Double.isNaN(floor)) {
                // The ground ran out: collapse where we stand.
                ServerFx.sendNear(level, SunaFx.TSUNAMI_END, player.getId(), cur, velocity, (float) width, seed, 0, 128);
                return true;
            }
            next = new Vec3(next.x, floor, next.z);

            // --- the crest strikes entities across the whole width
            AABB band = new AABB(next, next).inflate(half + 1.0, 0, half + 1.0)
                    .expandTowards(0, reach + 1.0, 0).move(0, -0.5, 0);
            // The box is axis-aligned and inflated equally on x and z, so it covers the crest at
            // any heading. The dot-product tests below trim it to the real band.
            for (Entity hit : Targeting.inBox(level, player, band, e -> Targeting.canPush(player, e))) {
                Vec3 local = hit.position().subtract(next);
                double forward = local.dot(dir);
                if (Math.abs(local.dot(side)) > half + hit.getBbWidth() * 0.5) continue; // beside the wave
                // The forward window is 3 blocks, more than one step at the largest speed of 2.0,
                // so an entity standing still cannot fall between two steps.
                if (forward < -2.0 || forward > 1.0) continue;                            // only the band at the crest counts
                // add returns false if the id is already in the set, so a later step never hits
                // the same entity again.
                if (!struck.add(hit.getId())) continue;

                if (hit instanceof LivingEntity victim && Targeting.canHurt(player, hit)) { // wound + Dehydrated
                    ctx.hurt(hit, damage);
                    if (seconds > 0) SunaEffects.dehydrate(victim, seconds, 1, 3, player);
                }
                // Launch: the wave's momentum takes the body up and along.
                Targeting.launch(hit, dir.scale(ctx.knockback() * (0.6 + 0.4 * charge))
                        .add(0, 0.45 + 0.1 * reach, 0));
            }

            // --- carve the arch at the crest --------------------------------
            Vec3 arch = next.add(0, reach * 0.5, 0);
            ImpactShape shape = ImpactShape.capsule(
                    arch.add(side.scale(half)), arch.add(side.scale(-half)), reach * 0.5 + 0.8);
            BlockImpactService.strike(ctx, shape, dir.add(0, 0.3, 0), 0.5 + 0.5 * charge, structures);
            // Dry the ground under the crest every 3 blocks across, sharing
            // one budget for the whole cast.
            for (int k = -((int) half); k <= (int) half; k += 3) {
                // k runs in steps of 3 from -floor(half) to floor(half). For example, half 6.5
                // gives the offsets -6, -3, 0, 3 and 6.
                Desiccation.dry(level, player, next.add(side.scale(k)), 1.8, 0, Desiccation.Options.SURFACE, drying);
            }

            pos[0] = next;
            // This is checked after the step has struck, carved and dried, so the last tick still
            // acts before the end effect is sent.
            if (age + 1 >= lifetime) {
                ServerFx.sendNear(level, SunaFx.TSUNAMI_END, player.getId(), next, velocity, (float) width, seed, 0, 128);
                return true;
            }
            return false;
        });
    }
}
