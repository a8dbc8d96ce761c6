/*
 * Registers the Suna Suna fruit item, created through a supplier in the shared item register and
 * tied to the fruit's id with epic rarity.
 */
package com.dravozo.fruits.suna_suna;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.registry.DFItems;

import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Suna Suna's fruit item.
 */
public final class SunaItems {

    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register("suna_suna_no_mi",
            () -> new DevilFruitItem(SunaSuna.ID, DevilFruitItem.properties(Rarity.EPIC)));

    /** Eager reference to trigger registration. */
    static void init() {
    }

    private SunaItems() {
    }
}
