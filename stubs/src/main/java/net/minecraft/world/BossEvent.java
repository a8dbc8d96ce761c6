// Stand-in for Minecraft's BossEvent: a boss bar's name, progress, color and overlay.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id = UUID.randomUUID();
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }


    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * This stub defines only RED. Minecraft's BossBarColor also has PINK, BLUE, GREEN, YELLOW,
     * PURPLE and WHITE.
     */
    public enum BossBarColor {
        RED
    }

    public enum BossBarOverlay {
        NOTCHED_10
    }
}
