// Stand-in for NeoForge's NeoForge class: the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentStore;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class,
                e -> AttachmentStore.copy(e.getOriginal(), e.getEntity(), e.isWasDeath()));
    }

    private NeoForge() {}
}
