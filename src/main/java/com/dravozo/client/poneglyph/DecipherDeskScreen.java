/*
 * Shows a deciphering desk screen whose contents all come from server payloads, and it never
 * changes that state itself. onState keeps the previous options and stamps animation start ticks
 * based on the payload's event code, then replaces the current state. renderLabels draws the clue
 * panel, option grid, literacy bar, alphabet, buttons and seal, comparing those stamps against the
 * level's game time plus the partial tick. Clicks send container button ids: an option's index,
 * 100 or 101. The screen only shows new data after the next payload arrives through onState.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.Cipher;
import com.dravozo.core.poneglyph.DecipherDeskMenu;
import com.dravozo.core.poneglyph.PoneglyphNetwork;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * The deciphering desk: a clue panel, the option grid, a literacy meter, and
 * the reference alphabet if you carry a primer. Every piece of state comes
 * from the server; this screen only animates (option turns, shake, flashes)
 * and posts button ids.
 */
public class DecipherDeskScreen extends AbstractContainerScreen<DecipherDeskMenu> {

    /**
     * Every blit here samples this sheet as a TW by TH atlas, so the u and v arguments are texture
     * pixels.
     */
    private static final ResourceLocation TEX = DravoZo.id("textures/gui/poneglyph/decipher_desk.png");
    private static final ResourceLocation SMUDGE =
            DravoZo.id("poneglyph/ink_smudge");
    private static final int TW = 512, TH = 256;
    private static final int INK = 0xFF3B2614;
    private static final int FADED = 0xFF80694C;
    private static final int PARCH_LIGHT = 0xFFF1E4C0;

    /**
     * Options sit in two columns OPT_W wide starting at OPT_X, with rows OPT_STEP apart and
     * OPT_ROWS rows visible at once. For example, with scroll 0, option 5 falls in row 2, column
     * 1, at x 150 and y 49.
     */
    private static final int OPT_X = 86, OPT_Y = 11, OPT_W = 64, OPT_H = 18, OPT_STEP = 19, OPT_ROWS = 6;
    /**
     * The hint and reveal buttons share the HINT_X column: hint at HINT_Y, reveal at REVEAL_Y.
     */
    private static final int HINT_X = 174, HINT_Y = 142, REVEAL_Y = 160, BTN_W = 40, BTN_H = 16;

    /**
     * Null until a payload for this container is seen; while it is null the draw methods return
     * early or show the status-0 message.
     */
    @Nullable
    private PoneglyphNetwork.DeskStatePayload state;
    /** Last round-active payload — kept so the final cinematic can still show the clue. */
    @Nullable
    private PoneglyphNetwork.DeskStatePayload lastActive;
    /**
     * Holds the board from before the latest event. It is drawn during the first half of a flip,
     * or during a glow that comes before a flip, while state already holds the new options.
     */
    private List<String> oldOptions = List.of();
    /**
     * Index of the option to highlight, or -1 when there is none.
     */
    private int glowIndex = -1;
    private int wrongIndex = -1;
    /**
     * Animation start ticks in level game time. At -100 every window (60 ticks at most) has
     * already run out when the screen opens, and the click guard on turnStart already passes.
     */
    private long turnStart = -100;
    private long wrongStart = -100;
    private long sealStart = -100;
    private long smudgeStart = -100;
    private long glowStart = -100;
    /**
     * Number of option rows scrolled off the top. It is clamped only in mouseScrolled, so onState
     * resets it when the option count changes.
     */
    private int scroll;

    public DecipherDeskScreen(DecipherDeskMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 300;
        this.imageHeight = 224;
        this.inventoryLabelX = 9;
        this.inventoryLabelY = 130;
        // Seed from the last payload if it belongs to this container.
        PoneglyphNetwork.DeskStatePayload last = ClientPoneglyphState.desk;
        // Only a payload with a matching container id is used; any other leaves state null until
        // onState delivers one.
        if (last != null && last.containerId() == menu.containerId) {
            this.state = last;
        }
    }

    private long now() {
        // Returns 0 without a level, so every animation window is measured against 0.
        return minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    /**
     * Each event code stamps its own animation. Code 1 glows the picked index for 8 ticks and
     * starts the flip 8 ticks later, so the glow plays on the old board. Codes 2 and 3 shake the
     * wrong index. Code 4 flips at once and also shakes. Code 5 glows and starts the seal 6 ticks
     * later. Code 6 starts the smudge, and any other code only replaces state.
     */
    void onState(PoneglyphNetwork.DeskStatePayload next) {
        long t = now();
        List<String> before = state != null ? state.options() : List.of();
        switch (next.event()) {
            case 1 -> {
                this.oldOptions = before;
                this.glowIndex = next.eventIndex();
                this.glowStart = t;
                this.turnStart = t + 8;
            }
            case 2, 3 -> {
                this.wrongIndex = next.eventIndex();
                this.wrongStart = t;
            }
            case 4 -> {
                this.oldOptions = before;   // the old board turns away, the new one comes in
                this.turnStart = t;
                this.wrongIndex = next.eventIndex();
                this.wrongStart = t;
            }
            case 5 -> {
                this.oldOptions = before;
                this.glowIndex = next.eventIndex();
                this.glowStart = t;
                this.sealStart = t + 6;     // the fading clue card hands over to the seal
            }
            case 6 -> this.smudgeStart = t;
            default -> {
            }
        }
        // active() treats status 1 as a running round; keeping the last such payload lets
        // parchment still show the clue after the round ends.
        if (next.status() == 1) {
            this.lastActive = next;
        }
        if (next.options().size() != before.size()) {
            scroll = 0;
        }
        this.state = next;
    }

    private int lockLeft() {
        // Lock ticks minus ticks elapsed since the shared desk timestamp, floored at 0; for
        // example, lockTicks 60 after 25 ticks gives 35.
        return state == null ? 0 : (int) Math.max(0, state.lockTicks() - (now() - ClientPoneglyphState.deskTime));
    }

    private boolean active() {
        return state != null && state.status() == 1;
    }

    @Override
    protected void renderBg(GuiGraphics gg, float partialTick, int mouseX, int mouseY) {
        gg.blit(TEX, leftPos, topPos, 0, 0, imageWidth, imageHeight, TW, TH);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // The call to super draws the background, then renderLabels (where all custom drawing
        // happens), then the slots; the tooltips are drawn afterward so they sit on top.
        super.render(gg, mouseX, mouseY, partialTick); // bg, labels, slots
        renderTooltip(gg, mouseX, mouseY);
        // Passes GUI-relative coordinates for hit tests and screen coordinates for where the
        // tooltip is drawn.
        tooltips(gg, mouseX - leftPos, mouseY - topPos, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mouseX, int mouseY) {
        gg.drawString(font, this.playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        // Adding the partial tick to game time gives a fractional t, so every animation below
        // advances smoothly between ticks.
        float t = now() + (minecraft != null ? minecraft.getTimer().getGameTimeDeltaPartialTick(false) : 0f);
        parchment(gg, t);
        options(gg, mouseX - leftPos, mouseY - topPos, t);
        literacy(gg);
        alphabet(gg, t);
        buttons(gg, mouseX - leftPos, mouseY - topPos);
        seal(gg, t);
    }

    private void parchment(GuiGraphics gg, float t) {
        // Solved covers up to 60 ticks after the seal start once a round has ended on event 5. In
        // that window the panel shows lastActive's clue with every round filled.
        boolean solved = !active() && state != null && state.event() == 5
                && (t - sealStart) <= 60 && lastActive != null;
        if (!active() && !solved) {
            centered(gg, Component.translatable("poneglyph.dravozo.desk.title"), 44, 13, FADED);
            return;
        }
        PoneglyphNetwork.DeskStatePayload s = solved ? lastActive : state;
        int rounds = Math.max(1, s.rounds());
        // When solved, done equals rounds, so the label stays on the last round; otherwise rounds
        // 3 at round 1 reads 2 of 3.
        int done = solved ? rounds : s.round();
        centered(gg, Component.translatable("poneglyph.dravozo.desk.round", Math.min(done + 1, rounds), rounds),
                44, 13, FADED);
        gg.fill(14, 24, 74, 25, 0x553B2614);
        // Clue in plain text, scaled to fit.
        Component clue = Component.literal("«" + s.clue() + "»");
        // Shrinks the clue to 64 px wide, capped at 1.5x; a clue 128 px wide scales to 0.5. After
        // the translate it is drawn centred on x 44.
        float scale = Math.min(1.5f, 64f / Math.max(1, font.width(clue)));
        gg.pose().pushPose();
        gg.pose().translate(44, 36, 0);
        gg.pose().scale(scale, scale, 1f);
        gg.drawString(font, clue, -font.width(clue) / 2, 0, INK, false);
        gg.pose().popPose();
        // Starting letter in the rune font.
        if (!solved && !s.hint().isEmpty()) {
            centered(gg, Component.translatable("poneglyph.dravozo.desk.starts_with"), 44, 54, FADED);
            gg.pose().pushPose();
            gg.pose().translate(44, 64, 0);
            gg.pose().scale(2f, 2f, 1f);
            MutableComponent glyph = Component.literal(s.hint()).withStyle(Style.EMPTY.withFont(Cipher.FONT));
            gg.drawString(font, glyph, -font.width(glyph) / 2, 0, 0xFF1F6F78, false);
            gg.pose().popPose();
        }
        // Mistake pips, then round pips.
        int max = Math.max(1, s.maxMistakes());
        // Pips are 10 px wide on a 12 px step, so a row is max*12-2 wide; max 3 gives 34 px
        // starting at x 27. The first mistakes() pips use u 372; the rest, and every pip when
        // solved, use u 382.
        int bx = 44 - (max * 12 - 2) / 2;
        for (int i = 0; i < max; i++) {
            gg.blit(TEX, bx + i * 12, 84, solved ? 382 : (i < s.mistakes() ? 372 : 382), 20, 10, 10, TW, TH);
        }
        // Round pips are 20 px for up to 3 rounds and 12 px otherwise, scaled from a 20x20 source.
        // Finished rounds use u 392, the current round 412 and later rounds 372.
        int sw = rounds <= 3 ? 20 : 12;
        int step = sw + 2;
        int sx = 44 - (rounds * step - 2) / 2;
        for (int i = 0; i < rounds; i++) {
            int u = i < done ? 392 : (i == done ? 412 : 372);
            gg.blit(TEX, sx + i * step, 102, sw, sw, u, 0, 20, 20, TW, TH);
        }
    }

    private void options(GuiGraphics gg, int mx, int my, float t) {
        if (active() && state != null) {
            // turn runs from 0 to 1 over the 8 ticks after turnStart and is negative before it.
            float turn = (t - turnStart) / 8f;  // 8-tick flip
            boolean turning = turn >= 0 && turn < 1;
            boolean glowing = t - glowStart < 8 && glowIndex >= 0;
            // Which board is shown is later checked by reference against oldOptions and
            // state.options(), so each highlight applies only to its own board.
            List<String> shown = (turning && turn < 0.5f) || (glowing && !turning && t < turnStart)
                    ? oldOptions : state.options();
            // |cos(pi*turn)| falls from 1 to 0 at the halfway point and back to 1, which reads as
            // a card flip. It is floored at 0.02 so the scale never reaches zero.
            float squash = turning ? Math.abs(Mth.cos(turn * (float) Math.PI)) : 1f;
            // A sine shake that decays over 10 ticks; one tick in, it is about sin(2.6)*9*0.3,
            // roughly 1.4 px.
            float shake = t - wrongStart < 10 ? Mth.sin((t - wrongStart) * 2.6f) * (10 - (t - wrongStart)) * 0.3f : 0f;
            gg.pose().pushPose();
            // The translate, scale and translate-back pivot the squash on the grid's centre at x
            // 150, with the shake added to the first offset.
            gg.pose().translate(OPT_X + 2 * OPT_W / 2f + shake, 0, 0);
            gg.pose().scale(Math.max(0.02f, squash), 1f, 1f);
            gg.pose().translate(-(OPT_X + 2 * OPT_W / 2f), 0, 0);
            boolean locked = lockLeft() > 0;
            for (int i = 0; i < shown.size(); i++) {
                int row = i / 2 - scroll;
                if (row < 0 || row >= OPT_ROWS) {
                    continue;
                }
                int x = OPT_X + (i % 2) * OPT_W;
                int y = OPT_Y + row * OPT_STEP;
                // Sprite row at u 304, chosen in priority order: glow on the old board, a wrong
                // pick on the new board within 12 ticks, the revealed index, locked, then hover,
                // which is skipped while turning.
                int v = 0;
                if (glowing && shown == oldOptions && i == glowIndex) {
                    v = 36;                              // correct pick
                } else if (t - wrongStart < 12 && i == wrongIndex && shown == state.options()) {
                    v = 54;                              // wrong pick
                } else if (state.reveal() == i && shown == state.options()) {
                    v = 72;                              // revealed answer
                } else if (locked) {
                    v = 90;                              // locked
                } else if (!turning && mx >= x && mx < x + OPT_W && my >= y && my < y + OPT_H) {
                    v = 18;                              // hover
                }
                gg.blit(TEX, x, y, 304, v, OPT_W, OPT_H, TW, TH);
                MutableComponent word = Component.literal(shown.get(i)).withStyle(Style.EMPTY.withFont(Cipher.FONT));
                int color = v == 36 ? 0xFF7A4A10 : v == 54 ? 0xFF8A1C10
                        : v == 90 ? 0xFF6E5B45 : INK;
                gg.drawString(font, word, x + OPT_W / 2 - font.width(word) / 2, y + 5, color, false);
            }
            gg.pose().popPose();
            // A red wash over the grid whose alpha falls from 90 to 0 over the same 10 ticks as
            // the shake.
            if (t - wrongStart < 10) {
                int alpha = (int) (90 * (1f - (t - wrongStart) / 10f));
                gg.fill(84, 8, 216, 128, (alpha << 24) | 0xB0200C);
            }
            if (locked) {
                // The bar shrinks from full grid width as the lock runs out. The seconds shown
                // round up, so 21 ticks reads 2.
                float frac = (float) lockLeft() / Math.max(1, state.lockTicks());
                gg.fill(86, 124, 86 + (int) (2 * OPT_W * Math.min(1f, frac)), 126, 0xFF8A1C10);
                centered(gg, Component.translatable("poneglyph.dravozo.desk.locked",
                        (lockLeft() + 19) / 20), OPT_X + OPT_W, 118, 0xFF8A1C10);
            }
            // More than 12 options do not fit in six two-column rows, so a scroll arrow is drawn.
            if (state.options().size() > 12) {
                gg.drawString(font, "\u2195", 208, 118, FADED, false);
            }
            smudge(gg, t);
            return;
        }
        // For 60 ticks after a solve the deciphered text is shown. Otherwise a status message
        // keyed by the status number is shown (0 without state), wrapped at 120 px.
        if (state != null && state.event() == 5
                && t - sealStart < 60) {
            centered(gg, Component.translatable("poneglyph.dravozo.desk.deciphered"), 150, 60, 0xFF7A4A10);
        } else {
            Component msg = Component.translatable("poneglyph.dravozo.desk.status."
                    + (state == null ? 0 : state.status()));
            int y = OPT_Y + 45;
            for (net.minecraft.util.FormattedCharSequence line : font.split(msg, 120)) {
                gg.drawString(font, line, 150 - font.width(line) / 2, y, FADED, false);
                y += 10;
            }
        }
        smudge(gg, t);
    }

    private void smudge(GuiGraphics gg, float t) {
        // Alpha falls from 1 to 0 over 40 ticks; the colour is reset afterward so later draws are
        // not tinted.
        if (t - smudgeStart < 40) {
            gg.setColor(1, 1, 1, 1f - (t - smudgeStart) / 40f);
            gg.blitSprite(SMUDGE, 110, 20, 80, 80);
            gg.setColor(1, 1, 1, 1);
        }
    }

    private void literacy(GuiGraphics gg) {
        if (state == null) {
            return;
        }
        gg.drawString(font, Component.translatable("poneglyph.dravozo.desk.literacy", state.literacy()),
                222, 63, 0xFF404040, false);
        // Fills the fraction of xp between xpFrom and xpTo, clamped to 0..1, or the full bar when
        // xpTo is not above xpFrom. For example, xp 150 between 100 and 200 fills 35 of 70 px.
        int span = Math.max(1, state.xpTo() - state.xpFrom());
        float frac = state.xpTo() <= state.xpFrom() ? 1f
                : Mth.clamp((float) (state.xp() - state.xpFrom()) / span, 0f, 1f);
        gg.fill(222, 73, 292, 76, 0xFF3A3A3A);          // track
        gg.fill(222, 73, 222 + (int) (70 * frac), 76, 0xFF3FB7C2);
    }

    private void alphabet(GuiGraphics gg, float t) {
        // Without a primer the alphabet panel is dimmed and shows an icon and a wrapped message
        // instead.
        if (!menu.hasPrimer()) {
            gg.fill(222, 82, 292, 214, 0x40000000);
            gg.blit(TEX, 245, 118, 432, 32, 24, 32, TW, TH);
            int y = 160;
            for (net.minecraft.util.FormattedCharSequence line : font.split(
                    Component.translatable("poneglyph.dravozo.desk.need_primer"), 66)) {
                gg.drawString(font, line, 257 - font.width(line) / 2, y, FADED, false);
                y += 10;
            }
            return;
        }
        int[] perm = ClientPoneglyphState.permutation();
        // Two columns of 13 rows. Letter i shows the rune-font character 'a'+perm[i] next to its
        // Latin letter; for example, i 14 lands in column 1, row 1, at x 262 and y 95.
        for (int i = 0; i < 26; i++) {
            int col = i / 13;
            int row = i % 13;
            int x = 226 + col * 36;
            int y = 85 + row * 10;
            char latin = (char) ('a' + i);
            MutableComponent glyph = Component.literal(String.valueOf(
                    (char) ('a' + perm[i]))).withStyle(Style.EMPTY.withFont(Cipher.FONT));
            gg.drawString(font, glyph, x, y, 0xFF1F6F78, false);
            gg.drawString(font, "= " + latin, x + 10, y, INK, false);
        }
    }

    private void buttons(GuiGraphics gg, int mx, int my) {
        if (!active() || state == null) {
            return;
        }
        // Perk bits 4 and 8 decide whether the hint and reveal buttons are drawn, and bits 1 and 2
        // whether they are ready; mouseClicked checks only the ready bits.
        if ((state.perks() & 4) != 0) {
            button(gg, HINT_Y, (state.perks() & 1) != 0,
                    mx, my, "poneglyph.dravozo.desk.hint");
        }
        if ((state.perks() & 8) != 0) {
            button(gg, REVEAL_Y, (state.perks() & 2) != 0,
                    mx, my, "poneglyph.dravozo.desk.reveal");
        }
    }

    private void button(GuiGraphics gg, int y, boolean ready, int mx, int my, String key) {
        // Hover counts only when the button is ready; the sprite v is 64 when not ready, 48 on
        // hover and 32 otherwise.
        boolean hover = ready && mx >= HINT_X && mx < HINT_X + BTN_W && my >= y && my < y + BTN_H;
        gg.blit(TEX, HINT_X, y, 372, ready ? (hover ? 48 : 32) : 64, BTN_W, BTN_H, TW, TH);
        centered(gg, Component.translatable(key), HINT_X + BTN_W / 2, y + 4,
                ready ? INK : FADED);
    }

    private void seal(GuiGraphics gg, float t) {
        // s counts 8-tick units from sealStart, and the seal draws while s is between 0 and 6 (48
        // ticks). It shrinks from 3x to 1x in the first unit and fades out over the last unit.
        float s = (t - sealStart) / 8f;
        if (s < 0 || s > 6) {
            return;
        }
        float scale = s < 1 ? 3f - 2f * s : 1f;
        gg.pose().pushPose();
        // The z offset of 300 draws the seal in front of the labels drawn before it.
        gg.pose().translate(256, 51, 300);
        gg.pose().scale(scale, scale, 1f);
        gg.setColor(1, 1, 1, Math.min(1f, 6f - s));
        gg.blit(TEX, -16, -16, 432, 0, 32, 32, TW, TH);
        gg.setColor(1, 1, 1, 1);
        gg.pose().popPose();
    }

    private void tooltips(GuiGraphics gg, int mx, int my, int sx, int sy) {
        if (state == null) {
            return;
        }
        // Over the literacy bar the tooltip lists the level, xp, and five perk lines, shown in
        // aqua up to the current level.
        if (mx >= 220 && mx < 294 && my >= 60 && my < 78) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("poneglyph.dravozo.desk.literacy", state.literacy()));
            lines.add(Component.translatable("poneglyph.dravozo.desk.xp", state.xp(), state.xpTo()));
            for (int l = 1; l <= 5; l++) {
                lines.add(Component.translatable("poneglyph.dravozo.literacy.perk." + l)
                        .withStyle(l <= state.literacy() ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
            }
            gg.renderComponentTooltip(font, lines, sx, sy);
        } else if (active() && mx >= HINT_X && mx < HINT_X + BTN_W && my >= HINT_Y && my < REVEAL_Y + BTN_H) {
            gg.renderTooltip(font,
                    Component.translatable(my < REVEAL_Y ? "poneglyph.dravozo.desk.hint.desc"
                            : "poneglyph.dravozo.desk.reveal.desc"), sx, sy);
        }
    }

    private void centered(GuiGraphics gg, Component text, int cx, int y, int color) {
        gg.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks during an active round are handled here; everything else falls through
        // to super for the slots.
        if (button == 0 && active() && state != null && minecraft != null && minecraft.gameMode != null) {
            int mx = (int) mouseX - leftPos;
            int my = (int) mouseY - topPos;
            // Options are clickable only when unlocked and 8 ticks after turnStart. After event 1,
            // turnStart is already 8 ticks ahead, so clicks stay blocked for 16 ticks.
            if (lockLeft() <= 0 && now() - turnStart >= 8) {
                for (int i = 0; i < state.options().size(); i++) {
                    int row = i / 2 - scroll;
                    int x = OPT_X + (i % 2) * OPT_W;
                    int y = OPT_Y + row * OPT_STEP;
                    if (row >= 0 && row < OPT_ROWS && mx >= x && mx < x + OPT_W && my >= y && my < y + OPT_H) {
                        click(i);
                        return true;
                    }
                }
            }
            // The hint sends id 100 and the reveal sends 101, gated only by ready bits 1 and 2.
            if (mx >= HINT_X && mx < HINT_X + BTN_W) {
                if (my >= HINT_Y && my < HINT_Y + BTN_H
                        && (state.perks() & 1) != 0) {
                    click(100);
                    return true;
                }
                if (my >= REVEAL_Y && my < REVEAL_Y + BTN_H
                        && (state.perks() & 2) != 0) {
                    click(101);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void click(int id) {
        // Relies on mouseClicked having already checked that minecraft and gameMode are non-null.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.5f));
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (state != null) {
            // rows is options/2 rounded up, and each wheel notch moves one row, clamped to
            // 0..rows-6; 15 options gives 8 rows and a maximum scroll of 2.
            int rows = (state.options().size() + 1) / 2;
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, rows - OPT_ROWS));
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
