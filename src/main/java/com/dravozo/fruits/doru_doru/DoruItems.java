/*
 * Registers Doru Doru's items and the bound data component through the shared deferred registers,
 * so each item is built by its supplier when the register fires, not when this class loads. Other
 * code reaches the items through these DeferredItem holders. The five wax tools share the
 * single-stack properties from tool(), and init puts the wax lump in the creative tab.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.fruits.doru_doru.item.WaxKeyItem;
import com.dravozo.fruits.doru_doru.item.WaxLanceItem;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Doru Doru's items: the fruit, the wax lump, the wax tools, key and lance. */
public final class DoruItems {

    /**
     * The fruit item is tied to this fruit's id and gets epic rarity.
     */
    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register("doru_doru_no_mi",
            () -> new DevilFruitItem(DoruDoru.ID, DevilFruitItem.properties(Rarity.EPIC)));
    public static final DeferredItem<Item> WAX_LUMP = DFItems.ITEMS.register("wax_lump",
            () -> new Item(new Item.Properties()));

    public static final DeferredItem<Item> WAX_PICKAXE = DFItems.ITEMS.register("wax_pickaxe",
            () -> new WaxTools.Pickaxe(tool()));
    public static final DeferredItem<Item> WAX_SHOVEL = DFItems.ITEMS.register("wax_shovel",
            () -> new WaxTools.Shovel(tool()));
    public static final DeferredItem<Item> WAX_AXE = DFItems.ITEMS.register("wax_axe",
            () -> new WaxTools.Axe(tool()));
    public static final DeferredItem<Item> WAX_HOE = DFItems.ITEMS.register("wax_hoe",
            () -> new WaxTools.Hoe(tool()));
    public static final DeferredItem<Item> WAX_SWORD = DFItems.ITEMS.register("wax_sword",
            () -> new WaxTools.Sword(tool()));

    /**
     * A durability of 200 makes the key wear down with use, and a damageable item cannot stack.
     */
    public static final DeferredItem<Item> WAX_KEY = DFItems.ITEMS.register("wax_key",
            () -> new WaxKeyItem(new Item.Properties().durability(200)));

    public static final DeferredItem<Item> WAX_LANCE = DFItems.ITEMS.register("wax_lance",
            () -> new WaxLanceItem(new Item.Properties().stacksTo(1)));

    /** Data component binding a wax tool, persisted and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WaxTools.Bound>> BOUND =
            DFDataComponents.COMPONENTS.registerComponentType("doru_doru/bound",
                    b -> b.persistent(WaxTools.Bound.CODEC).networkSynchronized(WaxTools.Bound.STREAM_CODEC));

    /**
     * Returns new properties on each call, so no two tools share one properties object.
     */
    private static Item.Properties tool() {
        return new Item.Properties().stacksTo(1);
    }

    /** Adds the wax lump to the creative tab. */
    static void init() {
        // Only the wax lump is added here; this method adds none of the other items.
        DFCreativeTabs.addExtra(WAX_LUMP);
    }

    private DoruItems() {
    }
}
