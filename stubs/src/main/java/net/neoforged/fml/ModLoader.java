// Stand-in for FML's ModLoader: posts an event to every loaded mod's bus.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;

public final class ModLoader {
    private ModLoader() {}

    public static <T extends Event> T postEvent(T event) {
        ModList.get().forEachModContainer((id, container) -> container.getEventBus().post(event));
        return event;
    }
}
