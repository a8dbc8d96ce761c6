// Stand-in for NeoForge's FakePlayer: a server player with no client behind it, used by tests and machines.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
        new FakePlayerNetHandler(this);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public void tick() {
    }

    /** A connection that drops every packet sent to it. */
    private static final class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
        FakePlayerNetHandler(FakePlayer player) {
            super(player.server, new Connection(PacketFlow.SERVERBOUND), player, null);
        }

        @Override
        public void send(Packet<?> packet) {
        }
    }
}
