// Stand-in for Minecraft's ServerEntity: what the players tracking one entity were last sent, and its changes since.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentStore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Remembers which players track one entity and what they were last sent, so ChunkMap's calls to
 * sendChanges send only what differs.
 */
public class ServerEntity {
    private final Entity entity;
    private final Set<ServerPlayer> seenBy = new HashSet<>();
    private Vec3 sentPos;
    private float sentYRot;
    private float sentXRot;
    private float sentHeadRot;
    private List<Entity> sentPassengers = List.of();

    public ServerEntity(Entity entity) {
        this.entity = entity;
        this.sentPos = entity.position();
        this.sentYRot = entity.getYRot();
        this.sentXRot = entity.getXRot();
        this.sentHeadRot = entity.getYHeadRot();
        if (entity instanceof ServerPlayer self && self.connection != null) {
            self.connection.send(new ClientboundUpdateAttributesPacket(self.getId(), self.getAttributes().getSyncableAttributes()));
            self.onUpdateAbilities();
        }
    }

    /** A player in range starts seeing the entity: its kind and place, synced values, attributes and attachments, then StartTracking. */
    void updatePlayer(ServerPlayer player, boolean inRange) {
        if (inRange && seenBy.add(player)) {
            // Pairing sends only these, whereas the game also sends a new tracker equipment,
            // riders and leash.
            player.connection.send(new ClientboundAddEntityPacket(entity));
            player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), entity.getEntityData().getNonDefaultValues()));
            if (entity instanceof LivingEntity living) {
                player.connection.send(new ClientboundUpdateAttributesPacket(entity.getId(), living.getAttributes().getSyncableAttributes()));
            }
            // Attachments sync to the one client there is, so only a tracker playing on it is sent them.
            if (NetworkRegistry.isLocal(player)) AttachmentStore.syncAll(entity);
            if (entity instanceof Mob mob) mob.startSeenByPlayer(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        } else if (!inRange && seenBy.remove(player)) {
            // No PlayerEvent.StopTracking is posted here, though NeoForge posts one when a tracker
            // drops the entity.
            player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            if (entity instanceof Mob mob) mob.stopSeenByPlayer(player);
        }
    }

    void removeAll() {
        for (ServerPlayer p : seenBy) {
            p.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            if (entity instanceof Mob mob) mob.stopSeenByPlayer(p);
        }
        seenBy.clear();
    }

    /** Sends what changed this tick: place, facing and riders to the trackers; synced values, attributes and a push also to the player itself. */
    void sendChanges() {
        if (!entity.position().equals(sentPos) || entity.getYRot() != sentYRot || entity.getXRot() != sentXRot || entity.getYHeadRot() != sentHeadRot) {
            // Any change sends one full teleport packet to trackers at once, where the game sends
            // relative moves and head turns at the type's update interval.
            broadcast(new ClientboundTeleportEntityPacket(entity));
            sentPos = entity.position();
            sentYRot = entity.getYRot();
            sentXRot = entity.getXRot();
            sentHeadRot = entity.getYHeadRot();
        }
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().packDirty();
        if (!data.isEmpty()) broadcastAndSend(new ClientboundSetEntityDataPacket(entity.getId(), data));
        if (entity instanceof LivingEntity living) {
            var attributes = living.getAttributes().getAttributesToSync();
            if (!attributes.isEmpty()) broadcastAndSend(new ClientboundUpdateAttributesPacket(entity.getId(), attributes));
        }
        if (!entity.getPassengers().equals(sentPassengers)) {
            broadcastAndSend(new ClientboundSetPassengersPacket(entity));
            sentPassengers = entity.getPassengers();
        }
        if (entity.hurtMarked) {
            entity.hurtMarked = false;
            broadcastAndSend(new ClientboundSetEntityMotionPacket(entity));
        }
    }

    private void broadcast(Packet<?> packet) {
        for (ServerPlayer p : new ArrayList<>(seenBy)) p.connection.send(packet);
    }

    private void broadcastAndSend(Packet<?> packet) {
        broadcast(packet);
        if (entity instanceof ServerPlayer self && self.connection != null) self.connection.send(packet);
    }
}
