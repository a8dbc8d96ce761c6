package com.dravozo.fruits.doru_doru.wax;

import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block of wax whose shape comes from the 64-bit voxel mask held by its
 * {@link WaxBlockEntity}.
 *
 * <p>The {@code FULL} property says whether the block is a whole cube or a
 * carved shape:
 * <ul>
 *   <li>{@code FULL} → a normal solid cube that occludes and blocks light.</li>
 *   <li>not {@code FULL} → the shape is built from the mask by
 *   {@link WaxShapes}; it occludes nothing and lets skylight through.</li>
 * </ul>
 */
public class WaxBlock extends BaseEntityBlock {

    /**
     * Codec the block registry uses to rebuild this block from its properties alone; the mask
     * lives in the block entity, not here.
     */
    public static final MapCodec<WaxBlock> CODEC = simpleCodec(WaxBlock::new);

    /** {@code true} while the block is a whole cube, {@code false} once it is a carved shape. */
    public static final BooleanProperty FULL = BooleanProperty.create("full");

    /** Wax lumps a completely filled block drops when broken. */
    public static final int LUMPS_PER_BLOCK = 4;

    public WaxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states start as a whole cube, so the shape methods ignore the mask until something
        // clears FULL.
        registerDefaultState(stateDefinition.any().setValue(FULL, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FULL);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaxBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** The mask at {@code pos}, or a full mask when there is no wax block entity there. */
    public static long maskAt(BlockGetter level, BlockPos pos) {
        // -1L has all 64 bits set, so a position without a wax block entity reads as every voxel
        // filled.
        return level.getBlockEntity(pos) instanceof WaxBlockEntity b ? b.mask() : -1L;
    }

    /** The body's true shape — every physics question the game asks should want this. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A FULL state never reads the block entity, so its mask has no effect while FULL is set.
        return state.getValue(FULL) ? Shapes.block() : WaxShapes.shape(maskAt(level, pos));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Entities collide with exactly the same shape that outlines and raycasts use.
        return getShape(state, level, pos, ctx);
    }

    /**
     * The shape neighbours are culled against: a full cube for a {@code FULL}
     * body, nothing for a carved one.
     */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(FULL) ? Shapes.block() : Shapes.empty();
    }

    /** Opacity follows {@code FULL} alone: a carved body lets light through. */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // A FULL body dims light by one level; a carved body dims nothing, whatever its mask.
        return state.getValue(FULL) ? 1 : 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.getValue(FULL);
    }

    /** Full brightness: no ambient-occlusion darkening from this block. */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /** Wax counts as flammable. */
    @Override
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction dir) {
        return true;
    }

    // Vanilla fire neither catches on nor spreads from wax.
    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction dir) {
        return 0;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.core.Direction dir) {
        return 0;
    }

    /**
     * Random ticks stamp an expiry on bodies that have outlived the configured
     * structure lifetime, and wake the heat service for this position.
     */
    @Override
    protected boolean isRandomlyTicking(BlockState state) { return true; }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof WaxBlockEntity be) {
            // Setting is in minutes; 1200 ticks per minute.
            long lifeMinutes = (long) (DoruDoru.setting("structureLifetimeMinutes") * 1200.0);
            // A negative setting turns expiry stamping off. An expiry is stamped only once, with
            // the current time, so the body counts as expired at once.
            if (lifeMinutes >= 0 && be.expires() == 0 && level.getGameTime() - be.placed() > lifeMinutes) {
                be.setExpires(level.getGameTime());
            }
        }
        // This runs on every random tick, even when no wax block entity is present.
        WaxHeatService.poke(level, pos);
    }

    /**
     * Cures the body once it has stood for 600 ticks, and either hands an
     * expired body to the heat service or reschedules itself for the expiry.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof WaxBlockEntity be) {
            long now = level.getGameTime();
            // 600 ticks is 30 seconds at 20 ticks per second; curing happens once and is never
            // undone here.
            if (!be.cured() && now - be.placed() >= 600L) {
                be.setCured(true);
                // Clients render the cured state only once told about it.
                WaxWorld.sync(level, pos);
            }
            // With no expiry set (0), neither branch runs and no further tick is scheduled.
            if (be.expires() != 0 && now >= be.expires()) {
                WaxHeatService.poke(level, pos);
            } else if (be.expires() != 0) {
                // Wake again exactly at the expiry time.
                level.scheduleTick(pos, this,
                        (int) Math.min(Integer.MAX_VALUE, be.expires() - now));
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Client levels never reach the heat service.
        if (level instanceof ServerLevel server && WaxHeatService.tooHot(server)) {
            // Placed somewhere already too hot: start reacting right away.
            WaxHeatService.poke(server, pos);
        }
    }

    /**
     * Reacts to a change at {@code from}: a heat source or fluid there wakes
     * the heat service, and the integrity hooks are told the support changed.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        if (level instanceof ServerLevel server) {
            BlockState source = level.getBlockState(from);
            // Only heat sources and fluids wake the heat service; other neighbour changes still
            // reach the integrity hooks.
            if (WaxHeatService.sourceWeight(source) > 0.0F || !source.getFluidState().isEmpty()) {
                WaxHeatService.poke(server, pos);
            }
            WaxIntegrityHooks.supportChanged(server, pos, from);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A change that keeps this block (for example toggling FULL) is not a removal, so the
        // owner count and integrity hooks are left alone.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            if (level.getBlockEntity(pos) instanceof WaxBlockEntity be && be.owner() != -1) {
                var owners = WaxOwners.get(server.getServer());
                // Takes one body off the owner's count in the server-wide owner data.
                owners.add(be.owner(), -1);
            }
            WaxIntegrityHooks.removed(server, pos);
        }
        // Runs after the block entity has been read above, because the base removal can drop the
        // block entity.
        super.onRemove(state, level, pos, newState, moving);
    }

    /**
     * Breaking a body with the correct tool drops wax lumps in proportion to
     * how much of the block is filled. Nothing drops for the owner or in
     * creative.
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity be, ItemStack tool) {
        // Base behaviour (stats, exhaustion, loot-table drops) runs first; the lump drop below is
        // added on top.
        super.playerDestroy(level, player, pos, state, be, tool);
        if (!(level instanceof ServerLevel server)) return;
        if (!(be instanceof WaxBlockEntity body)) return;
        if (player.isCreative()) return;

        var owners = WaxOwners.get(server.getServer());
        // If no owner resolves from the index, the owner check is skipped and drops proceed.
        UUID owner = owners.owner(body.owner());
        if (owner != null && player.getUUID().equals(owner)) return;

        if (!player.hasCorrectToolForDrops(state, level, pos)) return;

        // A fill of 0.5 gives round(2.0) = 2 lumps; a fill of 0.1 gives round(0.4) = 0, so nothing
        // drops.
        int lumps = Math.round(WaxMask.fill(body.mask()) * LUMPS_PER_BLOCK);
        if (lumps > 0) {
            popResource(level, pos, new ItemStack(DoruItems.WAX_LUMP.get(), lumps));
        }
    }

    /** Pick-block on a body gives a wax lump. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level,
                                       BlockPos pos, Player player) {
        return new ItemStack(DoruItems.WAX_LUMP.get());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side visuals only; a block without its block entity shows nothing.
        if (!(level.getBlockEntity(pos) instanceof WaxBlockEntity be)) return;

        // MELTING drips often, SOFT now and then, SOLID not at all.
        float chance = be.melt() == WaxBlockEntity.MELTING ? 0.7F
                : be.melt() == WaxBlockEntity.SOFT ? 0.1F : 0.0F;

        if (random.nextFloat() < chance) {
            // Drips appear between 0.15 and 0.85 across the block and start just above its base,
            // falling at 0.06 per tick.
            double x = pos.getX() + 0.15D + random.nextDouble() * 0.7D;
            double z = pos.getZ() + 0.15D + random.nextDouble() * 0.7D;
            level.addParticle(new ItemParticleOption(ParticleTypes.ITEM,
                            new ItemStack(DoruItems.WAX_LUMP.get())),
                    x, pos.getY() + 0.05D, z, 0.0D, -0.06D, 0.0D);
        }
        // Rising smoke is extra to the drips and appears only while MELTING.
        if (be.melt() == WaxBlockEntity.MELTING && random.nextFloat() < 0.12F) {
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    pos.getX() + random.nextDouble(), pos.getY() + 1.0D, pos.getZ() + random.nextDouble(),
                    0.0D, 0.02D, 0.0D);
        }

        // Occasional wisps show that an uncured body is still hardening.
        if (!be.cured() && random.nextFloat() < 0.015F) {
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    pos.getX() + random.nextDouble(), pos.getY() + 1.0D, pos.getZ() + random.nextDouble(),
                    0.0D, 0.01D, 0.0D);
        }
    }
}
