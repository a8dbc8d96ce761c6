// Stand-in for Minecraft's CreativeModeTabs: the vanilla creative tabs the mod names, and every registered tab with its contents built.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat", "itemGroup.combat");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = register("spawn_eggs", "itemGroup.spawnEggs");

    private static ResourceKey<CreativeModeTab> register(String name, String title) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB), key.location(), CreativeModeTab.builder().title(Component.translatable(title)).build());
        return key;
    }

    /** Every tab, each filled anew (the host rebuilds them when the creative inventory opens). */
    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB)) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters());
            tabs.add(tab);
        }
        return tabs;
    }

    private CreativeModeTabs() {}
}
