// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: players the client learns of (their profiles), as they join.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(List<GameProfile> profiles) implements Packet<ClientGamePacketListener> {
    /**
     * Keeps only the profiles, unlike Minecraft, whose entries also carry actions, game mode,
     * latency, listing and display name.
     */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::getGameProfile).toList());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerInfoUpdate(this);
    }
}
