/*
 * Draws a non-pausing panel with one of three views, chosen on each render by shown and owned.
 * With no fruit to show, it lists every playable fruit. For a fruit that is not the player's own,
 * it shows three lore paragraphs. For the player's own fruit, it shows mastery and energy bars
 * above a scrollable list of forms and their abilities. init fixes the panel geometry.
 * headerHeight and contentHeight give maxScroll, which bounds scroll, and both list views shift
 * their rows by scroll under a scissor. All figures are read from ClientFruitState at draw time.
 */
package com.dravozo.client.hud;

import com.dravozo.client.ClientFruitState;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.network.AbilityTablePayload;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Fruit info panel: the shown fruit's live stats and forms when it is your
 * own, its lore otherwise, or a list of every playable fruit when there is none.
 */
public class FruitInfoScreen extends Screen {
    // Vanilla's XP bar sprites, used for the mastery bar.
    private static final ResourceLocation XP_BG =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    /**
     * The fill is blitted at a partial width over the same 182-pixel texture as the background.
     */
    private static final ResourceLocation XP_FILL =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");

    /**
     * The inner bar width used in render is this minus 24, which is 252.
     */
    private static final int PANEL_W = 276;
    private static final int ROW_H = 54;        // one ability row: 36px slot + text
    private static final int FORM_H = 16;       // form separator block
    private static final int FRUIT_ROW_H = 24;  // one row in the reference list
    private static final int XP_BAR = 182;      // vanilla XP bar texture width

    /** Fruit shown by this screen, or null for the self-fruit view. */
    @Nullable
    private final DevilFruit focus;
    /**
     * Set in init: the panel is at most 300 pixels high and keeps 10 pixels clear above and below,
     * so a 240-pixel window gives panelH 220 and panelY 10.
     */
    private int panelX, panelY, panelH;
    /**
     * Pixel offset into whichever list is shown, kept between 0 and maxScroll.
     */
    private double scroll;

    /** Your own fruit: live stats, forms, mastery, energy. */
    public FruitInfoScreen() {
        // A null focus means shown falls back to the player's own fruit.
        this(null);
    }

    /** A page for one fruit: lore, or live stats if it is your own. */
    public FruitInfoScreen(@Nullable DevilFruit focus) {
        super(Component.translatable("screen.dravozo.info"));
        this.focus = focus;
    }

    @Override
    protected void init() {
        // Recomputed whenever the screen is laid out, including after a window resize.
        panelH = Math.min(height - 20, 300);
        panelX = (width - PANEL_W) / 2;
        panelY = (height - panelH) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The fruit being displayed: the focus, else your own. */
    @Nullable
    private DevilFruit shown() {
        return focus != null ? focus : ClientFruitState.fruit();
    }

    /** True when the shown fruit is your own, which drives the live view. */
    private boolean owned() {
        DevilFruit fruit = shown();
        // Compares references, so a focused fruit that is the player's own also gets the live
        // view.
        return fruit != null && fruit == ClientFruitState.fruit();
    }

    private int headerHeight() {
        // The owned view needs room for the mastery and energy bars under the title.
        return owned() ? 84 : 40;
    }

    private int contentHeight() {
        DevilFruit fruit = shown();
        if (fruit == null) {
            // One row per playable fruit plus 20 pixels: five fruits give 140.
            return FruitRegistry.playable().size() * FRUIT_ROW_H + 20;
        }
        if (!owned()) {
            return 120; // lore, roughly
        }
        int h = 0;
        for (FruitForm form : fruit.forms()) {
            // The form header height is counted only when the fruit has forms, matching the render
            // loop that draws the headers.
            h += (fruit.hasForms() ? FORM_H : 0) + form.abilities().size() * ROW_H;
        }
        return h;
    }

    private int maxScroll() {
        // Visible height is the panel minus the header and 24 pixels: panelH 300 with the owned
        // header of 84 leaves 192, so 250 pixels of content allow a scroll of 58.
        return Math.max(0, contentHeight() - (panelH - headerHeight() - 24));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel-up gives a positive scrollY and moves toward the top, 16 pixels per notch; the
        // event is always consumed.
        scroll = Mth.clamp(scroll - scrollY * 16, 0, maxScroll());
        return true;
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        // The panel sprite is drawn after super.render so it sits on top of the background.
        gg.blitSprite(DFHud.PANEL, panelX, panelY, PANEL_W, panelH);

        int x = panelX + 12;
        int y = panelY + 10;

        DevilFruit fruit = shown();
        if (fruit == null) {
            renderFruitList(gg, x, y);
            return;
        }

        // The item icon is drawn only when the fruit has an item.
        fruit.item().ifPresent(item -> gg.renderItem(new ItemStack(item), x, y));
        gg.drawString(font, fruit.displayName().withStyle(ChatFormatting.BOLD), x + 22, y, 0x3F3F3F, false);
        gg.drawString(font, Component.translatable(fruit.key("type")), x + 22, y + 10, 0x2A6F86, false);

        if (!owned()) {
            renderLore(gg, fruit, x, y + 30);
            return;
        }

        PlayerFruitData data = ClientFruitState.data();
        FruitTheme theme = fruit.theme();
        int my = y + 26;

        // --- Mastery and its XP bar. ---
        int barW = PANEL_W - 24;
        // Mastery is shown against a fixed 10.
        gg.drawString(font, Component.translatable("screen.dravozo.mastery",
                data.mastery(), 10), x, my, 0x3F3F3F, false);
        int need = ClientFruitState.xpForNextLevel();
        // A non-positive requirement is treated as maximum mastery, with a full bar and a
        // different label; otherwise 30 of 120 XP gives 0.25, which fills floor(0.25 × 182) = 45
        // pixels.
        float xp = need <= 0 ? 1.0F : Mth.clamp(data.masteryXp() / need, 0.0F, 1.0F);
        String xpText = need <= 0 ? Component.translatable("screen.dravozo.max_mastery").getString()
                : Mth.floor(data.masteryXp()) + " / " + need;
        // Right-aligned to the end of the inner bar width.
        gg.drawString(font, xpText, x + barW - font.width(xpText), my, 0x5A5A5A, false);
        gg.blitSprite(XP_BG, x, my + 11, XP_BAR, 5);
        int filled = Mth.floor(xp * XP_BAR);
        // A zero-width blit is skipped.
        if (filled > 0) {
            gg.blitSprite(XP_FILL, XP_BAR, 5, 0, 0, x, my + 11, filled, 5);
        }

        // --- Energy, as a themed bar. ---
        int energyMax = ClientFruitState.maxEnergy();
        gg.drawString(font, Component.translatable("screen.dravozo.energy",
                Component.translatable(fruit.key("energy")), Mth.floor(data.energy()), energyMax),
                x, my + 22, 0x3F3F3F, false);
        // Dividing by at least 1 keeps a zero maximum from dividing by zero; 50 energy of 200
        // fills floor(0.25 × 142) = 35 pixels.
        int ebar = Mth.floor(Mth.clamp(data.energy() / Math.max(1, energyMax), 0.0F, 1.0F) * DFHud.ENERGY_LENGTH);
        gg.blitSprite(theme.energyBackground(), x, my + 33, DFHud.ENERGY_LENGTH, 5);
        if (ebar > 0) {
            gg.blitSprite(theme.energyProgress(), DFHud.ENERGY_LENGTH, 5, 0, 0, x, my + 33, ebar, 5);
        }

        // --- Scrollable forms and abilities. ---
        int listTop = panelY + headerHeight() + 6;
        int listBottom = panelY + panelH - 22;
        // Clips the rows to the panel interior between the header and the footer line, so scrolled
        // rows do not spill over them.
        gg.enableScissor(panelX + 4, listTop, panelX + PANEL_W - 4, listBottom);

        // Rows start shifted up by the scroll offset and advance by the same heights that
        // contentHeight sums.
        int ry = listTop - (int) scroll;
        FruitForm current = ClientFruitState.form();
        int selected = ClientFruitState.selected();
        for (FruitForm form : fruit.forms()) {
            if (fruit.hasForms()) {
                renderFormHeader(gg, form, form == current, x, ry);
                ry += FORM_H;
            }
            List<FormAbility> abilities = form.abilities();
            for (int i = 0; i < abilities.size(); i++) {
                // The selected index refers to the current form's abilities, so it is highlighted
                // only inside that form.
                renderAbility(gg, abilities.get(i), i, x, ry,
                        form == current && i == selected, data);
                ry += ROW_H;
            }
        }

        gg.disableScissor();

        if (maxScroll() > 0) {
            int trackH = listBottom - listTop;
            // The knob size follows the visible share, with a floor of 12 pixels: a 180-pixel
            // track and maxScroll 60 give 180 × 180 / 240 = 135, and the knob then travels the
            // remaining 45 pixels as scroll goes from 0 to 60.
            int knobH = Math.max(12, trackH * trackH / (trackH + maxScroll()));
            int knobY = listTop + (int) ((trackH - knobH) * (scroll / maxScroll()));
            gg.fill(panelX + PANEL_W - 8, knobY, panelX + PANEL_W - 5, knobY + knobH, 0xFF8B8B8B);
        }

        // Drawn after the scissor is released, so the footer is never clipped.
        gg.drawCenteredString(font, Component.translatable("screen.dravozo.controls"),
                width / 2, panelY + panelH - 16, 0xE0E0E0);
    }

    /** A form separator row: name on the left, entry cost or mastery requirement on the right. */
    private void renderFormHeader(GuiGraphics gg, FruitForm form, boolean current, int x, int y) {
        // The band behind the header is tinted blue-grey for the current form and faint grey for
        // the others.
        gg.fill(x, y + 2, x + PANEL_W - 24, y + FORM_H - 3, current ? 0x40306080 : 0x20000000);

        gg.blitSprite(form.iconSprite(), x + 1, y + 2, 11, 11);
        Component name = form.displayName().copy()
                .withStyle(current ? ChatFormatting.DARK_BLUE : ChatFormatting.BLACK);
        gg.drawString(font, name, x + 15, y + 4, 0x3F3F3F, false);

        AbilityTablePayload.FormEntry entry = ClientFruitState.formEntry(form);
        // The base form gets no cost line, nor does a form with no table entry from
        // ClientFruitState.
        if (entry != null && !form.isBase()) {
            // A form is locked while the player's mastery is below its requirement; then the
            // requirement is shown instead of the entry cost and drain.
            boolean locked = ClientFruitState.data().mastery() < entry.requiredMastery();
            Component info = locked
                    ? Component.translatable("screen.dravozo.requires_mastery", entry.requiredMastery())
                            .withStyle(ChatFormatting.DARK_RED)
                    : Component.translatable("screen.dravozo.form_line",
                            entry.enterEnergyCost(), String.format(Locale.ROOT, "%.1f", entry.drainPerSecond()))
                            .withStyle(ChatFormatting.DARK_AQUA);
            // Right-aligned two pixels inside the band's right edge.
            gg.drawString(font, info, x + PANEL_W - 26 - font.width(info), y + 4, 0xFFFFFF, false);
        }
    }

    private void renderAbility(GuiGraphics gg, FormAbility entry, int index, int x, int y,
            boolean selected, PlayerFruitData data) {
        boolean locked = ClientFruitState.isLocked(entry.ability());

        gg.blitSprite(DFHud.SLOT, x, y + 6, 36, 36);
        if (locked) {
            gg.setColor(0.32f, 0.32f, 0.36f, 1.0f);
        }
        // Uses the same dimming as the wheel; the colour is reset right after so the lock and text
        // are not tinted.
        gg.blitSprite(entry.ability().iconSprite(), x + 2, y + 8, 32, 32);
        gg.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        if (locked) {
            gg.blitSprite(DFHud.LOCK, x + 12, y + 14, 12, 15);
        }

        int tx = x + 42;
        // Numbered 1-based, like the labels on the ability wheel.
        Component name = Component.literal((index + 1) + ". ").append(entry.ability().displayName());
        gg.drawString(font, name.copy().withStyle(selected ? ChatFormatting.DARK_BLUE : ChatFormatting.BLACK),
                tx, y + 2, 0x3F3F3F, false);

        List<FormattedCharSequence> lines = font.split(
                Component.translatable(entry.ability().descriptionKey()), PANEL_W - 70);
        for (int l = 0; l < Math.min(3, lines.size()); l++) {
            gg.drawString(font, lines.get(l), tx, y + 12 + l * 9, 0x5A5A5A, false);
        }

        Component stats = locked
                ? Component.translatable("screen.dravozo.requires_mastery", ClientFruitState.requiredMastery(entry.ability()))
                        .withStyle(ChatFormatting.DARK_RED)
                : Component.translatable("screen.dravozo.cost_line",
                        ClientFruitState.energyCost(entry), String.format(Locale.ROOT, "%.1f", ClientFruitState.cooldownTicks(entry) / 20f))
                        .withStyle(ChatFormatting.DARK_AQUA);
        gg.drawString(font, stats, tx, y + 41, 0xFFFFFF, false);

        // Active-toggle marker on the right.
        if (data.isToggleActive(entry.ability().id())) {
            // Marks toggles that are currently on, at the right side of the row's title line.
            gg.drawString(font, Component.translatable("screen.dravozo.active")
                    .withStyle(ChatFormatting.DARK_GREEN), x + PANEL_W - 70, y + 2, 0xFFFFFF, false);
        }
    }

    /** Lore for a fruit that is not your own. */
    private void renderLore(GuiGraphics gg, DevilFruit fruit, int x, int y) {
        int ly = y;
        // Three lore paragraphs, each wrapped to the inner width, with 6 pixels between
        // paragraphs.
        for (String key : new String[]{fruit.key("info1"), fruit.key("info2"), fruit.key("info3")}) {
            for (FormattedCharSequence line : font.split(Component.translatable(key), PANEL_W - 24)) {
                gg.drawString(font, line, x, ly, 0x3F3F3F, false);
                ly += 10;
            }
            ly += 6;
        }
        // The note is placed 4 pixels below the last paragraph.
        gg.drawString(font, Component.translatable("screen.dravozo.not_eaten")
                .withStyle(ChatFormatting.DARK_RED), x, ly + 4, 0xFFFFFF, false);
    }

    /** The no-fruit view: every playable fruit. */
    private void renderFruitList(GuiGraphics gg, int x, int y) {
        gg.drawString(font, Component.translatable("screen.dravozo.info")
                .withStyle(ChatFormatting.BOLD), x, y + 4, 0x3F3F3F, false);

        // The list scrolls by the same offset, clamped by the list branch of contentHeight.
        // Clips scrolled rows to the panel below the title.
        gg.enableScissor(panelX + 4, y + 20, panelX + PANEL_W - 4, panelY + panelH - 4);
        int ry = y + 24 - (int) scroll;
        for (DevilFruit fruit : FruitRegistry.playable()) {
            // ry changes on every pass, so the lambda captures this per-row copy instead.
            int rowY = ry;
            fruit.item().ifPresent(item -> gg.renderItem(new ItemStack(item), x, rowY));
            gg.drawString(font, fruit.displayName(), x + 22, ry, 0x3F3F3F, false);
            gg.drawString(font, Component.translatable(fruit.key("type")), x + 22, ry + 10, 0x2A6F86, false);
            ry += FRUIT_ROW_H;
        }

        // Drawn inside the scissor after the last row, so the note scrolls with the list; the
        // extra 20 pixels in contentHeight make room for it.
        gg.drawString(font, Component.translatable("screen.dravozo.no_fruit")
                .withStyle(ChatFormatting.DARK_RED), x, ry + 6, 0xFFFFFF, false);
        gg.disableScissor();
    }
}
