// Stand-in for NeoForge's ServerLifecycleHooks: the server that is running now, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The host calls this when a server starts (with the server) and when it has stopped (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
