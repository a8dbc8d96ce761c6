// Stand-in for Minecraft's ClickType: how a slot is clicked (plain, shift, number key, middle).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE
}
