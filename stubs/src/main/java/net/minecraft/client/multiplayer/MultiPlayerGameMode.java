// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode and container button clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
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

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == containerId) {
            minecraft.player.containerMenu.clickMenuButton(minecraft.player, buttonId);
        }
    }
}
