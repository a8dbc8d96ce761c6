package com.dravozo.core.physics;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.DebrisEntity;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.registry.DFTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side entry points for ability impacts on physics structures: impulses are routed
 * through {@link StructureForces}, enabled block damage and fire become queued block
 * removals and ignitions (drained per level per tick), and surface decals are sent via
 * {@link ServerFx}.
 *
 * <p>{@link AutoStrike} calls in here after every cast, so most abilities only declare their
 * physics in their {@code PhysicsProfile}. {@link #slam} additionally acts on the structure
 * the caster stands on.
 */
public final class BlockImpactService {

    /**
     * The state is captured when queued; the break is dropped if the cell no longer holds exactly
     * this state when the queue drains.
     */
    private record PendingBreak(@Nullable ServerPlayer caster, BlockPos pos, BlockState state,
                                Vec3 burst, boolean debris) {}

    /** Per-level FIFO of pending block removals, keyed per structure. */
    private static final Map<ServerLevel, Map<java.util.UUID, ArrayDeque<PendingBreak>>> PENDING =
            new HashMap<>();

    // ---- impulse layer -------------------------------------------------------------------

    /**
     * Impulse AND block damage from the ability's physics profile. Strength scales with the
     * cast's damage/knockback; block damage uses the profile's base chance, rolled per struck
     * block against its power; Armament-coated casts strike 30% harder.
     */
    public static int strike(AbilityContext ctx, ImpactShape shape, Vec3 dir) {
        // Power 1.0 keeps the full block chance, since block damage is scaled by min(1, power).
        return strike(ctx, shape, dir, 1.0);
    }

    /** As {@link #strike(AbilityContext, ImpactShape, Vec3)} with a power multiplier (charge). */
    public static int strike(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power) {
        return strike(ctx, shape, dir, power, null);
    }

    /** As {@link #strike(AbilityContext, ImpactShape, Vec3, double)} applying each structure at most once
     *  per {@code once} set. */
    public static int strike(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power,
                             @Nullable java.util.Set<java.util.UUID> once) {
        if (!PhysicsWorld.active()) return 0;
        PhysicsProfile p = ctx.ability().physics();
        // coat() returns 1.3 or 1.0, so anything above 1.0 means the cast is Armament-coated.
        boolean coated = coat(ctx) > 1.0;
        double strength = p.strength(ctx.damage(), ctx.knockback()) * power * coat(ctx);
        // Power above 1 raises the impulse but not the block chance. Example: base 0.4, power 0.5,
        // coated with a bonus of 0.3 gives 0.4 × 0.5 × 1.3 = 0.26.
        double block = ctx.blockDamageAllowed() ? p.blockDamage() * Math.min(1.0, power)
                * (coated ? 1.0 + PhysicsConfig.ARMAMENT_BLOCK_BONUS.get() : 1.0) : 0.0;
        // The profile's archetype picks the surface decal.
        return apply(new Strike(ctx.player(), ctx.fruit().id(), p.impact(), strength,
                block, true, ctx.budget(), decalOf(p)), shape, dir, once);
    }

    /** As {@link #strike(AbilityContext, ImpactShape, Vec3, double)} with explicit strength, block
     *  chance and budget, for callers without an AbilityContext. */
    public static int strike(ServerPlayer caster, Ability ability, ImpactShape shape, Vec3 dir,
                             double strength, double blockChance, CastBudget budget,
                             @Nullable java.util.Set<java.util.UUID> once) {
        if (!PhysicsWorld.active()) return 0;
        PhysicsProfile p = ability.physics();
        // Without a context, block damage is gated by the ability's config and the level's
        // destruction rule, and strength is used as given, with no coating factor.
        double block = ability.config().blockDamage()
                && TerrainDestruction.destructionAllowed(caster.serverLevel()) ? blockChance : 0.0;
        return apply(new Strike(caster, ability.fruit().id(), p.impact(), strength, block,
                true, budget, decalOf(p)), shape, dir, once);
    }

    /** Impulse-only from a cast context at the profile's archetype. */
    public static int push(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power) {
        return push(ctx, shape, dir, power, ctx.ability().physics().impact());
    }

    /** Impulse-only from a cast context at an explicit archetype (no block damage). A {@code TANGENTIAL}
     *  archetype is the drag effect and is honored only when {@code drag_effects} is on. */
    public static int push(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power,
                           PhysicsProfile.Impact impact) {
        if (!PhysicsWorld.active() || impact == PhysicsProfile.Impact.NONE) return 0;
        // The TANGENTIAL drag push returns 0 here rather than falling back to another archetype.
        if (impact == PhysicsProfile.Impact.TANGENTIAL && !PhysicsConfig.DRAG_EFFECTS.get()) return 0;
        double strength = ctx.ability().physics().strength(ctx.damage(), ctx.knockback()) * power * coat(ctx);
        return apply(new Strike(ctx.player(), ctx.fruit().id(), impact, strength, 0.0, true, ctx.budget(), decalOf(impact)), shape, dir);
    }

    // ---- block damage and fire -----------------------------------------------------------

    /** Block damage ONLY from a cast context: chance = profile base × min(1, {@code power}), with
     *  the Armament bonus for coated casts. */
    public static int damage(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power) {
        return damage(ctx, shape, dir, power, true, ctx.budget());
    }

    /** As the context overload with an explicit hardness mode and the {@code budget} to charge. */
    public static int damage(AbilityContext ctx, ImpactShape shape, Vec3 dir, double power,
                             boolean anyHardness, CastBudget budget) {
        if (!PhysicsWorld.active() || !ctx.blockDamageAllowed()) return 0;
        double block = ctx.ability().physics().blockDamage() * Math.min(1.0, power)
                * (coat(ctx) > 1.0 ? 1.0 + PhysicsConfig.ARMAMENT_BLOCK_BONUS.get() : 1.0);
        if (block <= 0) return 0;
        // No impulse strength and no decal; only the block-damage roll in apply gives this call
        // its effect.
        return apply(new Strike(ctx.player(), ctx.fruit().id(), PhysicsProfile.Impact.NONE,
                0.0, block, anyHardness, budget, null), shape, dir);
    }

    /** Ignite flammable structure blocks in a shape, chance-gated per block by the block's power. */
    public static int ignite(AbilityContext ctx, ImpactShape shape, double chance) {
        return PhysicsWorld.active() && ctx.blockDamageAllowed()
                ? ignite(ctx.player(), ctx.fruit().id(), shape, chance, ctx.budget()) : 0;
    }

    /** Ground slam: radial push on structures in the sphere, plus — on the structure the caster
     *  stands on — a downward impulse under the feet and a dent decal. */
    public static void slam(AbilityContext ctx, Vec3 at, double radius, double power) {
        if (!PhysicsWorld.active()) return;
        // Every allowed structure in the sphere gets the radial push, pointed downward.
        push(ctx, ImpactShape.sphere(at, radius), new Vec3(0, -1, 0), power, PhysicsProfile.Impact.RADIAL);
        ServerPlayer player = ctx.player();
        PhysicsStructure under = PhysicsWorld.structureUnder(player);
        if (under != null && PhysicsConfig.IMPULSES.get()
                && PhysicsConfig.enabledFor(ctx.fruit().id()) && allowed(player, under)) {
            // Half the profile strength, without the coating factor that the push above received.
            double j = ctx.ability().physics().strength(ctx.damage(), ctx.knockback()) * 0.5
                    * power * PhysicsConfig.IMPULSE_MULTIPLIER.get();
            Vec3 feet = player.position();
            double got = StructureForces.apply(under, feet, new Vec3(0, -j, 0));
            // Sampled 0.3 below the feet so the local cell is the floor block rather than the air
            // the feet occupy.
            BlockPos local = BlockPos.containing(under.toLocal(feet.add(0, -0.3, 0)));
            // Impact effects only when the impulse took hold; the dent is stamped regardless.
            if (got > 0) StructureForces.impactFx(player.serverLevel(), under, local, feet, new Vec3(0, -1, 0), got);
            decal(player.serverLevel(), under, local, under.dirToLocal(new Vec3(0, 1, 0)),
                    Decal.DENT, (float) Math.min(4.0, 1.0 + radius * 0.3));
        }
    }

    /** Stamp a decal on the first structure block found in the shape. No-op over terrain. */
    public static void mark(ServerPlayer caster, ImpactShape shape, Vec3 facing, Decal kind, float size) {
        if (!PhysicsWorld.active()) return;
        // Passes no allowed() filter, so the mark may land on any structure, not only ones the
        // caster may strike.
        java.util.List<StructureBlock> top = PhysicsWorld.blocksIn(caster.serverLevel(), shape, null, 1);
        if (top.isEmpty()) return;
        StructureBlock b = top.get(0);
        decal(caster.serverLevel(), b.structure(), b.localPos(),
                b.structure().dirToLocal(facing), kind, size);
    }

    // ---- internals -----------------------------------------------------------------------

    private static double coat(AbilityContext ctx) {
        // Only coatable abilities used while the caster's Haki coats techniques get the 1.3
        // factor.
        return ctx.ability().coatable() && HakiCombat.coatsTechnique(ctx.player())
                ? 1.3 : 1.0;
    }

    /** Surface mark matching a profile's archetype; null leaves no mark. */
    private static @Nullable Decal decalOf(PhysicsProfile p) {
        return decalOf(p.impact());
    }

    /** As {@link #decalOf(PhysicsProfile)} for an explicit archetype. */
    private static @Nullable Decal decalOf(PhysicsProfile.Impact impact) {
        return switch (impact) {
            case DIRECTIONAL -> Decal.CRACK;    // cuts/shots crack the struck face
            case RADIAL -> Decal.RING;          // pulses leave a ring
            default -> null;
        };
    }

    /** Surface mark kinds; the ordinal is sent to clients. */
    public enum Decal { CRACK, SCORCH, LIGHTNING, SAND, HAKI, RING, DENT }

    /** One shot's resolved parameters. */
    public record Strike(ServerPlayer caster, @Nullable ResourceLocation fruit, PhysicsProfile.Impact impact,
                         double strength, double blockChance, boolean anyHardness,
                         CastBudget budget, @Nullable Decal decal) {}

    /** As {@link #apply(Strike, ImpactShape, Vec3, java.util.Set)} without structure dedup. */
    public static int apply(Strike s, ImpactShape shape, Vec3 dir) {
        return apply(s, shape, dir, null);
    }

    /** Applies a strike to every allowed structure block in the shape. A structure whose id is
     *  already in {@code once} is skipped; struck structures are added to it. */
    public static int apply(Strike s, ImpactShape shape, Vec3 dir,
                            @Nullable java.util.Set<java.util.UUID> once) {
        if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(s.fruit())) return 0;
        ServerPlayer caster = s.caster();
        ServerLevel level = caster.serverLevel();
        // At most 4096 blocks per strike, taken only from structures the caster is allowed to
        // touch.
        List<StructureBlock> blocks = PhysicsWorld.blocksIn(level, shape, st -> allowed(caster, st), 4096);
        if (blocks.isEmpty()) return 0;

        // Group the struck blocks by structure and strike each structure once.
        Map<java.util.UUID, List<StructureBlock>> byStructure = new LinkedHashMap<>();
        java.util.Set<java.util.UUID> skipped = new java.util.HashSet<>();
        for (StructureBlock b : blocks) {
            byStructure.computeIfAbsent(b.structure().id(), k -> new ArrayList<>()).add(b);
        }
        for (List<StructureBlock> part : byStructure.values()) {
            PhysicsStructure structure = part.get(0).structure();
            // Set.add returns false for an id already present, so one set shared across several
            // calls strikes each structure once.
            if (once != null && !once.add(structure.id())) { skipped.add(structure.id()); continue; } // already struck for this set
            StructureForces.strike(caster, structure, part, shape, dir, s.impact(), s.strength());
            // One decal per structure, on its first struck block, facing back along the strike;
            // size grows with the number of struck blocks.
            if (s.decal() != null) {
                StructureBlock top = part.get(0);
                decal(level, structure, top.localPos(), structure.dirToLocal(dir.scale(-1)),
                        s.decal(), (float) Math.min(4.0, 0.8 + part.size() * 0.05));
            }
        }

        // Block damage: each struck block rolls against the chance scaled by its power.
        if (s.blockChance() > 0 && PhysicsConfig.BLOCK_DAMAGE.get()) {
            // Each block breaks with probability factor × its power. Example: chance 0.3,
            // multiplier 1.0, power 0.5 gives 0.15.
            double factor = s.blockChance() * PhysicsConfig.BLOCK_DAMAGE_MULTIPLIER.get();
            // A zero direction yields bursts that only rise.
            Vec3 d = dir.lengthSqr() < 1.0E-8 ? Vec3.ZERO : dir.normalize();
            for (StructureBlock b : blocks) {
                if (skipped.contains(b.structure().id())) continue;
                if (caster.getRandom().nextDouble() < factor * b.power()) {
                    // Power 1 flings the block 0.5 along the strike plus 0.2 upward.
                    Vec3 burst = d.scale(0.25 + 0.25 * b.power()).add(0, 0.2, 0);
                    queueBreak(level, caster, b.structure(), b.localPos(), burst, s.anyHardness(), s.budget());
                }
            }
        }
        // Counts blocks found in the shape, not blocks broken, and includes structures skipped by
        // the once set.
        return blocks.size();
    }

    /**
     * Impulse from an entity source with a caller-supplied strength and archetype: no block
     * damage, no decal. A non-positive {@code strength} or a NONE impact no-ops.
     *
     * @return how many struck blocks the impulse was applied to (0 off-structure / disabled)
     */
    public static int pushFrom(Entity source, ImpactShape shape, Vec3 dir,
                               double strength, PhysicsProfile.Impact impact) {
        if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(null)
                || strength <= 0 || impact == PhysicsProfile.Impact.NONE) return 0;
        // An empty result needs no early return: nothing is struck and 0 comes back.
        List<StructureBlock> blocks = PhysicsWorld.blocksIn(source.level(), shape,
                st -> allowed(source, st), 4096);
        Map<java.util.UUID, List<StructureBlock>> byStructure = new LinkedHashMap<>();
        for (StructureBlock b : blocks) {
            byStructure.computeIfAbsent(b.structure().id(), k -> new ArrayList<>()).add(b);
        }
        for (List<StructureBlock> part : byStructure.values()) {
            StructureForces.strike(source, part.get(0).structure(), part, shape, dir, impact, strength);
        }
        return blocks.size();
    }

    /** May this caster touch the structure? Never one holding an unbreakable block; otherwise any
     *  structure when the config allows it, else only the one the caster stands on. */
    public static boolean allowed(Entity caster, PhysicsStructure s) {
        // Checked first, so an unbreakable block protects the structure even when other players'
        // structures are open.
        if (holdsUnbreakable(s)) return false;
        if (PhysicsConfig.OTHER_PLAYERS_STRUCTURES.get()) return true;
        PhysicsStructure under = PhysicsWorld.structureUnder(caster);
        return under != null && under.id().equals(s.id());
    }

    /** Whether the structure holds an unbreakable Poneglyph block. Structures larger than
     *  65536 block cells are not scanned. Cached for 200 ticks per structure. */
    private static final Map<java.util.UUID, long[]> UNBREAKABLE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    public static boolean holdsUnbreakable(PhysicsStructure s) {
        long now = s.level().getGameTime();
        long[] hit = UNBREAKABLE_CACHE.get(s.id());
        // Cached verdicts last 200 ticks, so a newly placed unbreakable block can go unseen that
        // long.
        if (hit != null && now - hit[0] < 200) return hit[1] != 0;
        AABB b = s.localBounds();
        boolean found = false;
        // Bounds are inclusive, hence +1 per axis. Extents of 39 give 40³ = 64000 cells and are
        // scanned; extents of 40 give 68921 and are not, and count as holding none.
        if ((b.getXsize() + 1) * (b.getYsize() + 1) * (b.getZsize() + 1) <= 65536) {
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY, b.minZ),
                    BlockPos.containing(b.maxX, b.maxY, b.maxZ))) {
                if (s.level().getBlockState(pos).is(Poneglyphs.UNBREAKABLE)) { found = true; break; }
            }
        }
        // The verdict is cached even when the scan was skipped for size.
        UNBREAKABLE_CACHE.put(s.id(), new long[]{now, found ? 1 : 0});
        return found;
    }

    /** Gated single-block break: config, structure access, breakability and the caster's budget
     *  all apply. Without a {@code velocity} the block pops slightly upward. */
    public static boolean breakStructureBlock(ServerLevel level, ServerPlayer caster,
                                              PhysicsStructure s, BlockPos pos, @Nullable Vec3 velocity,
                                              CastBudget budget, boolean anyHardness) {
        if (!PhysicsConfig.enabledFor(null) || !PhysicsConfig.BLOCK_DAMAGE.get()
                || !allowed(caster, s)) return false;
        // Without a velocity the block pops 0.2 upward.
        return queueBreak(level, caster, s, pos,
                velocity != null ? velocity : new Vec3(0, 0.2, 0), anyHardness, budget);
    }

    /** Put one block on the pending list — IF it may be broken and the caster's budget can pay.
     *  Returns whether the queue took it. Each structure's queue is drained in insertion order. */
    public static boolean queueBreak(ServerLevel level, ServerPlayer caster, PhysicsStructure s,
                                     BlockPos pos, Vec3 burst, boolean anyHardness, CastBudget budget) {
        BlockState state = level.getBlockState(pos);
        // canBreak runs before any budget call, so a refused block costs nothing; the budget
        // checks short-circuit in this order.
        if (!canBreak(level, caster, s, pos, state, anyHardness) || !budget.hasBlocks()
                || !budget.takeStructureBlock() || !budget.takeBlock()) return false;
        // Debris is optional; without it the break becomes a particle burst.
        boolean debris = budget.takeDebris();
        PENDING.computeIfAbsent(level, k -> new HashMap<>())
                .computeIfAbsent(s.id(), k -> new ArrayDeque<>())
                .add(new PendingBreak(caster, pos.immutable(), state, burst, debris));
        return true;
    }

    /**
     * May the caster alter this cell outside the breakability rules of {@link #canBreak}? Only
     * unbreakable Poneglyph blocks, interaction protection and a cancelled break event stop it.
     */
    public static boolean mayAlter(ServerLevel level, ServerPlayer caster, PhysicsStructure s, BlockPos pos) {
        // Ignores hardness, fluids, block entities and the immunity tag; only the checks below
        // apply.
        BlockState state = level.getBlockState(pos);
        if (state.is(Poneglyphs.UNBREAKABLE)) return false;
        // Positions are structure-local, so protection is checked at the cell centre's world
        // position.
        if (!level.mayInteract(caster, BlockPos.containing(s.toWorld(Vec3.atCenterOf(pos))))) return false;
        var event = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, caster);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /** Whether a strike may break this block: not air, fluids, block entities, immune or
     *  unbreakable blocks, nor unbreakable hardness, and only where the caster may interact and
     *  the break event is not cancelled. */
    public static boolean canBreak(ServerLevel level, ServerPlayer caster, PhysicsStructure s,
                                   BlockPos pos, BlockState state, boolean anyHardness) {
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()
                || state.is(DFTags.DESTRUCTION_IMMUNE) || state.is(Poneglyphs.UNBREAKABLE)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // With anyHardness only the resists_techniques tag stops the break;
        // otherwise the configured hardness cap does.
        if (hardness < 0) return false;
        // With anyHardness, the configured hardness cap is never consulted.
        if (anyHardness
                ? state.is(DFTags.RESISTS_TECHNIQUES)
                : (double) hardness > CoreConfig.MAX_BLOCK_HARDNESS.get()) return false;
        if (!level.mayInteract(caster, BlockPos.containing(s.toWorld(Vec3.atCenterOf(pos))))) return false;
        var event = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, caster);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * Flammable structure blocks in a shape catch fire, each with probability
     * {@code chance × power}. Requires block damage and terrain destruction to be enabled.
     */
    public static int ignite(ServerPlayer caster, @Nullable ResourceLocation fruit, ImpactShape shape,
                             double chance, CastBudget budget) {
        if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(fruit)
                || !PhysicsConfig.BLOCK_DAMAGE.get()
                || !TerrainDestruction.destructionAllowed(caster.serverLevel())) return 0;
        ServerLevel level = caster.serverLevel();
        int lit = 0;
        // At most 256 blocks are tried per call.
        for (StructureBlock b : PhysicsWorld.blocksIn(level, shape, st -> allowed(caster, st), 256)) {
            // The chance roll comes before the flammability check, so non-flammable blocks still
            // consume rolls.
            if (caster.getRandom().nextDouble() >= chance * b.power()) continue;
            if (!b.state().isFlammable(level, b.localPos(), Direction.UP)) continue;
            if (igniteNear(level, caster, b.structure(), b.localPos(), budget)) lit++;
        }
        return lit;
    }

    /**
     * Place fire in the first air cell above or beside the block (not below) where fire can
     * survive and the caster may interact. Charges one block from the budget and marks the
     * block face with a scorch decal.
     */
    public static boolean igniteNear(ServerLevel level, ServerPlayer caster, PhysicsStructure s,
                                     BlockPos pos, CastBudget budget) {
        // The first suitable cell in this order wins; the cell below is never tried.
        for (Direction d : new Direction[]{Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST}) {
            BlockPos at = pos.relative(d);
            if (!level.getBlockState(at).isAir()) continue;
            BlockState fire = net.minecraft.world.level.block.BaseFireBlock.getState(level, at);
            if (!fire.canSurvive(level, at)) continue; // no surface for fire on this face
            if (!level.mayInteract(caster, BlockPos.containing(s.toWorld(Vec3.atCenterOf(at))))) continue;
            // Block placement protection may veto the fire.
            if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(caster,
                    net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, at),
                    Direction.UP)) return false;
            // The budget is charged only after every check passes; an empty budget places no fire.
            if (!budget.takeBlock()) return false;
            level.setBlock(at, fire, Block.UPDATE_ALL);
            // The scorch sits on the burning block, on the face toward the fire.
            decal(level, s, pos, Vec3.atLowerCornerOf(d.getNormal()), Decal.SCORCH, 1.2F);
            return true;
        }
        return false;
    }

    // ---- decals --------------------------------------------------------------------------

    /** Cosmetic mark on a structure face, sent in structure-local coordinates to players
     *  within 80 blocks. */
    public static void decal(ServerLevel level, PhysicsStructure s, BlockPos localBlock,
                             Vec3 localNormal, Decal kind, float size) {
        // A zero normal falls back to straight up instead of normalizing nothing.
        Vec3 n = localNormal.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : localNormal.normalize();
        // 0.51 is the half-block 0.5 plus a sliver, so the mark sits just outside the face.
        Vec3 local = Vec3.atCenterOf(localBlock).add(n.scale(0.51));   // proud of the surface
        ServerFx.sendAround(level, s.toWorld(local), 80.0, CoreFx.STRUCTURE_DECAL, -1,
                local, n, size, level.random.nextLong(), kind.ordinal());
    }

    // ---- block removal (throttled) -------------------------------------------------------

    /** Drain each pending structure queue by up to {@code MAX_BLOCKS_PER_TICK} breaks, dropping
     *  queues that run empty. */
    public static void flush(ServerLevel level) {
        Map<UUID, ArrayDeque<PendingBreak>> queues = PENDING.get(level);
        if (queues == null || queues.isEmpty()) return;
        // The limit applies per structure, not per level: 3 queues at 8 each break up to 24 blocks
        // in a tick.
        int perTick = PhysicsConfig.MAX_BLOCKS_PER_TICK.get();
        Iterator<ArrayDeque<PendingBreak>> it = queues.values().iterator();
        while (it.hasNext()) {
            ArrayDeque<PendingBreak> queue = it.next();
            for (int i = 0; i < perTick && !queue.isEmpty(); i++) apply(level, queue.poll());
            // Removing through the iterator avoids a ConcurrentModificationException while
            // draining.
            if (queue.isEmpty()) it.remove();
        }
    }

    /** Remove one queued block if it is still unchanged. The debris or burst carries the
     *  structure's velocity at that point, scaled by 0.05. */
    private static void apply(ServerLevel level, PendingBreak b) {
        // Block states are shared instances, so reference inequality detects any change.
        if (level.getBlockState(b.pos()) != b.state()) return;      // already changed since queued
        // The structure is looked up again at break time; if none is found, the local centre is
        // used as the world position with no carried velocity.
        PhysicsStructure s = PhysicsWorld.structureAt(level, b.pos());
        Vec3 world = s != null ? s.toWorld(Vec3.atCenterOf(b.pos())) : Vec3.atCenterOf(b.pos());
        Vec3 carried = s != null ? s.velocityAt(world).scale(0.05) : Vec3.ZERO;
        // A caster who has left is passed to the drop as null.
        ServerPlayer caster = b.caster() != null && !b.caster().isRemoved() ? b.caster() : null;

        // For a two-tall block remove both halves and drop once, from the lower half.
        BlockState state = b.state();
        BlockPos otherPos = null;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            BlockPos o = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? b.pos().above() : b.pos().below();
            // The partner counts only if it is the same block, so a half without its partner is
            // treated as a single block.
            if (level.getBlockState(o).is(state.getBlock())) otherPos = o;
        }
        if (CoreConfig.DROP_BLOCKS.get()) {
            // The drop comes from the lower half, whichever half was queued.
            boolean lowerHere = otherPos == null || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            BlockPos dropPos = lowerHere ? b.pos() : otherPos;
            Block.dropResources(level.getBlockState(dropPos), level, dropPos, null, caster, ItemStack.EMPTY);
        }
        if (otherPos != null) // no drop here — the one drop was already made above
            level.setBlock(otherPos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
        level.setBlock(b.pos(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        Vec3 fly = carried.add(b.burst());
        // Debris spawns at the block's lower face; the particle burst carries only the structure's
        // velocity, not the strike burst.
        if (b.debris())
            level.addFreshEntity(new DebrisEntity(level, world.x, world.y - 0.5, world.z, state, fly));
        else
            ServerFx.blockBurst(level, world, state, 0.6f, carried);
    }

    /**
     * Discards pending breaks for every level at once.
     */
    public static void clear() {
        PENDING.clear();
    }

    private BlockImpactService() {}
}
