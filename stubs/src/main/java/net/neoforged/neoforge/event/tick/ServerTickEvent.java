// Stand-in for NeoForge's ServerTickEvent: fired before (Pre) and after (Post) each server tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    /**
     * haveTime is dropped here, while NeoForge keeps it and answers haveTime from it.
     */
    protected ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) {
            super(haveTime, server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) {
            super(haveTime, server);
        }
    }
}
