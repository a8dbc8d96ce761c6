// Stand-in for Minecraft's BossHealthOverlay: the boss bars the server shows this player, drawn at the top centre with their names.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;

public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;
    private final Minecraft minecraft;
    private final Map<UUID, ClientboundBossEventPacket> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void update(ClientboundBossEventPacket packet) {
        if (packet.remove()) events.remove(packet.id());
        else events.put(packet.id(), packet);
    }

    public void render(GuiGraphics graphics) {
        int y = 12;
        // Bars keep stacking down the screen here; Minecraft stops drawing them once they pass a
        // third of the screen height.
        for (ClientboundBossEventPacket bar : events.values()) {
            int x = graphics.guiWidth() / 2 - BAR_WIDTH / 2;
            graphics.blitSprite(ResourceLocation.withDefaultNamespace("boss_bar/" + bar.color() + "_background"), x, y, BAR_WIDTH, 5);
            int filled = (int) (bar.progress() * BAR_WIDTH);
            if (filled > 0) graphics.blitSprite(ResourceLocation.withDefaultNamespace("boss_bar/" + bar.color() + "_progress"), x, y, filled, 5);
            graphics.drawString(minecraft.font, bar.name(), graphics.guiWidth() / 2 - minecraft.font.width(bar.name()) / 2, y - 9, 0xFFFFFFFF);
            y += 19;
        }
    }
}
