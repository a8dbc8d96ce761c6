// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab, its title, icon and the items it shows (its own, then those BuildCreativeModeTabContentsEvent adds).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator displayItems;
    private List<ItemStack> items = List.of();

    CreativeModeTab(Builder b) {
        this.displayName = b.title;
        this.icon = b.icon;
        this.displayItems = b.displayItems;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() { return icon.get(); }

    /** Fills the tab: its own generator first, then the mods' additions for its key. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> built = new ArrayList<>();
        // Search-only entries are dropped because this stub keeps no search list, while Minecraft
        // keeps them for the search tab.
        displayItems.accept(parameters, (stack, visibility) -> {
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) built.add(stack);
        });
        ResourceKey<CreativeModeTab> key = BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB).getResourceKey(this).orElseThrow();
        built.addAll(ModLoader.postEvent(new BuildCreativeModeTabContentsEvent(this, key)).getParentEntries());
        items = built;
    }

    public List<ItemStack> getDisplayItems() { return items; }

    public record ItemDisplayParameters() {
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (parameters, output) -> { };

        public Builder title(Component title) { this.title = title; return this; }

        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }

        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItems = generator; return this; }

        /**
         * The given tabs are ignored here, so no tab order is kept, while NeoForge uses them to
         * order the tabs.
         */
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { return this; }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
