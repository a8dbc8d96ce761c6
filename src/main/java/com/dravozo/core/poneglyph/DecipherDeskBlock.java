/*
 * Decipher desk block: it declares the FACING, ACTIVE, BOOK and SHEET state properties, creates a
 * DecipherDeskBlockEntity, opens the desk menu on use and drops the entity's items when the block
 * is replaced. The block entity writes BOOK, SHEET and ACTIVE from its slots and reader; this
 * class sets only the defaults and FACING on placement. On the client, animateTick reads ACTIVE
 * and BOOK to draw particles, placing them through local() so they follow the facing.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decipher desk: a horizontally facing block whose blockstate shows the book, the sheet on the board and whether
 * someone is reading at it.
 */
public class DecipherDeskBlock extends BaseEntityBlock
{
    public static final MapCodec<DecipherDeskBlock> CODEC = simpleCodec(DecipherDeskBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * ACTIVE reuses the vanilla lit property, so model and blockstate files see it under the name
     * "lit".
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.LIT;
    public static final BooleanProperty BOOK = BooleanProperty.create("book");
    /**
     * Serialized values are the lowercase enum names: none, encrypted and deciphered.
     */
    public static final EnumProperty<Sheet> SHEET = EnumProperty.create("sheet", Sheet.class);

    /** What the board shows: nothing, the encrypted sheet, or the deciphered result. */
    public enum Sheet implements net.minecraft.util.StringRepresentable
    {
        NONE, ENCRYPTED, DECIPHERED;

        @Override
        public String getSerializedName()
        {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    // Plinth, column and writing board.
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(0.5, 0.0, 0.5, 15.5, 2.0, 15.5),
        Block.box(2.0, 2.0, 2.0, 14.0, 10.0, 14.0),
        Block.box(1.0, 10.0, 1.0, 15.0, 13.5, 15.5));

    public DecipherDeskBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // A fresh desk faces north, is idle, has no book and shows an empty board.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(ACTIVE, false)
            .setValue(BOOK, false)
            .setValue(SHEET, Sheet.NONE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, ACTIVE, BOOK, SHEET);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        // The opposite of the placer's horizontal look, so the desk's front faces the player who
        // placed it.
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
        // Turns the mirror into the rotation it implies for the current facing and reuses
        // rotate().
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        // The shape does not turn with FACING; the same boxes apply in every direction.
        return SHAPE;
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
        return new DecipherDeskBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        // The client only reports success; the lock check and menu opening happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof DecipherDeskBlockEntity desk && player instanceof ServerPlayer sp)
        {
            // busyFor returns false for the recorded reader, so that player can reopen their own
            // desk.
            if (desk.busyFor(sp))
            {
                sp.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("poneglyph.dravozo.message.desk_busy"), true);
                return InteractionResult.CONSUME;
            }
            // The extra buffer sends the desk position to the client along with the menu.
            sp.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inv, p) -> new DecipherDeskMenu(id, inv, desk),
                net.minecraft.network.chat.Component.translatable("container.dravozo.decipher_desk")),
                buf -> buf.writeBlockPos(pos));
        }
        // Also consumed when there is no desk entity here or the player is not a ServerPlayer.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston)
    {
        // Drops items only when the block itself is replaced; state changes within the desk, such
        // as a SHEET update, keep the contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DecipherDeskBlockEntity desk)
        {
            Containers.dropContents(level, pos, desk.items());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
    {
        // Particles appear only while ACTIVE is set, that is while the block entity has a reader.
        if (!state.getValue(ACTIVE)) return;
        Direction facing = state.getValue(FACING);
        // Enchant particles between the sheet and the book (or a point above the board when there is no book), and
        // now and then a glyph rising off the sheet.
        double[] sheet = local(facing, 10.5, 12.2, 8.0);
        // With no book the particles aim at a point above the board centre, 20 pixels up.
        double[] book = state.getValue(BOOK) ? local(facing, 3.5, 14.0, 8.5) : local(facing, 8.0, 20.0, 8.0);
        for (int i = 0; i < 3; i++)
        {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                pos.getX() + sheet[0], pos.getY() + sheet[1], pos.getZ() + sheet[2],
                book[0] - sheet[0] + (random.nextDouble() - 0.5) * 0.3,
                book[1] - sheet[1] + random.nextDouble() * 0.3,
                book[2] - sheet[2] + (random.nextDouble() - 0.5) * 0.3);
        }
        // About one tick in four adds a glyph particle rising at 0.03 per tick with a slight
        // sideways drift.
        if (random.nextInt(4) == 0)
        {
            level.addParticle(Poneglyphs.GLYPH_PARTICLE.get(),
                pos.getX() + sheet[0], pos.getY() + sheet[1] + 0.1, pos.getZ() + sheet[2],
                (random.nextDouble() - 0.5) * 0.02, 0.03, (random.nextDouble() - 0.5) * 0.02);
        }
    }

    /**
     * Model-space coords in pixels (facing north) to block-relative offsets for the given facing, rotating a quarter
     * turn per step around the block centre.
     */
    static double[] local(Direction facing, double x, double y, double z)
    {
        // q is the number of quarter turns from north; north, and any non-horizontal direction,
        // gives 0.
        int q = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
        // The point is moved to be relative to the block centre at (8, 8) pixels so the rotation
        // turns about the centre.
        double cx = x - 8.0, cz = z - 8.0;
        for (int i = 0; i < q; i++)
        {
            // Each step maps (cx, cz) to (-cz, cx). For example, the sheet point x 10.5, z 8
            // facing east gives cx 2.5, cz 0, then cx 0, cz 2.5.
            double t = cx;
            cx = -cz;
            cz = t;
        }
        // Divides by 16 to turn pixels into block units; the east example gives x 0.5 and z
        // 0.65625, and height is never rotated.
        return new double[]{(8.0 + cx) / 16.0, y / 16.0, (8.0 + cz) / 16.0};
    }
}
