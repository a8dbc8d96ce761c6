// Stand-in for Minecraft's Block: a kind of block with its states, default state, item form and drops.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        // States get ids here as each Block is constructed, even if it is never registered;
        // Minecraft numbers the states of registered blocks only.
        synchronized (STATE_IDS) {
            for (BlockState s : stateDefinition.getPossibleStates()) {
                IDS.put(s, STATE_IDS.size());
                STATE_IDS.add(s);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        Integer id = IDS.get(state);
        return id == null ? 0 : id;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static void registerItem(Block block, Item item) {
        block.item = item;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public float getExplosionResistance() { return explosionResistance; }

    @Override
    public Item asItem() { return item == null ? net.minecraft.world.item.Items.AIR : item; }

    public SoundType getSoundType(BlockState state) { return soundType; }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /**
     * Empty in this stub, so landing on a block does nothing; Minecraft's Block passes the fall to
     * the entity's fall damage.
     */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
    }

    /**
     * Only drops items here; Minecraft also awards the mined-block stat and adds food exhaustion.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity be, ItemStack tool) {
        dropResources(state, level, pos, be, player, tool);
    }

    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return new ItemStack(this);
    }

    /**
     * This stub only sets air, while NeoForge also calls wasExploded after clearing the block.
     */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return getFlammability(state, level, pos, dir) > 0;
    }

    /**
     * Always 0 here, so isFlammable is false for every block; NeoForge reads the fire block's burn
     * odds instead.
     */
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return 0;
    }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return 0;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be,
                                           @Nullable Entity entity, ItemStack tool) {
        // Position, block entity, entity and tool are ignored here; Minecraft puts them into the
        // loot parameters.
        return state.getDrops(new net.minecraft.world.level.storage.loot.LootParams.Builder(level));
    }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity be,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack s : getDrops(state, server, pos, be, entity, tool)) popResource(server, pos, s);
        }
    }

    /**
     * Drops land at the exact block centre whatever the doTileDrops rule says; Minecraft jitters
     * the spot and honours that rule.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    @Override
    public String toString() {
        String id = Blocks.nameOf(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
