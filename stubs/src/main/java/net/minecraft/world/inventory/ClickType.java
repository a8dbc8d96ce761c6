// Stand-in for Minecraft's ClickType: how a slot is clicked (plain, shift, number key, middle, drop, drag, double).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
