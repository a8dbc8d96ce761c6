// Stand-in for Minecraft's ToastComponent: the toasts shown, drawn down the top right corner each frame until they hide (a frame counts as a tick, 50 ms).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private static final long FRAME_MILLIS = 50;
    private final List<Shown> shown = new ArrayList<>();

    private static final class Shown {
        final Toast toast;
        long time;

        Shown(Toast toast) {
            this.toast = toast;
        }
    }

    public Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public void addToast(Toast toast) {
        shown.add(new Shown(toast));
    }

    public void render(GuiGraphics graphics) {
        int y = 0;
        // Every added toast is drawn at once in this stub; Minecraft queues toasts beyond its free
        // slots and slides them in and out.
        for (Shown s : List.copyOf(shown)) {
            graphics.pose().pushPose();
            graphics.pose().translate(graphics.guiWidth() - s.toast.width(), y, 800.0F);
            Toast.Visibility visibility = s.toast.render(graphics, this, s.time);
            graphics.pose().popPose();
            s.time += FRAME_MILLIS;
            y += s.toast.height();
            if (visibility == Toast.Visibility.HIDE) shown.remove(s);
        }
    }

    public void clear() {
        shown.clear();
    }
}
