// Stand-in for Minecraft's ClientPacketListener: the client end of the connection, which applies what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    private ClientLevel level() {
        return minecraft.level;
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (level() == null || level().getEntity(packet.id()) != null) return;
        Entity entity = packet.type().create(level());
        if (entity == null) return;
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.moveTo(packet.pos().x, packet.pos().y, packet.pos().z, packet.yRot(), packet.xRot());
        entity.setYHeadRot(packet.yHeadRot());
        entity.setYBodyRot(packet.yHeadRot());
        entity.setDeltaMovement(packet.motion());
        level().addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.entityIds()) level().removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level().getEntity(packet.id());
        if (entity == null || entity == minecraft.player) return;
        entity.setPos(packet.pos());
        entity.setYRot(packet.yRot());
        entity.setXRot(packet.xRot());
        entity.setYHeadRot(packet.yHeadRot());
        entity.setOnGround(packet.onGround());
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level().getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level().getEntity(packet.id());
        if (entity != null) entity.setDeltaMovement(packet.motion());
    }

    @Override
    public void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
        if (!(level().getEntity(packet.entityId()) instanceof LivingEntity living)) return;
        for (ClientboundUpdateAttributesPacket.AttributeSnapshot s : packet.values()) {
            AttributeInstance instance = living.getAttribute(s.attribute());
            instance.setBaseValue(s.base());
            instance.removeModifiers();
            for (AttributeModifier m : s.modifiers()) instance.addTransientModifier(m);
        }
    }

    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        Abilities abilities = minecraft.player.getAbilities();
        abilities.flying = packet.isFlying();
        abilities.instabuild = packet.canInstabuild();
        abilities.invulnerable = packet.invulnerable();
        abilities.mayfly = packet.canFly();
        abilities.flyingSpeed = packet.flyingSpeed();
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level().setServerVerifiedBlockState(packet.pos(), packet.state(), 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = level().getBlockEntity(packet.getPos());
        if (be != null) be.onDataPacket(connection, packet, level().registryAccess());
    }
}
