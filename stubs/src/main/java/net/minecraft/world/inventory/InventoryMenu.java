// Stand-in for Minecraft's InventoryMenu: the player's own inventory menu; the mod uses its block atlas id.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public final class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private InventoryMenu() {}
}
