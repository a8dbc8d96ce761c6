// Stand-in for Minecraft's PlayerList: the players on a server, their joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentStore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }


    /** Gives the player a connection and the world's game type, tells the others of it and it of everyone, puts it in its level, sends it the data (OnDatapackSyncEvent) and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Unlike Minecraft, no saved data is loaded and no login packet is sent, and the game mode
        // is always the server default.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.setGameMode(server.getDefaultGameType());
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        players.add(player);
        player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        player.serverLevel().addFreshEntity(player);
        AttachmentStore.syncAll(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        // Unlike Minecraft's remove, the player's data is not saved first.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
    }

    private void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    /** Replaces a player with a fresh copy (attachments copied, Clone and Respawn events posted) at the same spot, or after a death at the overworld's spawn. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        boolean died = !keepAllPlayerData;
        // After a death this always uses the overworld's shared spawn, where Minecraft would
        // prefer a set bed or anchor respawn point.
        ServerLevel level = died ? server.overworld() : old.serverLevel();
        players.remove(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        if (old.connection != null) {
            new ServerGamePacketListenerImpl(server, old.connection.getConnection(), fresh, null);
        }
        fresh.setId(old.getId());
        fresh.restoreFrom(old, keepAllPlayerData);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, died));
        Vec3 at = died ? Vec3.atBottomCenterOf(level.getSharedSpawnPos()) : old.position();
        fresh.moveTo(at.x, at.y, at.z, old.getYRot(), old.getXRot());
        level.addFreshEntity(fresh);
        players.add(fresh);
        AttachmentStore.syncAll(fresh);
        if (fresh.connection != null) {
            fresh.connection.send(new ClientboundRespawnPacket(level.dimensionTypeRegistration(), level.dimension()));
            sendLevelInfo(fresh, level);
            fresh.connection.teleport(at.x, at.y, at.z, fresh.getYRot(), fresh.getXRot());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    /** What a client entering the level is told of it: its time and weather. */
    public void sendLevelInfo(ServerPlayer player, ServerLevel level) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime()));
        // Rain and thunder levels are sent even in clear weather, without Minecraft's
        // start-raining event, and no world border or spawn position is sent.
        player.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, level.getRainLevel(1.0F)));
        player.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, level.getThunderLevel(1.0F)));
    }
}
