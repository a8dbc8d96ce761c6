// Stand-in for Minecraft's AxeItem: a digging tool for the blocks a axe mines.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) { super(tier, BlockTags.MINEABLE_WITH_AXE, properties); }
}
