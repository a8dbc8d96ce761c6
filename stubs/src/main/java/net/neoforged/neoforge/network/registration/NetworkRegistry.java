// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and in-process delivery between the integrated client and server.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>();
    static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new HashMap<>();

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        /** Encodes now; decodes and handles on the receiving side's main thread. */
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, MinecraftServer server, Player receiver, boolean toServer) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            codec.encode(buf, (T) payload);
            Runnable task = () -> handler.handle(codec.decode(buf), () -> receiver);
            if (toServer) server.execute(task);
            else Minecraft.getInstance().execute(task);
        }
    }

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void add(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (map.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** The mock connection needs no channel negotiation here: every registered payload can be sent on it. */
    public static void configureMockConnection(Connection connection) {
    }

    /** The integrated client's own player, or null when no client runs or it has no player. */
    public static Player localClientPlayer() {
        return FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
    }

    /** Whether this server player is the one the integrated client plays as. */
    public static boolean isLocal(ServerPlayer player) {
        Player local = localClientPlayer();
        return local != null && !(player instanceof FakePlayer) && player.getUUID().equals(local.getUUID());
    }

    public static void deliverToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = localClientPlayer();
        Entry<?> entry = TO_SERVER.get(payload.type().id());
        // Drops the payload silently when no integrated server or client player exists, where
        // NeoForge sends it over the client's connection to whatever server it has joined.
        if (server == null || local == null || entry == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) entry.deliver(payload, server, sender, true);
    }

    public static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Entry<?> entry = TO_CLIENT.get(payload.type().id());
        // Any target but the integrated client's own non-fake player is skipped, where NeoForge
        // would send over that player's connection.
        if (server == null || entry == null || !isLocal(target)) return;
        entry.deliver(payload, server, localClientPlayer(), false);
    }
}
