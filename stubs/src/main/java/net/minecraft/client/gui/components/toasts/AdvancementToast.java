// Stand-in for Minecraft's AdvancementToast: "Advancement Made!" (or goal, challenge) with the advancement's title and icon, for five seconds.
package net.minecraft.client.gui.components.toasts;

import java.util.Locale;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AdvancementToast implements Toast {
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/advancement");
    private final AdvancementHolder advancement;

    public AdvancementToast(AdvancementHolder advancement) {
        this.advancement = advancement;
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toasts, long time) {
        DisplayInfo display = advancement.value().display().orElseThrow();
        graphics.blitSprite(BACKGROUND, 0, 0, width(), height());
        Component header = Component.translatable("advancements.toast." + display.type().name().toLowerCase(Locale.ROOT));
        graphics.drawString(toasts.getMinecraft().font, header, 30, 7, display.type() == AdvancementType.CHALLENGE ? 0xFFFF88FF : 0xFFFFFF00, false);
        graphics.drawString(toasts.getMinecraft().font, display.title(), 30, 18, 0xFFFFFFFF, false);
        graphics.renderFakeItem(display.icon(), 8, 8);
        // The time is fixed at five seconds here, where Minecraft scales it by the notification
        // display time option.
        return time >= 5000 ? Visibility.HIDE : Visibility.SHOW;
    }
}
