// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to the server players added to it while it is visible.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Tracks the players added to a boss bar and, while visible, sends each connected one a packet
 * with name, progress, lowercased colour and a remove flag.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    private void send(ServerPlayer player, boolean remove) {
        if (player.connection != null) {
            player.connection.send(new ClientboundBossEventPacket(getId(), name, progress, color.name().toLowerCase(Locale.ROOT), remove));
        }
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) send(player, false);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) send(player, true);
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer p : players) send(p, !visible);
    }

    public void setName(Component name) {
        this.name = name;
        if (visible) for (ServerPlayer p : players) send(p, false);
    }

    @Override
    public void setProgress(float progress) {
        if (progress == this.progress) return;
        super.setProgress(progress);
        if (visible) for (ServerPlayer p : players) send(p, false);
    }
}
