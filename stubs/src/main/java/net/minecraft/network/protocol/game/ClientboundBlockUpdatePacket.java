// Stand-in for Minecraft's ClientboundBlockUpdatePacket: one block the server changed.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no stream codec, unlike Minecraft's packet, which defines one to write it to the wire.
 */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockUpdate(this);
    }
}
