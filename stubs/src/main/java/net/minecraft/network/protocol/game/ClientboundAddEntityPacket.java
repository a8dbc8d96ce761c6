// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity the client starts to see, with its kind, place and motion.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * The angles stay full floats here; Minecraft packs them into bytes and also carries an extra data
 * int.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, Vec3 pos, float yRot, float xRot, float yHeadRot,
                                         Vec3 motion) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getType(), entity.position(), entity.getYRot(), entity.getXRot(),
                entity.getYHeadRot(), entity.getDeltaMovement());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
