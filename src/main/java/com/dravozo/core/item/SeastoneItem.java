package com.dravozo.core.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * A plain piece of seastone (raw stone, nugget, ingot). What seastone does to fruit users comes
 * from the {@code #dravozo:seastone} item tag, not from this class.
 */
public class SeastoneItem extends Item {
    public SeastoneItem(Item.Properties properties) {
        super(properties);
    }

    /** The item form of a seastone block or ore. */
    public static class Block extends BlockItem {
        public Block(net.minecraft.world.level.block.Block block, Item.Properties properties) {
            super(block, properties);
        }
    }
}
