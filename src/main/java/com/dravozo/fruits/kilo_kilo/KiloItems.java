package com.dravozo.fruits.kilo_kilo;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.registry.DFItems;

import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** The item registrations of the kilo-kilo no mi. */
public final class KiloItems {
    /**
     * Registered with DFItems.ITEMS when this class loads. The item carries KiloKilo.ID as its
     * fruit id.
     */
    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register(
            "kilo_kilo_no_mi",
            () -> new DevilFruitItem(KiloKilo.ID, DevilFruitItem.properties(Rarity.EPIC)));

    /** Referenced from {@code KiloKilo.register} so the registrations run. */
    static void init() {
    }

    private KiloItems() {
    }
}
