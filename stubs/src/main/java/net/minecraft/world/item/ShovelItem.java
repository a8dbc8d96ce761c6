// Stand-in for Minecraft's ShovelItem: a digging tool for the blocks a shovel mines.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) { super(tier, mineable("shovel"), properties); }
}
