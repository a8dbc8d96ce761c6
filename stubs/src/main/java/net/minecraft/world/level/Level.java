// Stand-in for Minecraft's Level: a world of blocks (a block map over flat ground), block entities and entities, with time, rules and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor {
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    /** More collision boxes in an area of a level than its own blocks' (a physics mod's structures); moving entities stop at them too. */
    public static final List<java.util.function.BiFunction<Level, AABB, List<AABB>>> COLLISION_SOURCES = new ArrayList<>();

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>(Comparator.comparingLong(ScheduledTick::due));
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final RecipeManager recipeManager = new RecipeManager();
    private static final Holder<Biome> PLAINS = Registry.registerForHolder(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.BIOME),
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("plains"), new Biome(0.8F, true));
    private DamageSources damageSources;
    private int maxPlacedY = MIN_Y;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private Difficulty difficulty = Difficulty.NORMAL;

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }

    @Override
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public GameRules getGameRules() { return gameRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    @Override
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    public float getSunAngle(float partialTick) {
        double f = Mth.frac(dayTime / 24000.0 - 0.25);
        double g = 0.5 - Math.cos(f * Math.PI) / 2.0;
        return (float) ((f * 2.0 + g) / 3.0) * (float) (Math.PI * 2);
    }

    @Override
    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Chunk inhabited time and moon brightness are fixed at zero in this stub. Minecraft reads
        // them from the chunk and the moon phase.
        return new DifficultyInstance(getDifficulty(), dayTime, 0L, 0.0F);
    }

    public boolean isRaining() { return rainLevel > 0.2F; }

    public boolean isThundering() { return thunderLevel > 0.9F && isRaining(); }

    public boolean isRainingAt(BlockPos pos) {
        // Minecraft also requires the biome's precipitation at pos to be rain; this stub skips
        // that check.
        return isRaining() && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /**
     * partialTick is ignored here and in getThunderLevel. Minecraft interpolates between the
     * previous and current level by it.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public void setRainLevel(float level) { rainLevel = level; }

    public float getThunderLevel(float partialTick) { return thunderLevel; }

    public void setThunderLevel(float level) { thunderLevel = level; }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        // The clear and rain times are ignored, and both levels jump to 0 or 1 at once. Minecraft
        // stores the times and lets the levels fade over ticks.
        rainLevel = raining ? 1.0F : 0.0F;
        thunderLevel = thundering ? 1.0F : 0.0F;
    }

    // ---- blocks ----

    @Override
    public int getHeight() { return HEIGHT; }

    /**
     * Build height is fixed at -64 and 384 rows for every dimension here. Minecraft takes both
     * from the dimension type.
     */
    @Override
    public int getMinBuildHeight() { return MIN_Y; }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    /** The untouched world: bedrock at the bottom, stone, then dirt and a grass floor at y -1. */
    protected BlockState generatedState(int x, int y, int z) {
        if (y >= 0 || y < MIN_Y) return Blocks.AIR.defaultBlockState();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y == -1) return Blocks.GRASS_BLOCK.defaultBlockState();
        return y >= -3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : generatedState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Any in-bounds position counts as loaded in this stub. Minecraft also needs its chunk to be
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    /**
     * A fresh LevelChunk is built on every call here. Minecraft returns the loaded chunk object.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        blocks.put(at.asLong(), state);
        if (!state.isAir()) maxPlacedY = Math.max(maxPlacedY, at.getY());
        boolean changedBlock = old.getBlock() != state.getBlock();
        if (changedBlock && !isClientSide) old.onRemove(this, at, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(at.asLong());
            if (be == null || be.isRemoved() || !be.getType().isValid(state)) {
                BlockEntity created = eb.newBlockEntity(at, state);
                if (created != null) setBlockEntity(created);
            } else {
                be.setBlockState(state);
            }
        } else if (changedBlock) {
            removeBlockEntity(at);
        }
        if (changedBlock && !isClientSide) state.onPlace(this, at, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        // No neighbour shape or lighting updates follow the change here. Minecraft does both,
        // updating neighbour shapes unless UPDATE_KNOWN_SHAPE is set.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !isClientSide) blockUpdated(at, old.getBlock());
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(at, old, state, flags);
        return true;
    }

    /** Posts BlockEvent.NeighborNotifyEvent (cancelling keeps the neighbours untold), then tells the six neighbours that the block at pos changed. */
    public void blockUpdated(BlockPos pos, Block block) {
        if (NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos))).isCanceled()) return;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, block, pos, false);
        }
    }

    /**
     * Empty in this stub, so UPDATE_CLIENTS reaches no one. Minecraft's server level sends the
     * change to players tracking the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // No break particles, sound or game event come from this stub. Minecraft sends the break
        // level event and a block-destroy game event.
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        // Stored whatever block stands at its position. Minecraft's chunk ignores a block entity
        // whose position holds a block without one.
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.getBlockPos();
            if (!be.isRemoved() && p.getX() >> 4 == chunk.x && p.getZ() >> 4 == chunk.z) out.put(p, be);
        }
        return out;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Every call adds a tick here, so repeats for one position and block all run. Minecraft
        // drops a tick already scheduled for the same position and block.
        scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    /** One level tick: advances time and, on the server, runs due scheduled block ticks and random ticks. */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        if (!(this instanceof ServerLevel server)) return;
        while (!scheduled.isEmpty() && scheduled.peek().due() <= gameTime) {
            ScheduledTick t = scheduled.poll();
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) s.tick(server, t.pos(), random);
        }
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (speed <= 0) return;
        // Only blocks stored in the map get random ticks, each with chance speed/4096, so
        // generated ground never does. Minecraft picks random positions in every section, terrain
        // included.
        for (Map.Entry<Long, BlockState> e : new ArrayList<>(blocks.entrySet())) {
            if (e.getValue().isRandomlyTicking() && random.nextInt(4096) < speed) {
                BlockPos p = BlockPos.of(e.getKey());
                if (getBlockState(p) == e.getValue()) e.getValue().randomTick(server, p, random);
            }
        }
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(maxPlacedY, -1);
        for (int y = Math.min(top, MIN_Y + HEIGHT - 1); y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    public int getSeaLevel() { return 63; }

    @Override
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = Mth.floor(box.minX) - 1, y0 = Mth.floor(box.minY) - 1, z0 = Mth.floor(box.minZ) - 1;
        int x1 = Mth.floor(box.maxX) + 1, y1 = Mth.floor(box.maxY) + 1, z1 = Mth.floor(box.maxZ) + 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = getBlockState(p);
                    if (s.isAir()) continue;
                    for (AABB b : s.getCollisionShape(this, p).toAabbs()) if (b.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return isInWorldBounds(pos); }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted here, and a second entity with the same UUID is not
        // refused. NeoForge posts the event, and Minecraft's server refuses such duplicates.
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getId()); }

    /** A snapshot of the entities not yet removed. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) out.add(e);
            if (e.isMultipartEntity())
                for (Entity p : e.getParts()) if (p != except && p.getBoundingBox().intersects(box) && test.test(p)) out.add(p);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(net.minecraft.world.entity.EntityType<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e.getType() == type && e.getBoundingBox().intersects(box) && test.test((T) e)) out.add((T) e);
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (!clazz.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            if (test.test(clazz.cast(e))) out.add(clazz.cast(e));
            if (e.isMultipartEntity())
                for (Entity p : e.getParts()) if (clazz.isInstance(p) && test.test(clazz.cast(p))) out.add(clazz.cast(p));
        }
        return out;
    }

    @Nullable
    public <T extends net.minecraft.world.entity.LivingEntity> T getNearestEntity(Class<? extends T> clazz,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, @Nullable net.minecraft.world.entity.LivingEntity source,
            double x, double y, double z, AABB box) {
        T best = null;
        double bestD = Double.MAX_VALUE;
        for (T e : getEntitiesOfClass(clazz, box, e -> true)) {
            if (!conditions.test(source, e)) continue;
            double d = e.distanceToSqr(x, y, z);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * The event runs handleEntityEvent on the same entity at once. In Minecraft the base level
     * does nothing, and the server sends the event to clients, which handle it.
     */
    public void broadcastEntityEvent(Entity entity, byte event) { entity.handleEntityEvent(event); }

    /** A blast at the spot: ExplosionEvent.Start may cancel it; else it hurts and pushes the entities in reach and breaks the blocks, as TNT's (the one interaction used) does. */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, null, null, x, y, z, radius, false, Explosion.BlockInteraction.DESTROY, null, null, null);
        if (EventHooks.onExplosionStart(this, explosion)) return explosion;
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    public enum ExplosionInteraction {
        TNT
    }

    // ---- effects: sounds and particles are the client's; the base level keeps none ----

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
}
