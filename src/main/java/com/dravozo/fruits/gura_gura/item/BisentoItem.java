package com.dravozo.fruits.gura_gura.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Whitebeard's bisento: a heavy, slow polearm that counts as a sword. */
public class BisentoItem extends SwordItem {

    public BisentoItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    /** Netherite tier, 5 more damage than the tier's base and a slow swing. */
    public static ItemAttributeModifiers createBisentoAttributes() {
        return SwordItem.createAttributes(Tiers.NETHERITE, 5, -3.0F);
    }
}
