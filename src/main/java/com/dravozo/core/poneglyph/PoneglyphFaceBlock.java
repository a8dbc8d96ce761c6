package com.dravozo.core.poneglyph;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Poneglyph face: one cell of the carved 3×3 face of a monolith. The blockstate gives the side the
 * carving faces, which cell of the face this is and the carving variant; the block entity holds the
 * id of the poneglyph it bears.
 */
public class PoneglyphFaceBlock extends BaseEntityBlock
{
    public static final MapCodec<PoneglyphFaceBlock> CODEC = simpleCodec(PoneglyphFaceBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Cell of the 3×3 face, 0 at the top left to 8 at the bottom right as seen from the front. */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 8);
    /** The carving variant, one texture set each. */
    public static final IntegerProperty CARVING = IntegerProperty.create("carving", 0, 3);

    public PoneglyphFaceBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(CELL, 4)
            .setValue(CARVING, 0));
    }

    /**
     * The id of the poneglyph carved on the face at {@code pos}, or null when the block is no face
     * or its block entity holds no id (a face placed by hand), which reads as unreadable.
     */
    @Nullable
    public static ResourceLocation poneglyphAt(Level level, BlockPos pos, BlockState state)
    {
        if (!(state.getBlock() instanceof PoneglyphFaceBlock)) return null;
        return level.getBlockEntity(pos) instanceof PoneglyphFaceBlockEntity face ? face.poneglyph() : null;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, CELL, CARVING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        // The carving faces the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation)
    {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror)
    {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new PoneglyphFaceBlockEntity(pos, state);
    }
}
