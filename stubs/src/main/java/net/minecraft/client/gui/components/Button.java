// Stand-in for Minecraft's Button: a widget that runs its action when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
