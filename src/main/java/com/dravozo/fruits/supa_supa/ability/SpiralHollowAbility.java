/*
 * Runs a held saw spin that bores forward, cuts entities in a cone and shreds blocks.
 * onChannelStart sets the saw arms and animation and stores a fresh block budget for the player in
 * the static BUDGETS map. Each channelTick drains energy, moves a grounded user forward, and hits
 * entities every hit interval. It also shreds blocks through shred and a cone block impact, and
 * both draw on that same budget. onChannelEnd or forget removes the budget, so each cast gets its
 * own block and debris limits.
 */
package com.dravozo.fruits.supa_supa.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.registry.DFTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * SPIRAL HOLLOW : a held saw spin. While channelled, the user bores forward, the saw rings hit
 * entities in a cone ahead at a fixed interval, and blocks in front are shredded within a
 * per-cast budget.
 */
public class SpiralHollowAbility extends Ability {
  /**
   * One budget per caster, keyed by player UUID and shared across ticks of a cast. It is created
   * at channel start, recreated by channelTick if missing, and removed at channel end or by
   * forget.
   */
  private static final Map<UUID, CastBudget> BUDGETS = new HashMap<>();

  public SpiralHollowAbility() {
    super(SupaSupa.id("spiral_hollow"), CastType.HELD,
        AbilityStats.builder().energy(16).cooldown(120).mastery(5)
            .damage(2.6).range(4.2).knockback(0.12).blockDamage(true)
            .extra("maxSeconds", 4.0, 0.5, 20.0, "Longest Spiral Hollow spins in one go, seconds.")
            .extra("hitIntervalTicks", 3.0, 1.0, 20.0, "Ticks between two hits of the saw rings.")
            .extra("coneDegrees", 32.0, 5.0, 90.0, "Half-angle of the cone the rings cut, degrees.")
            .extra("advanceSpeed", 0.14, 0.0, 1.0, "How fast the user bores forward while spinning, blocks per tick.")
            .extra("drainPerSecond", 6.0, 0.0, 100.0, "Energy Spiral Hollow drains every second.")
            .extra("blocksPerTick", 3.0, 0.0, 64.0, "Most blocks the rings shred per tick.")
            .extra("maxBlocks", 80.0, 0.0, 1024.0, "Most blocks one Spiral Hollow shreds.")
            .build());
  }

  @Override
  public boolean coatable() {
    return true;
  }

  @Override
  public int maxChannelTicks() {
    // Converts seconds to ticks at 20 per second; the default 4.0 seconds gives 80 ticks.
    return (int) (config().extra("maxSeconds") * 20.0);
  }

  @Override
  public PhysicsProfile physics() {
    return PhysicsProfile.builder(defaults())
        .impact(PhysicsProfile.Impact.DIRECTIONAL)
        .force(0.15)
        .blockDamage(1.0)
        // The cone cut is applied by channelTick itself.
        .manual()
        .build();
  }

  @Override
  public void onChannelStart(AbilityContext ctx) {
    ServerPlayer player = ctx.player();
    BladeLimbs.arms(player, BladeLimbs.ArmMode.SAW, true, true, 0);
    ServerFx.animate(player, ctx.animation(SupaSupa.id("saw_stance")));
    // Replaces any leftover budget, so a new cast always starts with the full maxBlocks (default
    // 80) and the configured debris cap.
    BUDGETS.put(player.getUUID(), new CastBudget((int) ctx.extra("maxBlocks"),
        CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get()));
    ServerFx.sendNear(ctx.level(), SupaFx.SPIRAL, player.getId(), ctx.eye(), ctx.look(),
        ctx.range(), ctx.seed(), maxChannelTicks(), 64);
  }

  @Override
  public boolean channelTick(AbilityContext ctx, int ticks) {
    ServerPlayer player = ctx.player();
    PlayerFruitData data = ctx.data();
    // The per-tick drain is drainPerSecond / 20, so the default 6 costs 0.3 energy each tick.
    // Energy is clamped at 0, and the spin stops once it reaches 0; with free energy neither the
    // drain nor the stop applies.
    if (!AbilityManager.freeEnergy(player)) {
      data.setEnergy(Math.max(0f, data.energy() - (float) ctx.extra("drainPerSecond") / 20f));
      if (data.energy() <= 0f) {
        return false;
      }
    }
    ServerLevel level = ctx.level();
    Vec3 look = ctx.look();
    Vec3 flat = new Vec3(look.x, 0, look.z);
    // A nearly vertical look has almost no horizontal part, so it becomes zero instead of being
    // normalized from a near-zero length; forward boring then adds no horizontal motion.
    flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();

    // After a short wind-up, the spin carries the grounded user forward along the flat look direction.
    double advance = ctx.extra("advanceSpeed");
    // Forward motion starts only after tick 4 and only while grounded, so the spin cannot carry
    // the user through the air.
    if (advance > 0 && player.onGround() && ticks > 4) {
      Vec3 v = player.getDeltaMovement();
      // Only the horizontal velocity is replaced; the current vertical velocity is kept, so
      // falling and jumping still work.
      Targeting.moveSelf(player, new Vec3(flat.x * advance, v.y, flat.z * advance));
    }

    // Clamped to at least 1 so the modulo below never divides by zero; the default 3 hits on ticks
    // 0, 3, 6 and so on.
    int interval = Math.max(1, (int) ctx.extra("hitIntervalTicks"));
    // Hits and block cuts start 0.35 below eye height rather than at the eye.
    Vec3 from = ctx.eye().add(0, -0.35, 0);
    if (ticks % interval == 0) {
      double half = Math.toRadians(ctx.extra("coneDegrees"));
      for (Entity e : Targeting.inCone(level, from, look, ctx.range(), half,
          x -> Targeting.canHurt(player, x))) {
        // Clearing the hurt cooldown lets each interval's hit land even when the last hit was only
        // a few ticks ago.
        e.invulnerableTime = 0;
        if (ctx.hurt(e, ctx.damage())) {
          // Push the hit target along the look direction.
          Targeting.launch(e, e.getDeltaMovement().scale(0.3).add(look.scale(ctx.knockback())).add(0, 0.04, 0));
          ServerFx.sendNear(level, SupaFx.SPIRAL_BITE, e.getId(), e.getBoundingBox().getCenter(),
              look, 0f, e.getId(), 0, 48);
        }
      }
      // The grind sound plays every third hit interval, every 9 ticks with the default interval,
      // with a pitch between 0.9 and 1.1.
      if (ticks % (interval * 3) == 0) {
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
            SupaSounds.SPIRAL_GRIND.get(), SoundSource.PLAYERS, 0.5f, 0.9f + player.getRandom().nextFloat() * 0.2f);
      }
    }

    if (ctx.blockDamageAllowed()) {
      // Falls back to a new budget if none is stored for this player, so block damage always has a
      // limit.
      CastBudget budget = BUDGETS.computeIfAbsent(player.getUUID(),
          k -> new CastBudget((int) ctx.extra("maxBlocks"), CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get()));
      // Reach is 60% of range, capped at 2.6; the default range of 4.2 gives 2.52.
      int shredded = shred(level, player, from, look, Math.min(2.6, ctx.range() * 0.6),
          (int) ctx.extra("blocksPerTick"), budget);
      if (ticks % interval == 0) {
        // Broader block impact over a cone in front, once per hit interval.
        ImpactShape cone = ImpactShape.cone(from, look, Math.min(2.6, ctx.range() * 0.6),
                Math.toRadians(30));
        BlockImpactService.damage(ctx, cone, look, 0.5, true, budget);
        BlockImpactService.push(ctx, cone, look, 0.05);
      }
      if (shredded > 0 && ticks % 2 == 0) {
        // Debris effect in front of the user once blocks start giving.
        Vec3 at = from.add(look.scale(1.4));
        ServerFx.sendNear(level, SupaFx.SPIRAL_BITE, player.getId(), at, look, 1f, ctx.seed() + ticks, shredded, 48);
      }
    }
    return true;
  }

  /// Tears out up to perTick solid blocks in a cone ahead of from, nearest first, flinging each
  /// back toward the user. Returns how many blocks were torn out.
  public static int shred(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 look,
                          double reach, int perTick, CastBudget budget) {
    if (perTick <= 0 || !budget.hasBlocks()) {
      return 0;
    }
    List<BlockPos> candidates = new ArrayList<>();
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    // Scans a cube reaching r blocks each way from the block holding from; a reach of 2.52 gives r
    // = 3, which is 7^3 = 343 positions.
    int r = Mth.ceil(reach);
    BlockPos base = BlockPos.containing(from);
    for (int dx = -r; dx <= r; dx++) {
      for (int dy = -r; dy <= r; dy++) {
        for (int dz = -r; dz <= r; dz++) {
          pos.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
          Vec3 c = Vec3.atCenterOf(pos).subtract(from);
          double along = c.dot(look);
          // along is the block centre's projection on look; blocks nearer than 0.3 or past reach
          // along it are skipped.
          if (along < 0.3 || along > reach) {
            continue;
          }
          double off = c.subtract(look.scale(along)).length();
          // The allowed sideways distance widens with depth: 0.55 + 0.35 * along, so at along = 2
          // a block may sit up to 1.25 off the axis.
          if (off > 0.55 + along * 0.35) {
            continue;
          }
          BlockState state = level.getBlockState(pos);
          // Air, blocks tagged as resisting techniques, and blocks with no collision shape are
          // never torn out.
          if (state.isAir() || state.is(DFTags.RESISTS_TECHNIQUES)
              || state.getCollisionShape(level, pos).isEmpty()) {
            continue;
          }
          candidates.add(pos.immutable());
        }
      }
    }
    // Sorting nearest first makes the saw eat its way outward from the user.
    candidates.sort(Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(from)));
    int done = 0;
    for (BlockPos p : candidates) {
      // Stops at the per-tick limit or as soon as the shared budget has no blocks left.
      if (done >= perTick || !budget.hasBlocks()) {
        break;
      }
      // Each block is flung back against the look direction with a 0.2 upward kick and a small
      // random sideways spread.
      Vec3 fling = look.scale(-0.12).add((level.random.nextDouble() - 0.5) * 0.3, 0.2,
          (level.random.nextDouble() - 0.5) * 0.3);
      if (TerrainDestruction.tearOut(level, player, p, fling, budget, 4 + done, true, false)) {
        // Only successful tear-outs count, so a failed block does not use up this tick's
        // allowance.
        done++;
      }
    }
    return done;
  }

  @Override
  public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
    ServerPlayer player = ctx.player();
    BladeLimbs.clearArms(player, BladeLimbs.ArmMode.SAW);
    ServerFx.stopAnimation(player);
    // Dropping the budget here makes the next cast start with a full block allowance.
    BUDGETS.remove(player.getUUID());
  }

  /**
   * Removes a player's budget outside the channel-end path.
   */
  public static void forget(UUID player) {
    BUDGETS.remove(player);
  }
}
