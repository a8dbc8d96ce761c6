// Stand-in for Minecraft's ClientboundTeleportEntityPacket: an entity's new place and facing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Carries head yaw, unlike Minecraft's teleport packet, which leaves head rotation to a packet of
 * its own.
 */
public record ClientboundTeleportEntityPacket(int id, Vec3 pos, float yRot, float xRot, float yHeadRot, boolean onGround)
        implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.getId(), entity.position(), entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.onGround());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleTeleportEntity(this);
    }
}
