// Stand-in for Minecraft's ServerLevel: a Level run by the server, which ticks its entities and reaches its players.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.DataFiles;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);
    private float sentRainLevel;
    private float sentThunderLevel;
    private Map<ResourceLocation, Integer> structureSpacing;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        super(dimension, dimensionType, false);
        this.server = server;
    }

    /** The server's rules (the overworld's) hold in every level. */
    @Override
    public GameRules getGameRules() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? super.getGameRules() : overworld.getGameRules();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players().stream().filter(p -> p instanceof ServerPlayer).toList();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(net.minecraft.world.entity.EntityType<T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e.getType() == type && test.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** Posts EntityJoinLevelEvent (cancelling keeps the entity out), then adds it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        boolean added = super.addFreshEntity(entity);
        if (added) entity.onAddedToLevel();
        return added;
    }

    /** Takes the entity out of this level (posting EntityLeaveLevelEvent) without marking it removed, as a move between levels does. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            if (entity instanceof ServerPlayer player) chunkSource.removePlayer(player);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromLevel();
        }
    }

    /** The return value is the number of players that would see the particles. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32 * 32) seen++;
        }
        return seen;
    }

    /** Runs the level tick (time, block ticks), sends the players what changed since the last (blocks, tracked entities), natural spawning and the spawners, then ticks every entity between EntityTickEvent Pre and Post and drops the removed ones. */
    @Override
    public void tick(BooleanSupplier haveTime) {
        super.tick(haveTime);
        advanceWeatherCycle();
        chunkSource.tick();
        net.minecraft.world.level.NaturalSpawner.tick(this);
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be instanceof SpawnerBlockEntity spawner && !be.isRemoved()) spawner.serverTick(this);
        }
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) {
                continue;
            }
            if (e.isPassenger()) {
                continue;
            }
            tickEntity(e);
        }
    }

    /** The blocks set since the world was generated, as the chunks sent to a joining player hold them. */
    List<BlockPos> placedBlocks() {
        List<BlockPos> out = new ArrayList<>();
        for (long at : blocks.keySet()) out.add(BlockPos.of(at));
        return out;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState old, net.minecraft.world.level.block.state.BlockState now, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** Tells this level's players of a change in the rain and thunder levels. */
    private void advanceWeatherCycle() {
        if (sentRainLevel == getRainLevel(1.0F) && sentThunderLevel == getThunderLevel(1.0F)) return;
        sentRainLevel = getRainLevel(1.0F);
        sentThunderLevel = getThunderLevel(1.0F);
        for (ServerPlayer p : players()) {
            if (p.connection == null) continue;
            p.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, sentRainLevel));
            p.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, sentThunderLevel));
        }
    }

    private void tickEntity(Entity e) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            return;
        }
        if (e.isPassenger()) e.rideTick();
        else e.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        for (Entity passenger : e.getPassengers()) {
            tickEntity(passenger);
        }
    }

    @Override
    public long getSeed() {
        return server.worldGenOptions().seed();
    }

    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        return findNearestMapStructure(h -> h.is(tag), from, radius, skipKnown);
    }

    /** The nearest placed structure within radius placement cells (its structure set's spacing in chunks); skipping known ones passes over those a map already found and marks the one found. */
    @Nullable
    public BlockPos findNearestMapStructure(Predicate<Holder<Structure>> which, BlockPos from, int radius, boolean skipKnown) {
        if (structureSpacing == null) structureSpacing = DataFiles.structureSpacing();
        StructureStart best = null;
        double bestDistance = Double.MAX_VALUE;
        for (StructureStart start : structureManager.starts()) {
            if (!which.test(start.getStructure()) || skipKnown && !start.canBeReferenced()) continue;
            int cells = radius * structureSpacing.getOrDefault(start.getStructure().unwrapKey().orElseThrow().location(), 1);
            BlockPos at = start.getLocatePos();
            if (Math.max(Math.abs((at.getX() >> 4) - (from.getX() >> 4)), Math.abs((at.getZ() >> 4) - (from.getZ() >> 4))) > cells) continue;
            double d = Math.pow(at.getX() - from.getX(), 2) + Math.pow(at.getZ() - from.getZ(), 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = start;
            }
        }
        if (best == null) return null;
        if (skipKnown) best.addReference();
        return best.getLocatePos();
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }
}
