// Stand-in for Minecraft's ServerItemCooldowns: a server player's cooldowns, each one started also told to its client.
package net.minecraft.world.item;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) {
        this.player = player;
    }

    @Override
    protected void onCooldownStarted(Item item, int ticks) {
        if (player.connection != null) player.connection.send(new ClientboundCooldownPacket(item, ticks));
    }
}
