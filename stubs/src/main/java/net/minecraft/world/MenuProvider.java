// Stand-in for Minecraft's MenuProvider: makes a container menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);

    Component getDisplayName();
}
