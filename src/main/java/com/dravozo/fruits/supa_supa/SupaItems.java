package com.dravozo.fruits.supa_supa;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.registry.DFItems;

import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/** The Supa Supa no Mi fruit item. */
public final class SupaItems {

    /**
     * The registry name is the literal supa_supa_no_mi, not built by SupaSupa.id. SupaSupa.ID is
     * what ties the item to its fruit.
     */
    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register(
            "supa_supa_no_mi",
            () -> new DevilFruitItem(SupaSupa.ID, DevilFruitItem.properties(Rarity.EPIC)));

    /** Touch-loads this class from SupaSupa's register(). */
    static void init() {
    }

    private SupaItems() {
    }
}
