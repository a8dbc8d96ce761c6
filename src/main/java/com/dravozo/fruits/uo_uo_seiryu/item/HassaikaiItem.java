package com.dravozo.fruits.uo_uo_seiryu.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Kaido's Hassaikai: a spiked club, heavy and slow, tagged as both a club and a sword. */
public class HassaikaiItem extends SwordItem {

    public HassaikaiItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    /** Netherite tier, 6 more damage than the tier's base and the slowest swing of the weapons. */
    public static ItemAttributeModifiers createAttributes() {
        return SwordItem.createAttributes(Tiers.NETHERITE, 6, -3.2F);
    }
}
