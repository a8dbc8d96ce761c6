// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to chosen players, delivered in-process.
package net.neoforged.neoforge.network;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** Players within this distance of an entity receive its updates. */
    private static final double TRACKING_RANGE = 160.0;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload p : more) NetworkRegistry.deliverToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Only the integrated client's own player receives this, unlike NeoForge, which sends to
        // any connected player.
        NetworkRegistry.deliverToClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.deliverToClient(player, p);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) <= radius * radius) sendToPlayer(p, payload, more);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.players()) {
            // A fixed 160-block radius replaces NeoForge's chunk-map tracking, which uses each
            // entity type's own range.
            if (p == entity || p.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) sendToPlayer(p, payload, more);
        }
    }
}
