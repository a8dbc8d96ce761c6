// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to server players.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
    }

    public void removePlayer(ServerPlayer player) {
    }

    public void setVisible(boolean visible) {
    }
}
