// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode and its clicks in menus.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    /** A menu button goes to the server's menu (clickMenuButton runs there only). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        minecraft.getConnection().send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }

    /** A slot click: the client's menu takes it at once, and the server's menu in its next tick. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        minecraft.getConnection().send(server -> server.handleContainerClick(containerId, slotId, button, type));
    }

    /** The creative inventory sets a player's inventory slot outright. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        ItemStack copy = stack.copy();
        minecraft.getConnection().send(server -> server.handleSetCreativeModeSlot(slot, copy));
    }
}
