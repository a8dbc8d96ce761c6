/*
 * Registers the mod's items. Each factory runs at registration time, so the block item can only
 * resolve its block if DFBlocks has already been registered.
 */
package com.dravozo.registry;

import com.dravozo.core.gacha.CasketItem;
import com.dravozo.core.gacha.GoldKeyItem;
import com.dravozo.core.haki.HakiScrollItem;
import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.item.SeastoneItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("dravozo");

    /**
     * Limited to stacks of one.
     */
    public static final DeferredItem<AbilityIconItem> ABILITY_ICON = ITEMS.register("ability_icon",
            () -> new AbilityIconItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<SeastoneItem> SEASTONE_INGOT = ITEMS.register("seastone_ingot",
            () -> new SeastoneItem(new Item.Properties()));

    /**
     * Calls DFBlocks.SEASTONE_BLOCK.get() inside the supplier, so that block must be registered
     * before this item.
     */
    public static final DeferredItem<BlockItem> SEASTONE_BLOCK = ITEMS.register("seastone_block",
            () -> new SeastoneItem.Block(DFBlocks.SEASTONE_BLOCK.get(), new Item.Properties()));

    /**
     * The false argument marks the ordinary armament scroll. It is RARE and stacks to 16.
     */
    public static final DeferredItem<HakiScrollItem> HAKI_SCROLL = ITEMS.register("haki_scroll_armament",
            () -> new HakiScrollItem(false, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    /**
     * The same scroll class with true and EPIC rarity, registered under its own id.
     */
    public static final DeferredItem<HakiScrollItem> HAKI_SCROLL_MASTER = ITEMS.register("haki_scroll_armament_master",
            () -> new HakiScrollItem(true, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * Stacks to one, has EPIC rarity, and resists fire, so the dropped item is not destroyed by
     * fire or lava.
     */
    public static final DeferredItem<CasketItem> CASKET = ITEMS.register("devil_fruit_casket",
            () -> new CasketItem(new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)));

    public static final DeferredItem<GoldKeyItem> GOLD_KEY = ITEMS.register("gold_key",
            () -> new GoldKeyItem(new Item.Properties()));

    private DFItems() {
    }
}
