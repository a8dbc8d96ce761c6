/*
 * Registers the fruit item and the Hassaikai weapon in the shared DFItems register, with each
 * object built by its supplier when the register asks. Calling the empty init loads this class so
 * both register calls run.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.fruits.uo_uo_seiryu.item.HassaikaiItem;
import com.dravozo.registry.DFItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;

/** Uo Uo no Mi's fruit item plus the Hassaikai weapon. */
public final class SeiryuItems {

    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register(
        "uo_uo_no_mi_seiryu",
        () -> new DevilFruitItem(UoUoSeiryu.ID, DevilFruitItem.properties(Rarity.EPIC))
    );

    /**
     * Netherite tier, fire-resistant, with attribute modifiers from
     * HassaikaiItem.createAttributes.
     */
    public static final DeferredItem<HassaikaiItem> HASSAIKAI = DFItems.ITEMS.register(
        "hassaikai",
        () -> new HassaikaiItem(
            Tiers.NETHERITE,
            new Item.Properties()
                .rarity(Rarity.EPIC)
                .fireResistant()
                .attributes(HassaikaiItem.createAttributes())
        )
    );

    static void init() {
    }

    private SeiryuItems() {
    }
}
