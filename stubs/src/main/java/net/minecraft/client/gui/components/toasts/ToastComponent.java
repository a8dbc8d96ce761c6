// Stand-in for Minecraft's ToastComponent: takes the toasts shown; draws none.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;

public class ToastComponent {
    public Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public void addToast(Toast toast) {
    }

    public void clear() {
    }
}
