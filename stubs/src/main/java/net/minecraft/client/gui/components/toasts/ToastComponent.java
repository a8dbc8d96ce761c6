// Stand-in for Minecraft's ToastComponent: holds the toasts shown and drops those that ask to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    public List<Toast> toasts() {
        return toasts;
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
    }

    public void render(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        for (int i = toasts.size() - 1; i >= 0; i--) {
            if (toasts.get(i).render(graphics, this, now - shownAt.get(i)) == Toast.Visibility.HIDE) {
                toasts.remove(i);
                shownAt.remove(i);
            }
        }
    }
}
