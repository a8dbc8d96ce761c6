// Stand-in for Minecraft's ArrowItem: an arrow as ammunition.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }
}
