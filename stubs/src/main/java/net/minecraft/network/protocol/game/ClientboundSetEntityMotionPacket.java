// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells the client an entity's velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundSetEntityMotionPacket(int id, Vec3 motion) implements Packet<ClientGamePacketListener> {
    /**
     * Motion stays an unclamped Vec3 here, whereas Minecraft clamps each axis to ±3.9 before
     * sending.
     */
    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityMotion(this);
    }
}
