package com.dravozo.client.hud;

import com.dravozo.DravoZo;
import com.dravozo.client.logia.LogiaTheme;
import com.dravozo.client.logia.LogiaThemes;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.logia.LogiaCounter;
import com.dravozo.core.logia.LogiaData;
import com.dravozo.core.logia.LogiaProfile;
import com.dravozo.core.logia.LogiaState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The logia-specific part of the status icon cluster: the state badge, one
 * icon per active counter, and a suppressed indicator when no counter is
 * active.
 */
public final class LogiaHud {
    /**
     * Fallback shown for a counter without its own icon.
     */
    public static final ResourceLocation WARNING = DravoZo.id("logia/warning");

    private static final int TANGIBLE_COLOR = 0xFF9F5A;
    private static final int WARNING_COLOR = 0xFFB347;
    private static final int STATE_COLOR = 0xD8D8D8;

    /** Name->key convention for a counter's label. */
    public static String counterKey(DevilFruit fruit, LogiaCounter counter) {
        // For example, fruit id ns:p with counter id c gives "logia_counter.ns.p.c".
        return "logia_counter." + fruit.id().getNamespace() + "." + fruit.id().getPath() + "." + counter.id();
    }

    /**
     * Draws into the shared status cluster and reports whether the fruit has a
     * logia profile to show.
     */
    static boolean render(GuiGraphics gg, Minecraft mc, DevilFruit fruit, PlayerFruitData data,
                          int x, int y, boolean horizontal, float partial) {
        LogiaProfile profile = fruit.logia();
        // Fruits without a logia profile draw nothing and return false, so the caller can lay out
        // its cluster without them.
        if (profile == null) {
            return false;
        }
        Font font = mc.font;
        LogiaData logia = data.logia();
        LogiaState state = logia.state();
        // Animation clock; zero without a level.
        double time = mc.level == null ? 0.0D : mc.level.getGameTime() + (double) partial;
        // True only when the player is not intangible and the state is neither ELEMENTAL_BODY nor
        // SUPPRESSED. It then overrides the state for both the icon and the label.
        boolean tangible = !logia.intangible() && state != LogiaState.ELEMENTAL_BODY
                && state != LogiaState.SUPPRESSED;
        // The badge always draws: the theme's icon for the current state, or
        // its tangible icon. In horizontal layout the state is also labelled,
        // except for an intangible solid state.
        LogiaTheme theme = LogiaThemes.get(profile.element());
        gg.blitSprite(theme.stateIcon(tangible ? "tangible" : state.serializedName()),
                x, y, 9, 9);
        // The next element starts 11 px right of the 9 px badge, leaving a 2 px gap.
        int cx = x + 11;
        int cy = y;
        if (horizontal && (state != LogiaState.SOLID || tangible)) {
            Component name = Component.translatable(tangible
                ? "hud.dravozo.logia.tangible" : state.translationKey());
            gg.drawString(font, name, cx, y + 1, tangible ? TANGIBLE_COLOR : STATE_COLOR, true);
            // Advance past the label plus a 5 px gap.
            cx += font.width(name) + 5;
        }
        // Pulsing alpha for the counter and suppression icons.
        float pulse = 0.55F + 0.45F * (float) Math.sin(time * 0.45D);
        // Bit i of this mask flags counters.get(i). For example, mask 0b101 shows counters 0 and
        // 2.
        int active = logia.activeCounters();
        List<LogiaCounter> counters = profile.counters();
        boolean anyCounter = false;
        for (int i = 0; i < counters.size(); i++) {
            if ((active & (1 << i)) == 0) {
                continue;
            }
            anyCounter = true;
            LogiaCounter counter = counters.get(i);
            // Vertical layout stacks each icon 11 px above the previous one. The first counter
            // sits at y - 11, above the badge.
            if (!horizontal) {
                cx = x;
                cy -= 11;
            }
            // The pulse swings the alpha between 0.1 and 1.0.
            gg.setColor(1.0F, 1.0F, 1.0F, pulse);
            gg.blitSprite(counter.hudIcon() != null ? counter.hudIcon() : WARNING, cx, cy,
                9, 9);
            // Reset the tint so later draws in the cluster are not faded.
            gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            if (horizontal) {
                Component label = Component.translatable(counterKey(fruit, counter));
                gg.drawString(font, label, cx + 11,
                    cy + 1, WARNING_COLOR, true);
                // Advance by icon (11) + label width + 5 px gap.
                cx += 11 + font.width(label) + 5;
            }
        }
        // The suppressed indicator only shows when no counter is active.
        if (!anyCounter && data.suppressed()) {
            // Same 11 px upward stacking as the counters.
            if (!horizontal) {
                cx = x;
                cy -= 11;
            }
            gg.setColor(1.0F, 1.0F, 1.0F, pulse);
            gg.blitSprite(DFHud.SUPPRESSED, cx, cy, 9, 9);
            gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            if (horizontal) {
                gg.drawString(font, Component.translatable("hud.dravozo.suppressed"),
                    cx + 11, cy + 1, 0x6FA8FF, true);
            }
        }
        // True even when only the badge was drawn.
        return true;
    }

    private LogiaHud() {
    }
}
