/*
 * Registers the fruit item and the bisento through the shared DFItems.ITEMS deferred register. The
 * fruit item carries GuraGura.ID to link it to this fruit.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.fruits.gura_gura.item.BisentoItem;
import com.dravozo.registry.DFItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;

public final class GuraItems {
    private GuraItems() {}

    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register("gura_gura_no_mi",
        () -> new DevilFruitItem(GuraGura.ID, DevilFruitItem.properties(Rarity.EPIC)));

    public static final DeferredItem<BisentoItem> BISENTO = DFItems.ITEMS.register("bisento",
        () -> new BisentoItem(Tiers.NETHERITE, new Item.Properties()
            .rarity(Rarity.EPIC).fireResistant().attributes(BisentoItem.createBisentoAttributes())));

    /**
     * The body is empty on purpose: calling it from GuraGura.register forces this class to
     * initialise, so both register calls run in time.
     */
    static void init() {}
}
