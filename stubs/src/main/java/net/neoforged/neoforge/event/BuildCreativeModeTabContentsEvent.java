// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: mods add items to a creative tab while it is filled.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemLike item) {
        entries.add(new ItemStack(item));
    }

    /** What the listeners added, shown in the tab after its own items. */
    public List<ItemStack> getParentEntries() {
        return entries;
    }
}
