// Stand-in for NeoForge's RegisterColorHandlersEvent: mods give items a tint function.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors;

        public Item(Map<net.minecraft.world.item.Item, ItemColor> colors) {
            this.colors = colors;
        }

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) colors.put(item.asItem(), color);
        }
    }
}
