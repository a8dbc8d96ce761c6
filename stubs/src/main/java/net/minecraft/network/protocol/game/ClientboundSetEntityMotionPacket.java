// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells the client an entity's velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
