package com.dravozo.fruits.doru_doru.item;

import com.dravozo.core.gacha.CasketKey;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Wax Key: a casket key cast in the off hand on a Golden Key's mold. It melts like the wax
 * tools and, unlike a real key, is never used up: opening a casket melts it back into whatever it
 * replaced in the off hand.
 */
public class WaxKeyItem extends Item implements CasketKey {

    public WaxKeyItem(Item.Properties properties) {
        super(properties);
    }

    /** The key melts back after the opening whatever the key config says; the Golden Key stays. */
    @Override
    public void onCasketOpened(ServerPlayer player, ItemStack key) {
        // 40 is the off hand, where a casket key is held.
        WaxTools.dissolve(player, key, 40, false);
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
