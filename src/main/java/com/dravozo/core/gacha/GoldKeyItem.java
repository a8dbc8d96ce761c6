package com.dravozo.core.gacha;

import net.minecraft.world.item.Item;

/**
 * The Golden Key: the casket key, crafted from three gold nuggets. It is spent on opening as the
 * {@link CasketKey} default and the config say.
 */
public class GoldKeyItem extends Item implements CasketKey {

    public GoldKeyItem(Item.Properties properties) {
        super(properties);
    }
}
