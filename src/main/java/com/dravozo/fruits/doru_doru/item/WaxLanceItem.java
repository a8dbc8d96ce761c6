package com.dravozo.fruits.doru_doru.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The wax lance held while the Wax Lance ability winds up. It dissolves like a wax tool when it
 * leaves the selected slot, and cannot be dropped.
 */
public class WaxLanceItem extends Item {

    public WaxLanceItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        WaxTools.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        return false;
    }
}
