// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells the client an entity's velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        this.motion = motion;
    }

    public int getId() {
        return id;
    }

    public double getXa() {
        return motion.x;
    }

    public double getYa() {
        return motion.y;
    }

    public double getZa() {
        return motion.z;
    }

    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityMotion(this);
    }
}
