// Stand-in for Minecraft's HoeItem: a digging tool for the blocks a hoe mines.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) { super(tier, mineable("hoe"), properties); }
}
