// Stand-in for Minecraft's IntegratedServer: the single-player server run inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
        super(settings, options, dimensions);
    }
}
