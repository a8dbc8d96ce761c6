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
import com.dravozo.fruits.uo_uo_seiryu.DragonHead;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Blast Breath.
 *
 * <p>Without a form variant it fires a single charged flame burst out of the
 * mouth. The Hybrid and Dragon forms hold a beam instead, whose duration and
 * length grow with the charge; the Dragon's beam is longer, wider and burns a
 * crater where it lands. Anything the flame reaches burns for a few seconds.
 */
public class BlastBreathAbility extends Ability {

    public BlastBreathAbility() {
        super(UoUoSeiryu.id("blast_breath"), CastType.CHARGED, AbilityStats.builder()
                .energy(18)
                .cooldown(140)
                .mastery(1)
                .damage(9)
                .range(9)
                .knockback(0.8)
                .blockDamage(true)
                .extra("minCharge", 0.35, 0.0, 1.0, "Charge used by a quick tap.")
                .extra("width", 1.0, 0.2, 6.0, "Half-width of the breath in blocks (x form range factor).")
                .extra("burnSeconds", 4.0, 0.0, 30.0, "Seconds targets keep burning.")
                .extra("hybridBeamTicks", 30.0, 5.0, 200.0, "Hybrid: beam duration at full charge.")
                .extra("dragonBeamTicks", 120.0, 5.0, 300.0, "Dragon: beam duration at full charge.")
                .extra("dragonBeamLength", 200.0, 10.0, 400.0, "Dragon: beam length in blocks at full charge.")
                .extra("beamBlocksPerTick", 2.0, 0.0, 16.0, "Hybrid: blocks torn up at the beam's end each tick.")
                .extra("dragonBlastRadius", 3.0, 1.0, 64.0, "Dragon: radius of the burnt crater where the beam lands (3: six blocks across).")
                .extra("dragonBlastDepth", 3.0, 1.0, 32.0, "Dragon: depth of that crater at its centre.")
                .extra("dragonBlastBlocksPerTick", 24.0, 1.0, 1024.0, "Dragon: blocks the crater takes each tick.")
                .extra("dragonBlastBlocks", 2000.0, 0.0, 100000.0, "Dragon: most blocks one breath may tear up (its own limit instead of maxBlocksPerCast).")
                .extra("groundFireChance", 0.35, 0.0, 1.0, "Chance for each scorched spot to catch fire (0: the breath sets no fire).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        // A sustained push along the flame; block damage is applied manually.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.SUSTAINED)
                .force(0.6)
                .blockDamage(0.5)
                .manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.FLAME_DAMAGE;
    }

    @Override
    public int maxChargeTicks() {
        return 30;
    }

    /** The hold pours into the breath as it builds, so a charged flame also costs more to fire. */
    @Override
    public float energyCost(float charge) {
        // A full charge costs twice the configured energy and no charge costs it once; with 18
        // energy, charge 0.5 costs 27.
        return config().energyCost() * (1f + charge);
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerFx.animate(ctx.player(), ctx.animation(UoUoSeiryu.anim("blast_breath")));
    }

    @Override
    public void release(AbilityContext ctx) {
        // A quick tap is lifted to minCharge, so at the default a release at charge 0.1 acts as
        // 0.35. Every scaling below assumes charge is at least this floor.
        float charge = Math.max(ctx.charge(), (float) ctx.extra("minCharge"));
        ServerFx.animate(ctx.player(), ctx.animation(UoUoSeiryu.anim("blast_breath")).withSuffix("_release"));
        // An empty variant is the plain burst. Any other variant gets a beam, and only "dragon"
        // gets the Dragon's sizes.
        if (ctx.variant().isEmpty()) {
            burst(ctx, charge);
        } else {
            beam(ctx, charge, "dragon".equals(ctx.variant()));
        }
    }

    // ---- Zoan flame burst -------------------------------------------------------

    private void burst(AbilityContext ctx, float charge) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 mouth = SeiryuCombat.mouth(player);
        // A quick tap barely reaches; a full charge fills the whole configured range.
        double reach = ctx.range() * (0.5 + 0.5 * charge);
        // The hit test and the effect both follow the head's aim.
        Vec3 look = DragonHead.aim(level, player, mouth, reach, 1f);
        Vec3 end = SeiryuCombat.rayEnd(level, player, mouth, look, reach);
        // The default width of 1.0 gives 0.74 at the 0.35 tap floor and 1.0 at full charge.
        double width = ctx.extra("width") * (0.6 + 0.4 * charge);

        for (Entity entity : SeiryuCombat.inCapsule(level, player, mouth, end, width)) {
            // The default damage of 9 gives 5.49 at charge 0.35 and 9 at full charge. Fire and
            // knockback only follow a hit that hurt accepted.
            if (ctx.hurt(entity, ctx.damage() * (0.4f + 0.6f * charge))) {
                entity.igniteForSeconds((float) ctx.extra("burnSeconds"));
                Targeting.launch(entity, look.scale(ctx.knockback() * charge).add(0, 0.2, 0));
            }
        }
        // Swat whatever stands in the bolt's lane. Charge is most of the swipe.
        BlockImpactService.push(ctx, ImpactShape.capsule(mouth, end, width), look, 0.4 + 0.6 * charge);

        ServerFx.send(player, SeiryuFx.BREATH, mouth, look, (float) mouth.distanceTo(end), ctx.seed(), 0);
        ServerFx.send(player, SeiryuFx.BREATH_IMPACT, end, look, 0.6f + charge, ctx.seed(), 0);
        // A near-full charge cuts a small crater where it lands; any charge scorches the ground there.
        if (charge >= 0.8f && !onWater(level, end)) {
            // The crater needs charge 0.8 or more. It and the scorch below are both skipped when a
            // fluid is just under the landing point.
            SeiryuCombat.crater(ctx, end, 1.2, 2, 0.3);
        }
        if (!onWater(level, end)) {
            SeiryuCombat.scorch(ctx, end, 1.5 + charge, 4, ctx.extra("groundFireChance"), 40);
        }
    }

    /**
     * Hybrid and Dragon breath: a held beam instead of a single burst. Its duration
     * and length follow the charge; the Dragon's beam also burns a crater where it lands.
     */
    private void beam(AbilityContext ctx, float charge, boolean dragon) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // A beam always lasts at least 8 ticks. A Hybrid tap gives round(30 × 0.35) = 11 ticks,
        // and a full Dragon charge gives 120.
        int ticks = Math.max(8, Math.round((float) ctx.extra(
                dragon ? "dragonBeamTicks" : "hybridBeamTicks") * charge));
        // The Dragon's length ignores the ability range. At the default 200 it is 148 blocks at
        // charge 0.35 and 200 at full charge.
        double range = (dragon ? ctx.extra("dragonBeamLength") : ctx.range()) * (0.6 + 0.4 * charge);
        double width = ctx.extra("width") * (dragon ? 2.2 : 1.4);
        // Size of the Dragon's crater where the beam lands, growing with the charge.
        double groundRadius = ctx.extra("dragonBlastRadius") * (0.5 + 0.5 * charge);
        double groundDepth = ctx.extra("dragonBlastDepth") * (0.5 + 0.5 * charge);
        int groundRate = (int) ctx.extra("dragonBlastBlocksPerTick");
        // Created once per beam and passed to every tick's blast call, so the crater work carries
        // over from tick to tick.
        Long2IntOpenHashMap marked = new Long2IntOpenHashMap();
        double groundFireChance = ctx.extra("groundFireChance");
        // The Dragon's beam gets its own block budget instead of `maxBlocksPerCast`.
        if (dragon) {
            // Only the Dragon replaces the cast's block budget; the Hybrid keeps the default one.
            ctx.budget((int) ctx.extra("dragonBlastBlocks"));
        }

        // Damage per hit; the per-entity throttle below limits hits to one every four ticks.
        float tickDamage = ctx.damage() * 0.3f;
        // The cast applies before the doubling, so 2.5 blocks per tick becomes 2, or 4 for the
        // Dragon.
        int blockRate = (int) ctx.extra("beamBlocksPerTick") * (dragon ? 2 : 1);

        // Keep the player busy for the whole beam, plus a little slack.
        AbilityManager.setBusy(player, ticks + 2);
        // One effect packet for the whole beam.
        Vec3 mouth = SeiryuCombat.mouth(player);
        ServerFx.send(player, SeiryuFx.BREATH, mouth,
                DragonHead.aim(level, player, mouth, range, 1f), (float) range, ctx.seed(), ticks);

        // Holds the beam tick of each entity's last hit. It lives as long as the beam does.
        Map<Entity, Integer> lastHit = new HashMap<>();
        ServerScheduler.schedule(level, 1, age -> {
            // Returning true ends the task. The beam stops when the caster dies, is removed or
            // changes level, and otherwise once age passes ticks.
            if (!player.isAlive() || player.isRemoved() || player.level() != level || age > ticks) {
                // The Dragon's animation is stopped once the beam has run its full course.
                if (dragon && age > ticks) {
                    ServerFx.stopAnimation(player);
                }
                return true;
            }
            Vec3 from = SeiryuCombat.mouth(player);
            Vec3 look = DragonHead.aim(level, player, from, range, 1f);
            Vec3 end = SeiryuCombat.rayEnd(level, player, from, look, range);

            for (Entity entity : SeiryuCombat.inCapsule(level, player, from, end, width)) {
                Integer last = lastHit.get(entity);
                // A target hit at age 5 is skipped at ages 6 to 8 and can be hit again at 9.
                if (last != null && age - last < 4) {
                    continue; // the stream lingers, it does not hammer one target every tick
                }
                // This is recorded before hurt is called, so a hit that hurt refuses still starts
                // the four-tick wait.
                lastHit.put(entity, age);
                if (ctx.hurt(entity, tickDamage)) {
                    entity.igniteForSeconds((float) ctx.extra("burnSeconds"));
                    Targeting.push(entity, look.scale(ctx.knockback() * 0.15));
                }
            }
            BlockImpactService.push(ctx, ImpactShape.capsule(from, end, width), look,
                    dragon ? 0.08 : 0.05);

            // Only when the beam hit something short of its full length.
            if (end.distanceToSqr(from) < range * range - 0.5) {
                // When the ray stops short of its full length, the beam is scorching whatever it
                // struck.
                double burn = dragon ? groundRadius : 1.4;
                if (!onWater(level, end)) {
                    if (dragon) {
                        // The Dragon flame bores a crater, a few blocks per tick.
                        SeiryuCombat.blast(ctx, end, burn, groundDepth,
                                groundRate, 0.6, marked, 200);
                    } else {
                        // The Hybrid's stream tears up a small crater at its end.
                        SeiryuCombat.crater(ctx, end, 1.4, blockRate, 0.45);
                    }
                    // The scorch reaches one block past the crater, or 2.4 blocks for the Hybrid.
                    SeiryuCombat.scorch(ctx, end, burn + 1.0, dragon ? 3 : 2, groundFireChance, dragon ? 200 : 40);
                }
                if (age % 4 == 0) {
                    // Impact effect for nearby players, tagged with the caster's id.
                    float size = dragon ? 2.2f + (float) burn * 0.12f : 1.4f;
                    ServerFx.sendNear(level, SeiryuFx.BREATH_IMPACT, player.getId(), end,
                            look, size, ctx.seed() + age, 1, dragon ? 256 : 96);
                }
            }
            // The shake fires every 10 ticks, even when the beam hits nothing.
            if (age % 10 == 0) {
                ServerFx.shake(level, end, dragon ? 0.5f : 0.3f, 24);
            }
            return false;
        });
    }

    private static boolean onWater(ServerLevel level, Vec3 at) {
        // The point is sampled 0.05 below, so a point resting on a fluid surface counts. Any fluid
        // counts, not only water.
        return !level.getFluidState(BlockPos.containing(at.x, at.y - 0.05, at.z)).isEmpty();
    }
}
