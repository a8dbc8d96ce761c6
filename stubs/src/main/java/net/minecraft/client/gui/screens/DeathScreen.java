// Stand-in for Minecraft's DeathScreen: the title, the cause of death, and the Respawn button, which asks the server to respawn the player.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath) {
        super(Component.translatable("deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        // Only the Respawn button exists here and it works at once, while Minecraft adds a
        // title-screen button and enables both after a short delay.
        addRenderableWidget(new Button(width / 2 - 100, height / 4 + 72, 200, 20, Component.translatable("deathScreen.respawn"), button -> {
            button.active = false;
            minecraft.player.respawn();
        }) {
        });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
        if (causeOfDeath != null) graphics.drawCenteredString(font, causeOfDeath, width / 2, 85, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
