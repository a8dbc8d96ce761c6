package com.dravozo.core.world;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.registry.DFTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Gates world-damaging effects behind the terrain configs, the immunity tags and
 * protection events, and records temporary damage for restoration.
 */
public final class TerrainDestruction {

    /** Master + mob-griefing gate shared by every world-modifying effect. */
    public static boolean destructionAllowed(ServerLevel level) {
        if (!CoreConfig.BLOCK_DESTRUCTION.get())
            return false;
        // With RESPECT_MOB_GRIEFING off, the mobGriefing rule is ignored.
        return !CoreConfig.RESPECT_MOB_GRIEFING.get() || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * Whether an ability may affect this block at all: immunity tags, containers,
     * fluids, hardness cap, the caster's interaction rights and BlockEvent.BreakEvent (protection veto).
     */
    public static boolean canAffect(ServerLevel level, ServerPlayer caster, BlockPos pos, BlockState state) {
        return canAffect(level, caster, pos, state, false);
    }

    /**
     * {@code includeTough} lifts the hardness cap; the RESISTS_TECHNIQUES tag holds instead.
     * Unbreakable blocks (negative hardness) and the DESTRUCTION_IMMUNE and UNBREAKABLE tags always hold.
     */
    public static boolean canAffect(ServerLevel level, ServerPlayer caster, BlockPos pos,
                                    BlockState state, boolean includeTough) {
        // Anything holding fluid is refused, including waterlogged blocks.
        if (state.isAir() || !state.getFluidState().isEmpty())
            return false;
        if (state.hasBlockEntity())
            return false; // never wreck containers
        if (state.is(DFTags.DESTRUCTION_IMMUNE))
            return false;
        if (state.is(Poneglyphs.UNBREAKABLE))
            return false;
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0)
            return false; // bedrock, barriers
        if (includeTough) {
            // includeTough trades the hardness cap for the RESISTS_TECHNIQUES tag. Blocks with
            // negative hardness were already refused above.
            if (state.is(DFTags.RESISTS_TECHNIQUES)) return false;
        } else if (hardness > CoreConfig.MAX_BLOCK_HARDNESS.get()) return false;
        if (!level.mayInteract(caster, pos))
            return false;

        // Protection logic hooks here — claims listen to BreakEvent and cancel.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, caster);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * The standard destruction verb: spend budget, smash the block, optionally launch it as
     * debris.
     *
     * @param velocity  where debris should fly; null = no debris entity
     * @param restoreJitter  ticks added to the restore schedule so one blast's rubble doesn't
     *                  pop back in the same frame
     * @return whether the block actually broke
     */
    public static boolean tearOut(ServerLevel level, ServerPlayer caster, BlockPos pos,
                                  @Nullable Vec3 velocity, CastBudget budget, int restoreJitter) {
        return tearOut(level, caster, pos, velocity, budget, restoreJitter, false);
    }

    /** {@code tough}: lifts the hardness cap (see {@link #canAffect(ServerLevel, ServerPlayer, BlockPos, BlockState, boolean)}). */
    public static boolean tearOut(ServerLevel level, ServerPlayer caster, BlockPos pos,
                                  @Nullable Vec3 velocity, CastBudget budget, int restoreJitter,
                                  boolean tough) {
        return tearOut(level, caster, pos, velocity, budget, restoreJitter, tough, true);
    }

    /** {@code burst}: whether to play the particle burst when no debris entity spawns. */
    public static boolean tearOut(ServerLevel level, ServerPlayer caster, BlockPos pos,
                                  @Nullable Vec3 velocity, CastBudget budget, int restoreJitter,
                                  boolean tough, boolean burst) {
        // A live physics structure block is broken through the structure's own impact handling.
        PhysicsStructure structure = PhysicsWorld.structureAt(level, pos);
        // Structure blocks skip every check below, including the budget and restore steps.
        if (structure != null)
            return BlockImpactService.breakStructureBlock(level, caster, structure, pos, velocity, budget, tough);
        BlockState state = level.getBlockState(pos);
        // hasBlocks runs first so an empty budget skips the event. takeBlock runs last so a
        // refused block costs nothing.
        if (!budget.hasBlocks() || !canAffect(level, caster, pos, state, tough) || !budget.takeBlock())
            return false;

        BlockPos twinPos = null;
        BlockState twinState = null;
        // The other half counts as a twin only if it is the same block. A mismatched neighbour is
        // left alone.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            boolean lower = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER;
            twinPos = lower ? pos.above() : pos.below();
            twinState = level.getBlockState(twinPos);
            if (!twinState.is(state.getBlock())) {
                twinPos = null;
                twinState = null;
            }
        }

        boolean temporary = CoreConfig.DEBRIS_MODE.get() == CoreConfig.DebrisMode.TEMPORARY;
        if (temporary) {
            // Seconds times 20 ticks plus jitter: 30 s with jitter 7 restores at now + 607.
            long restoreAt = level.getGameTime() + CoreConfig.RESTORE_DELAY_SECONDS.get() * 20L + restoreJitter;
            BlockRestoreData.get(level).add(pos, state, restoreAt);
            // Both halves share one restore time so they return on the same pass.
            if (twinState != null)
                BlockRestoreData.get(level).add(twinPos, twinState, restoreAt);
        } else if (CoreConfig.DROP_BLOCKS.get()) {
            // Two-block plants/doors drop once, from their lower half.
            BlockState rep = twinState == null || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER ? state : twinState;
            BlockPos repPos = rep == state ? pos : twinPos;
            Block.dropResources(rep, level, repPos,
                    null, caster, ItemStack.EMPTY);
        }

        // Taken before removal, while state still holds the broken block.
        Vec3 burstPos = Vec3.atCenterOf(pos);
        // The twin goes first without neighbour updates. The remaining half would otherwise react
        // to losing its partner before it is itself removed.
        if (twinState != null)
            level.setBlock(twinPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Debris is drawn only when a velocity is given. Once the debris budget runs out, the
        // burst is used instead.
        if (velocity != null && budget.takeDebris()) {
            // Spawns centred in x and z at the block's base y.
            level.addFreshEntity(new DebrisEntity(level, burstPos.x, pos.getY(), burstPos.z, state, velocity));
        } else if (burst) {
            ServerFx.blockBurst(level, burstPos, state, 0.6F);
        }
        return true;
    }

    /**
     * Set fire at this air position. Returns whether fire was placed. Gated by the destruction
     * config, the caster's mayInteract (claims) and the block-place veto event; in temporary
     * debris mode the fire is recorded so it reverts to air like other temporary damage.
     */
    public static boolean ignite(ServerLevel level, ServerPlayer caster, BlockPos pos, int restoreJitter) {
        // Only air positions take fire, so fire never replaces a block.
        if (!destructionAllowed(level) || !level.getBlockState(pos).isAir() || !level.mayInteract(caster, pos))
            return false;
        // Only place fire where it can survive.
        BlockState fire = BaseFireBlock.getState(level, pos);
        if (!fire.canSurvive(level, pos)) return false;
        // Respect claims/protection the same way block placement does.
        if (EventHooks.onBlockPlace(caster,
                BlockSnapshot.create(level.dimension(), level, pos),
                Direction.UP)) return false;
        level.setBlock(pos, fire, Block.UPDATE_ALL);
        // Fire inside a physics structure is not recorded.
        if (CoreConfig.DEBRIS_MODE.get() == CoreConfig.DebrisMode.TEMPORARY
                && PhysicsWorld.structureAt(level, pos) == null) {
            long restoreAt = level.getGameTime() + CoreConfig.RESTORE_DELAY_SECONDS.get() * 20L + restoreJitter;
            // Restores to AIR but only if still fire: any later block change makes the entry stand down.
            BlockRestoreData.get(level).addTransform(pos, Blocks.AIR.defaultBlockState(), fire, restoreAt);
        }
        return true;
    }

    /**
     * Change the world: the block at {@code pos} becomes {@code to}, budgeted and gated by
     * {@link #canTransform}, and it REVERTS after {@code restoreTicks} through the restore ledger.
     * Physics structure blocks are never transformed.
     *
     * @param permanentRevert in PERMANENT debris mode, the block the change reverts to;
     *                        null = the change persists.
     */
    public static boolean transform(ServerLevel level, ServerPlayer caster, BlockPos pos, BlockState to,
                                    CastBudget budget, int restoreTicks, @Nullable BlockState permanentRevert,
                                    int flags) {
        BlockState state = level.getBlockState(pos);
        if (PhysicsWorld.structureAt(level, pos) != null) return false;
        // Block states are shared instances, so identity means the block is already the target.
        // That case costs no budget.
        if (state == to || !budget.hasBlocks() || !canTransform(level, caster, pos, state)
                || !budget.takeBlock()) return false;
        // Zero or negative restoreTicks still schedule one tick ahead. Restores land only on the
        // 5-tick passes.
        long restoreAt = level.getGameTime() + Math.max(1, restoreTicks);
        if (CoreConfig.DEBRIS_MODE.get() == CoreConfig.DebrisMode.TEMPORARY) {
            // Recorded before setBlock with the current state as the original. A re-transform
            // keeps the first original.
            BlockRestoreData.get(level).addTransform(pos, state, to, restoreAt);
        } else if (permanentRevert != null) {
            // In permanent mode the block returns to permanentRevert, not the state found here.
            BlockRestoreData.get(level).addTransform(pos, permanentRevert, to, restoreAt);
        }
        level.setBlock(pos, to, flags);
        return true;
    }

    /**
     * Like canAffect, but water may be transformed (ignoring hardness) while other fluids may not.
     */
    public static boolean canTransform(ServerLevel level, ServerPlayer caster, BlockPos pos, BlockState state) {
        if (state.isAir() || state.hasBlockEntity()
                || state.is(DFTags.DESTRUCTION_IMMUNE)
                || state.is(Poneglyphs.UNBREAKABLE)) return false;
        // Waterlogged blocks count as water and may be transformed. They still face the hardness
        // cap below.
        boolean freeFluid = state.is(Blocks.WATER) || state.getFluidState().is(FluidTags.WATER);
        if (!state.getFluidState().isEmpty() && !freeFluid) return false; // don't transform lava cells
        // Only the plain water block skips the hardness cap.
        if (!state.is(Blocks.WATER)) {
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness < 0 || hardness > CoreConfig.MAX_BLOCK_HARDNESS.get()) return false;
        }
        if (!level.mayInteract(caster, pos)) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, caster);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    /**
     * Scan a column downward from {@code startY+up} to {@code startY-down}. Returns the first
     * solid block whose block above has no collision, or null if none.
     */
    @Nullable
    public static BlockPos findSurface(Level level, int x, int startY, int z, int up, int down) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, startY + up, z);
        // The descent stops AT the surface instead of walking further down.
        for (int i = 0; i <= up + down; i++) {
            BlockState s = level.getBlockState(m);
            // The surface is a solid-render block whose block above has no collision, so grass or
            // snow layers above it still count.
            if (!s.isAir() && s.isSolidRender(level, m)
                    && level.getBlockState(m.above()).getCollisionShape(level, m.above()).isEmpty())
                return m.immutable();
            m.move(0, -1, 0);
        }
        return null;
    }

    private TerrainDestruction() {}
}
