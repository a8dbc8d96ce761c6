/*
 * Builds the mod's creative tab, placed after the spawn eggs tab. Its icon and contents are
 * computed when the tab is shown, from the playable fruit list, items added through addExtra, and
 * a fixed set of DFItems entries. Extras must be registered before the tab's contents are built to
 * appear in it.
 */
package com.dravozo.registry;

import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "dravozo");

    /**
     * Shared, mutable list that is read each time displayItems runs. It has no duplicate check, so
     * adding the same supplier twice lists the item twice.
     */
    private static final List<Supplier<? extends ItemLike>> EXTRAS = new ArrayList<>();

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.dravozo"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> FruitRegistry.playable().stream()
                            .flatMap(fruit -> fruit.item().stream())
                            .findFirst()
                            .map(ItemStack::new)
                            .orElseGet(() -> new ItemStack(DFItems.SEASTONE_INGOT.get())))
                    .displayItems((params, output) -> {
                        // Listing order is fruits, then extras in the order they were added, then
                        // the fixed items.
                        for (DevilFruit fruit : FruitRegistry.playable()) {
                            // Fruits whose item() is empty are skipped rather than failing.
                            fruit.item().ifPresent(output::accept);
                        }
                        for (Supplier<? extends ItemLike> extra : EXTRAS) {
                            output.accept(extra.get());
                        }
                        output.accept(DFItems.CASKET.get());
                        output.accept(DFItems.GOLD_KEY.get());
                        output.accept(DFItems.SEASTONE_INGOT.get());
                        output.accept(DFItems.SEASTONE_BLOCK.get());
                        output.accept(DFItems.HAKI_SCROLL.get());
                        output.accept(DFItems.HAKI_SCROLL_MASTER.get());
                    })
                    .build());

    /** Adds an extra item to the tab, listed after the fruits. */
    public static void addExtra(Supplier<? extends ItemLike> item) {
        EXTRAS.add(item);
    }

    private DFCreativeTabs() {
    }
}
