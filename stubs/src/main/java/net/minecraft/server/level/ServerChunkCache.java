// Stand-in for Minecraft's ServerChunkCache: a server level's chunks and chunk generator, and what its players are sent of them.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private static final int VIEW_DISTANCE = 12 * 16;
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkMap chunkMap;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final Set<ServerPlayer> loaded = new HashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    /** A player that left the level: its blocks are sent again if it comes back, and it stops seeing the level's entities. */
    void removePlayer(ServerPlayer player) {
        loaded.remove(player);
        chunkMap.removePlayer(player);
    }

    /** Sends a player that just came the level's blocks within its view, the others the blocks changed this tick (with their block entities' data), then the tracked entities' changes. */
    public void tick() {
        for (ServerPlayer p : level.players()) {
            if (p.connection == null) continue;
            boolean joined = loaded.add(p);
            for (BlockPos pos : joined ? level.placedBlocks() : changedBlocks) {
                if (Math.abs(pos.getX() - p.getX()) > VIEW_DISTANCE || Math.abs(pos.getZ() - p.getZ()) > VIEW_DISTANCE) continue;
                p.connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null && be.getUpdatePacket() != null) p.connection.send(be.getUpdatePacket());
            }
        }
        loaded.retainAll(level.players());
        changedBlocks.clear();
        chunkMap.tick();
    }
}
