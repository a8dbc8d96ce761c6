// Stand-in for Minecraft's Gui: the in-game HUD, drawn as its layers each frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;
    private final LayeredDraw layers = new LayeredDraw();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LayeredDraw layers() {
        return layers;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        if (!minecraft.options.hideGui) layers.render(graphics, delta);
    }
}
