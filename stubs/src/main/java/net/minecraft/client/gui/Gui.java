// Stand-in for Minecraft's Gui: the in-game HUD, drawn as its layers each frame; the vanilla layers draw the crosshair, the hotbar, the boss bars and the debug overlay.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.resources.ResourceLocation;

public class Gui {
    private static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("hud/crosshair");
    private static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hud/hotbar");
    private static final ResourceLocation HOTBAR_SELECTION = ResourceLocation.withDefaultNamespace("hud/hotbar_selection");
    private final Minecraft minecraft;
    private final LayeredDraw layers = new LayeredDraw();
    private final BossHealthOverlay bossOverlay;
    private final DebugScreenOverlay debugOverlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    public LayeredDraw layers() {
        return layers;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (!minecraft.options.hideGui) layers.render(graphics, delta);
    }

    /**
     * While the debug screen is open this stub draws no crosshair, where Minecraft draws the axis
     * gizmo instead; the spectator and attack-indicator checks are also left out.
     */
    public void renderCrosshair(GuiGraphics graphics, DeltaTracker delta) {
        if (minecraft.options.getCameraType().isFirstPerson() && !debugOverlay.showDebugScreen()) {
            graphics.blitSprite(CROSSHAIR, (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15);
        }
    }

    /**
     * No offhand slot or attack indicator is drawn here, unlike Minecraft's hotbar.
     */
    public void renderHotbar(GuiGraphics graphics, DeltaTracker delta) {
        if (minecraft.player == null) return;
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - 22;
        graphics.blitSprite(HOTBAR, x, y, 182, 22);
        graphics.blitSprite(HOTBAR_SELECTION, x - 1 + minecraft.player.getInventory().selected * 20, y - 1, 24, 23);
        for (int i = 0; i < 9; i++) graphics.renderItem(minecraft.player.getInventory().getItem(i), x + 3 + i * 20, y + 3);
    }

    public void renderBossOverlay(GuiGraphics graphics, DeltaTracker delta) {
        bossOverlay.render(graphics);
    }

    public void renderDebugOverlay(GuiGraphics graphics, DeltaTracker delta) {
        debugOverlay.render(graphics);
    }
}
