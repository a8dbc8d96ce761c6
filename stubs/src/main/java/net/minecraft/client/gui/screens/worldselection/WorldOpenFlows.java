// Stand-in for Minecraft's WorldOpenFlows: creating a new single-player world and opening it.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private static final GameProfile PLAYER = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Starts the integrated server on a fresh world made from the settings, the options and the dimensions the getter picks, closes the screen and joins the player to the world. */
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        IntegratedServer server = new IntegratedServer(settings, options, dimensions.apply(RegistryAccess.BUILTIN));
        minecraft.setSingleplayerServer(server);
        server.reloadResources();
        server.start();
        minecraft.setScreen(null);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), PLAYER, ClientInformation.createDefault());
        new ClientPacketListener().handleLogin(player);
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, null);
    }
}
