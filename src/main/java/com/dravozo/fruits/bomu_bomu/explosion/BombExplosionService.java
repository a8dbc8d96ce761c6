/*
 * Handles one bomb burst at a point by running its stages in a fixed order: a per-caster throttle,
 * the start-event veto, block selection by ray walk, terrain breaking, structure impact, fire,
 * entity damage and knockback, then a client effect packet. A single Explosion object is built
 * only as context for event hooks and resistance lookups. The entity list passed to the detonate
 * hook is the one later damaged, so changes other mods make to it take effect. Terrain and
 * structure breaking draw from one CastBudget, and terrain runs first. Throttle counters live in a
 * static map keyed by player UUID until forget or clear drops them.
 */
package com.dravozo.fruits.bomu_bomu.explosion;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.BombExplosionPayload;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.haki.HakiConfig;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.DebrisEntity;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuEvents;
import com.dravozo.fruits.bomu_bomu.BomuTriggers;
import com.dravozo.registry.DFDamageTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Runs Bomu Bomu explosions: block breaking, block-impact physics, fire, entity damage
 * and knockback, the client effect and the per-player throttle.
 *
 * <p>Pipeline at a burst point:</p>
 * <ol>
 *   <li>throttle the caster (the {@code maxExplosionsPerTickPerPlayer} setting)</li>
 *   <li>fire {@link net.neoforged.neoforge.event.EventHooks#onExplosionStart} so other
 *       mods get a veto</li>
 *   <li>build an {@link Explosion} and run the per-ray resistance algorithm to pick the
 *       blocks to break</li>
 *   <li>break terrain blocks, either outright for permanent craters or through
 *       {@link TerrainDestruction}</li>
 *   <li>carve structure hulls through {@link BlockImpactService}, sharing the same
 *       budget</li>
 *   <li>ignite fire, knock back / hurt entities, and broadcast a
 *       {@link BombExplosionPayload}</li>
 * </ol>
 */
public final class BombExplosionService {
    /** Outcome of one {@link #detonate} call, reported back to the caller. */
    public record Result(boolean cancelled, int blocks, int structureBlocks, int entitiesHit) {
        /**
         * Shared result for a burst stopped by the throttle or by an event veto; nothing was
         * broken or hit.
         */
        public static final Result CANCELLED = new Result(true, 0, 0, 0);
    }

    /** Per player explosion rate limit: [game tick, count this tick]. */
    private static final Map<UUID, long[]> RATE = new HashMap<>();

    /**
     * Used as the fallback when the given normal is near zero or an entity sits exactly at the
     * centre, and as the shard velocity for a block at the blast centre.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Detonates with an upward normal. */
    public static Result detonate(ServerLevel level, Vec3 center, ExplosionSpec spec, @Nullable ServerPlayer caster) {
        // Suits bursts with no known surface; the struck-block probe then looks straight down from
        // the centre.
        return detonate(level, center, UP, spec, caster);
    }

    /**
     * Detonates at {@code center}. {@code normal} is the surface normal, used to find the
     * struck block and to orient the structure impact.
     */
    public static Result detonate(ServerLevel level, Vec3 center, Vec3 normal, ExplosionSpec spec,
                                  @Nullable ServerPlayer caster) {
        // Only bursts with a caster are throttled. The slot is taken before the start event fires,
        // so a burst vetoed at that event still counts against the tick's limit.
        if (caster != null && !takeRate(caster, level.getGameTime())) return Result.CANCELLED;

        Ability ability = spec.ability();
        DamageSource source = DFDamageTypes.source(level, BomuBomu.EXPLOSION_DAMAGE, caster);
        // A caster is required for any block breaking, so caster-less bursts leave terrain and
        // structures undrilled and never start fires.
        boolean breakBlocks = caster != null && spec.blockDamageScale() > 0f
                && (ability == null || ability.config().blockDamage())
                && TerrainDestruction.destructionAllowed(level);

        // The explosion is never run itself; it carries the context for the event hooks
        // and the resistance checks, while the rays and damage are driven here.
        Explosion explosion = new Explosion(level, caster, source, null, center.x, center.y, center.z,
                spec.radius(), false, breakBlocks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, (Holder) SoundEvents.GENERIC_EXPLODE);
        // A true return cancels the burst before any block, entity or effect is touched.
        if (EventHooks.onExplosionStart(level, explosion)) return Result.CANCELLED;

        RandomSource random = level.random;
        if (breakBlocks) {
            // Ray strength is power times blockDamageScale; power 4 with scale 0.5 walks rays
            // starting near 2.
            explosion.getToBlow().addAll(rayBlocks(level, explosion, center,
                    spec.power() * spec.blockDamageScale(), random));
        }

        // Hand other mods the same damage list vanilla would build.
        double searchRadius = spec.radius() * 2;
        // The box reaches twice the radius and excludes the caster. Entities past 1.25 radius are
        // skipped later by the falloff check.
        List<Entity> affected = level.getEntities(caster, new AABB(
                center.x - searchRadius, center.y - searchRadius, center.z - searchRadius,
                center.x + searchRadius, center.y + searchRadius, center.z + searchRadius));
        // The list is handed over mutable and reused by hurtEntities, so entries added or removed
        // here change who is hit.
        EventHooks.onExplosionDetonate(level, explosion, affected, searchRadius);

        // The struck surface: the block just inside the surface, else a structure block
        // there, else the block below the burst. Only sent to the client effect.
        Vec3 n = normal.lengthSqr() < 1.0e-6 ? UP : normal.normalize();
        // Stepping 0.6 back against the normal lands inside the block whose face was struck rather
        // than in the air at the burst point.
        BlockState struck = level.getBlockState(BlockPos.containing(center.subtract(n.scale(0.6))));
        if (struck.isAir() && PhysicsWorld.active()) {
            List<StructureBlock> under = PhysicsWorld.blocksIn(level,
                    ImpactShape.sphere(center.subtract(n.scale(0.6)), 0.9), null, 1);
            // The query asks for at most one block, so the first structure block found near that
            // point supplies the state.
            if (!under.isEmpty()) struck = level.getBlockState(under.get(0).localPos());
        }
        if (struck.isAir()) struck = level.getBlockState(BlockPos.containing(center.x, center.y - 1, center.z));

        // One budget feeds both terrain and structures.
        int blocksCap = (int) BomuBomu.setting("maxBlocksPerExplosion");
        // Terrain breaks first, so a large crater can use up the block allowance before structures
        // get any. The debris cap is the smaller of the fruit setting and the core per-cast limit.
        CastBudget budget = new CastBudget(blocksCap,
                Math.min((int) BomuBomu.setting("maxDebrisPerExplosion"),
                        CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get()));

        // ---- terrain --------------------------------------------------------------
        int broken = breakBlocks ? breakTerrain(level, explosion, center, spec, caster, budget, random) : 0;

        // ---- structures -----------------------------------------------------------
        int structureBlocks = 0;
        if (caster != null && PhysicsWorld.active()) {
            PhysicsProfile profile = ability != null ? ability.physics() : PhysicsProfile.NONE;
            // Structure strength comes from the ability's physics profile applied to this burst's
            // damage and knockback; without an ability the NONE profile is used.
            double bite = profile.strength(spec.entityDamage(), spec.knockback());
            // Drill is zero whenever terrain breaking is off, so structures are then struck but
            // not carved.
            double drill = breakBlocks ? spec.blockDamageScale() * profile.blockDamage() : 0.0;
            structureBlocks = BlockImpactService.apply(new BlockImpactService.Strike(
                            caster, BomuBomu.ID, PhysicsProfile.Impact.RADIAL, bite, drill, true,
                            budget, BlockImpactService.Decal.SCORCH),
                    ImpactShape.sphere(center, spec.radius()), n);
            // Structures that were hit can catch fire as well.
            if (structureBlocks > 0 && spec.fireChance() > 0f && breakBlocks) {
                // Fire is attempted only after at least one structure block was hit, within 70% of
                // the blast radius, and draws from the same budget.
                BlockImpactService.ignite(caster, BomuBomu.ID,
                        ImpactShape.sphere(center, spec.radius() * 0.7), spec.fireChance(), budget);
            }
            // The trigger fires only when the burst actually drilled and removed four or more
            // structure blocks.
            if (structureBlocks >= 4 && drill > 0) BomuTriggers.SHIP_HOLE.get().trigger(caster);
        }

        // ---- fire -----------------------------------------------------------------
        if (breakBlocks && spec.fireChance() > 0f) igniteTerrain(level, center, spec, caster, random);

        // ---- entities -------------------------------------------------------------
        int hit = hurtEntities(level, explosion, center, spec, caster, ability, affected);

        // ---- client -----------------------------------------------------------------
        new BombExplosionPayload(center, n, spec.vfxProfile(), spec.power(),
                random.nextLong(), Block.getId(struck))
                .send(level, caster != null ? caster.getId() : -1);

        // broken counts only terrain blocks; structure blocks are reported separately.
        return new Result(false, broken, structureBlocks, hit);
    }

    // =============================================================================
    // Block rays
    // =============================================================================

    /**
     * The vanilla per-ray resistance walk that decides which blocks a blast destroys.
     * Rays stop at the world bounds.
     */
    static Set<BlockPos> rayBlocks(ServerLevel level, Explosion explosion, Vec3 c, float power, RandomSource random) {
        // Empty on zero or negative strength, so a zero blockDamageScale yields no blocks.
        Set<BlockPos> out = new HashSet<>();
        if (power <= 0f) return out;
        // The 16×16×16 lattice is walked, but only its outer shell gives directions: 4096 − 2744 =
        // 1352 rays.
        for (int x = 0; x < 16; ++x) {
            for (int y = 0; y < 16; ++y) {
                for (int z = 0; z < 16; ++z) {
                    // Interior cells are skipped; a ray comes only from a cell with some
                    // coordinate at 0 or 15.
                    if (x != 0 && x != 15 && y != 0 && y != 15 && z != 0 && z != 15) continue;
                    // Maps 0..15 onto −1..1, e.g. x = 0 gives −1 and x = 15 gives 1, before the
                    // vector is normalised to unit length.
                    double dx = x / 15.0 * 2.0 - 1.0;
                    double dy = y / 15.0 * 2.0 - 1.0;
                    double dz = z / 15.0 * 2.0 - 1.0;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    // Each ray gets its own random strength between 70% and 130% of power, which
                    // makes crater edges ragged.
                    float remaining = power * (0.7f + random.nextFloat() * 0.6f);
                    double sx = c.x, sy = c.y, sz = c.z;
                    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
                    // Every 0.3-block step costs 0.225 even through air, so with power 4 an
                    // unobstructed ray covers roughly 4 / 0.225 ≈ 17 steps, about 5.3 blocks.
                    for (; remaining > 0f; remaining -= 0.22500001f) {
                        at.set(sx, sy, sz);
                        // Leaving the world's height range ends the ray, so positions outside it
                        // are never sampled or added.
                        if (!level.isInWorldBounds(at)) break;
                        BlockState state = level.getBlockState(at);
                        FluidState fluid = level.getFluidState(at);
                        if (!state.isAir() || !fluid.isEmpty()) {
                            float resistance = Math.max(state.getExplosionResistance(level, at, explosion),
                                    fluid.getExplosionResistance(level, at, explosion));
                            // The stronger of block and fluid resistance is charged; a block with
                            // resistance 6 costs (6 + 0.3) × 0.3 = 1.89 on top of the step cost.
                            remaining -= (resistance + 0.3f) * 0.30000001f;
                        }
                        // Only non-air blocks the ray still has strength past are kept. Fluid-only
                        // cells weaken the ray but are never added.
                        if (remaining > 0f && !state.isAir()) out.add(at.immutable());
                        sx += dx * 0.3;
                        sy += dy * 0.3;
                        sz += dz * 0.3;
                    }
                }
            }
        }
        return out;
    }

    // =============================================================================
    // Terrain
    // =============================================================================

    private static int breakTerrain(ServerLevel level, Explosion explosion, Vec3 c, ExplosionSpec spec,
                                    ServerPlayer caster, CastBudget budget, RandomSource random) {
        // Copies the to-blow list, which event listeners may have changed, so sorting leaves the
        // explosion's own list untouched.
        List<BlockPos> blocks = new ArrayList<>(explosion.getToBlow());
        // Near rings pop first, like the real blast front.
        blocks.sort(Comparator.comparingDouble(pos -> pos.distToCenterSqr(c)));
        boolean permanent = BomuBomu.flag("permanentCraters");
        int broken = 0;
        for (BlockPos pos : blocks) {
            // Once the shared block allowance runs out, the remaining, farther blocks are left
            // standing.
            if (!budget.hasBlocks()) break;
            // Structure blocks are the impact service's business (drill + decal + their
            // own budget draw).
            if (PhysicsWorld.structureAt(level, pos) != null) continue;
            Vec3 at = Vec3.atCenterOf(pos);
            Vec3 out = at.subtract(c);
            // Shard speed grows toward the centre: with radius 4 and a block 2 away, outward speed
            // is 0.25 + 0.35 × 0.5 = 0.425, plus 0.25 upward.
            double dist = out.length();
            // Falling shards: up from the centre of the blast, out from off-centre hits.
            Vec3 fly = dist < 1.0e-3 ? UP.scale(0.4)
                    : out.scale(1.0 / dist).scale(0.25 + 0.35 * Math.max(0.0, 1.0 - dist / Math.max(1f, spec.radius())))
                          .add(0, 0.25, 0);
            if (permanent) {
                // Permanent craters: break the block outright instead of tearing it out.
                BlockState state = level.getBlockState(pos);
                // The permission check runs before the budget draw, so refused blocks use no
                // allowance.
                if (!TerrainDestruction.canAffect(level, caster, pos, state, true) || !budget.takeBlock()) continue;
                // Drop chance is 1 / radius, e.g. 25% at radius 4, so larger blasts drop a smaller
                // share of their blocks.
                if (CoreConfig.DROP_BLOCKS.get() && random.nextFloat() < 1f / Math.max(1f, spec.radius())) {
                    Block.dropResources(state, level, pos, null, caster, ItemStack.EMPTY);
                }
                // The block's own explosion handler removes it, letting blocks with custom
                // behaviour react as in a normal blast.
                state.onBlockExploded(level, pos, explosion);
                // A debris slot is drawn before the 60% roll, so when the roll fails that slot
                // stays spent.
                if (budget.takeDebris() && random.nextFloat() < 0.6f) {
                    level.addFreshEntity(new DebrisEntity(level, at.x, pos.getY(), at.z, state, fly));
                }
                broken++;
            } else if (TerrainDestruction.tearOut(level, caster, pos, fly, budget,
                    random.nextInt(40), true, false)) {
                broken++;
            }
        }
        return broken;
    }

    /** Sets random fires on air above solid blocks around the blast. */
    private static void igniteTerrain(ServerLevel level, Vec3 c, ExplosionSpec spec, ServerPlayer owner,
                                      RandomSource random) {
        // Rounding up the radius means fractional radii still get at least one block of spread.
        int radius = Mth.ceil(spec.radius());
        // Attempts scale with radius squared, e.g. radius 3 gives 27 tries; from radius 6 (108)
        // the cap of 96 applies.
        int tries = Math.min(96, radius * radius * 3);
        for (int i = 0; i < tries; i++) {
            // Samples a box around the centre whose vertical half-extent is 60% of the horizontal
            // one.
            BlockPos pos = BlockPos.containing(
                    c.x + (random.nextDouble() * 2 - 1) * radius,
                    c.y + (random.nextDouble() * 2 - 1) * radius * 0.6,
                    c.z + (random.nextDouble() * 2 - 1) * radius);
            // fireChance acts per try, and only air resting on a solid full block can be lit.
            if (random.nextFloat() < spec.fireChance() && level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                TerrainDestruction.ignite(level, owner, pos, random.nextInt(40));
            }
        }
    }

    // =============================================================================
    // Entities
    // =============================================================================

    private static int hurtEntities(ServerLevel level, Explosion explosion, Vec3 c, ExplosionSpec spec,
                                    @Nullable ServerPlayer caster, @Nullable Ability ability, List<Entity> affected) {
        // Per-player damage is capped by the ability's maxPlayerDamage setting; with no ability
        // players have no cap.
        double perPlayerCap = ability != null ? ability.config().extra("maxPlayerDamage") : Double.MAX_VALUE;
        // Haki coating needs a caster, a coatable ability and the caster currently coating
        // techniques; it is worked out once for the whole burst.
        boolean coat = caster != null && ability != null && ability.coatable()
                && HakiCombat.coatsTechnique(caster);
        DamageSource source = DFDamageTypes.source(level, BomuBomu.EXPLOSION_DAMAGE, caster);
        int hit = 0;
        for (Entity entity : affected) {
            // The caster, dead entities and spectators are never damaged or pushed by their own
            // burst.
            if (entity == caster || !entity.isAlive() || entity.isSpectator()) continue;
            if (entity instanceof AbilityEntity || entity instanceof DebrisEntity) continue;
            if (entity.ignoreExplosion(explosion)) continue;
            Vec3 body = new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
            double dist = body.distanceTo(c);
            // Knockback falloff reaches to 1.25 × radius, so entities just past the radius can
            // still be pushed though they take no damage.
            double falloff = 1.0 - dist / (spec.radius() * 1.25);
            if (falloff <= 0) continue;
            // Exposure is the share of the entity's box visible from the centre; fully hidden
            // entities are skipped entirely.
            float seen = Explosion.getSeenPercent(c, entity);
            if (seen <= 0) continue;

            // An immune player takes no damage but is still reported as absorbing the burst.
            boolean absorbed = entity instanceof Player p && BomuBomu.immune(p);
            // Damage falls off with distance to the rim and is scaled by exposure.
            double f = Math.max(0.0, 1.0 - dist / spec.radius());
            // Damage requires being inside the plain radius, a living target and positive
            // entityDamage.
            if (!absorbed && f > 0 && entity instanceof LivingEntity && spec.entityDamage() > 0) {
                // At half radius f = 0.5 gives (0.25 + 0.5) × 0.5 = 0.375 of entityDamage, scaled
                // by exposure; at the centre the factor is 1.
                float amount = (float) (spec.entityDamage() * (f * f + f) * 0.5 * seen);
                // The cap applies only to players, not other living entities.
                if (entity instanceof Player) amount = (float) Math.min(amount, perPlayerCap);
                // Counted as hit only when the damage call reports success.
                if (hurt(caster, entity, amount, source, coat)) hit++;
            }

            // Knockback: players get their new motion sent directly.
            if (absorbed) {
                // absorbed is true only for players, and this cast treats them as server-side
                // players.
                BomuEvents.absorbed((ServerPlayer) entity, c);
                // With the immunity knockback flag on, absorbing players are not pushed at all.
                if (BomuBomu.flag("immuneToKnockback")) continue;
            }
            // Caster-less bursts push everything that reached this point; with a caster, targeting
            // rules decide.
            if (caster != null && !Targeting.canPush(caster, entity)) continue;

            // Aims from the centre to eye height, so a burst at foot level tends to lift its
            // target.
            Vec3 dir = new Vec3(entity.getX() - c.x, entity.getEyeY() - c.y, entity.getZ() - c.z);
            if (dir.lengthSqr() < 1.0e-6) dir = UP;
            // Power combines knockback, distance falloff and exposure, then is cut by the target's
            // explosion knockback resistance.
            double power = spec.knockback() * falloff * seen;
            if (entity instanceof LivingEntity living) {
                power *= Math.max(0.0, 1.0 - living.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE));
            }
            // Dropped items are pushed at 60% strength.
            if (entity instanceof ItemEntity) power *= 0.6;
            // NeoForge's hook lets other mods alter the knockback.
            Vec3 v = EventHooks.getExplosionKnockback(level, explosion, entity,
                    dir.normalize().scale(power).add(0.0, power * 0.25, 0.0));
            // Vectors zeroed by resistance or by a hook are dropped so no needless motion update
            // is sent.
            if (v.lengthSqr() < 1.0e-8) continue;
            entity.setDeltaMovement(entity.getDeltaMovement().add(v));
            entity.hasImpulse = true;
            // Server players get their motion sent to their client at once; other entities are
            // flagged so the tracker syncs them.
            if (entity instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
            else entity.hurtMarked = true;
        }
        return hit;
    }

    /**
     * Sends damage through one of three routes: a plain hurt with no caster, a haki-coated
     * technique hit, or a normal caster hit.
     */
    private static boolean hurt(@Nullable ServerPlayer caster, Entity entity, float amount, DamageSource source,
                                boolean coat) {
        // Zero or negative amounts are never applied and never count as hits.
        if (amount <= 0) return false;
        if (caster == null) return entity.hurt(source, amount);
        if (coat) {
            // Coated hits multiply the amount by the configured haki ability multiplier inside the
            // technique wrapper.
            float mult = HakiConfig.ABILITY_MULTIPLIER.get().floatValue();
            return HakiCombat.techniqueHurt(caster,
                    () -> Targeting.hurt(caster, entity, amount * mult, BomuBomu.EXPLOSION_DAMAGE));
        }
        return Targeting.hurt(caster, entity, amount, BomuBomu.EXPLOSION_DAMAGE);
    }

    // =============================================================================
    // Rate limit
    // =============================================================================

    private static boolean takeRate(ServerPlayer caster, long now) {
        // Each UUID holds [tick last seen, bursts this tick]; a new entry starts at tick 0 with
        // count 0.
        long[] r = RATE.computeIfAbsent(caster.getUUID(), k -> new long[2]);
        // The count resets whenever a new game tick is seen, so the limit applies per tick.
        if (r[0] != now) {
            r[0] = now;
            r[1] = 0;
        }
        // With a setting of 3, the fourth burst in the same tick is refused and the count stays at
        // 3.
        if (r[1] >= (int) BomuBomu.setting("maxExplosionsPerTickPerPlayer")) return false;
        r[1]++;
        return true;
    }

    /** Forgets a player's throttle counter. */
    public static void forget(UUID player) {
        // Without this, entries stay in the map for every player who ever cast.
        RATE.remove(player);
    }

    /**
     * Drops every player's throttle state at once.
     */
    public static void clear() {
        RATE.clear();
    }

    /**
     * Static-only class; never instantiated.
     */
    private BombExplosionService() {
    }
}
