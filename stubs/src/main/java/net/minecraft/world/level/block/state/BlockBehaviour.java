// Stand-in for Minecraft's BlockBehaviour: block properties and the overridable per-state behaviour of a block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps the Properties a block is built from and its overridable hooks. BlockStateBase forwards
 * each state query to its owning block and passes itself through asState. Visual shapes fall back
 * to collision shapes, and collision shapes fall back to getShape unless collision is off. Drops
 * come from the "blocks/" loot table under the block's registry id.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    protected abstract MapCodec<? extends Block> codec();

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return Codec.STRING.optionalFieldOf("properties", "").xmap(s -> factory.apply(Properties.of()), b -> "");
    }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.isAir() || state.liquid() ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos, CollisionContext.empty());
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return properties.canOcclude ? 15 : 0; }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }

    /**
     * This stub always returns 1.0. Minecraft darkens blocks whose collision shape is a full cube
     * to 0.2.
     */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 1.0F; }

    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) { return false; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.randomTicks; }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) { return true; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {}

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The share of the block broken each tick: the player's dig speed over the hardness, a third as fast without the right tool. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        return player.getDigSpeed(state, pos) / hardness / (player.hasCorrectToolForDrops(state, player.level(), pos) ? 30 : 100);
    }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        java.util.function.Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectToolForDrops;
        boolean noLootTable;
        boolean randomTicks;
        boolean dynamicShape;
        boolean replaceable;
        boolean liquid;
        boolean air;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * By default, this accepts every mob everywhere. Minecraft's default needs a sturdy top
         * face and light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> true;
        net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument =
            net.minecraft.world.level.block.state.properties.NoteBlockInstrument.HARP;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor c) { mapColor = s -> c; return this; }

        public Properties mapColor(java.util.function.Function<BlockState, MapColor> f) { mapColor = f; return this; }

        public Properties strength(float destroy, float resistance) {
            destroyTime = destroy;
            explosionResistance = Math.max(0, resistance);
            return this;
        }

        public Properties strength(float value) { return strength(value, value); }

        public Properties instantBreak() { return strength(0); }

        public Properties sound(SoundType s) { soundType = s; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties noLootTable() { noLootTable = true; return this; }

        public Properties randomTicks() { randomTicks = true; return this; }

        public Properties dynamicShape() { dynamicShape = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties air() { air = true; return this; }

        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }

        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument i) { instrument = i; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { isValidSpawn = p; return this; }

        /**
         * This method and the two after it drop their predicate here, while Minecraft's Properties
         * store it.
         */
        public Properties isRedstoneConductor(StatePredicate p) { return this; }

        public Properties isSuffocating(StatePredicate p) { return this; }

        public Properties isViewBlocking(StatePredicate p) { return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

        public boolean isAir() { return owner.properties.air; }

        public boolean canBeReplaced() { return owner.properties.replaceable || isAir(); }

        public boolean liquid() { return owner.properties.liquid; }

        public boolean isSolid() { return !isAir() && !liquid() && owner.hasCollision; }

        public boolean blocksMotion() { return isSolid(); }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
            return owner.getExplosionResistance();
        }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor.apply(asState()); }

        public SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos, @javax.annotation.Nullable Entity entity) {
            return owner.getSoundType(asState());
        }

        public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        /**
         * This checks each box on its own, so a face that several boxes cover only together counts
         * as not sturdy here. Minecraft tests the face of the whole shape.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            for (net.minecraft.world.phys.AABB b : getCollisionShape(level, pos).toAabbs()) {
                boolean full = b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
                if (full) return true;
                boolean covers = switch (face.getAxis()) {
                    case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                    case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1 && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                    case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1 && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
                };
                if (covers) return true;
            }
            return false;
        }

        public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(asState(), level, pos, ctx); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return owner.getCollisionShape(asState(), level, pos, ctx);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return owner.getVisualShape(asState(), level, pos, ctx);
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties.canOcclude && !isAir() && !liquid(); }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties.isValidSpawn.test(asState(), level, pos, type); }

        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(asState(), level, pos, old, moving); }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) { owner.onRemove(asState(), level, pos, newState, moving); }

        public void handleNeighborChanged(Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
            owner.neighborChanged(asState(), level, pos, block, from, moving);
        }

        public List<ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner);
            if (owner.properties.noLootTable || isAir() || id == null) return List.of();
            return params.getLevel().getServer().reloadableRegistries()
                    .getLootTable(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPrefix("blocks/")))
                    .getRandomItems(params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK));
        }

        public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) {
            owner.onBlockExploded(asState(), level, pos, explosion);
        }

        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction dir) { return owner.isFlammable(asState(), level, pos, dir); }
    }
}
