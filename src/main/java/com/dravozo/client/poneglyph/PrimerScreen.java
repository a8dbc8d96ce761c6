/*
 * Two-spread book screen that teaches the glyph alphabet from the permutation in
 * ClientPoneglyphState. init creates the page buttons, turn moves between spread 0 and 1, and
 * update shows only the buttons that can still move. render draws the intro and letters A to M on
 * spread 0, then N to Z with example words on spread 1. Every position is offset from left and
 * top, which centre the fixed W by H book, and the game keeps running while it is open.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.Cipher;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public class PrimerScreen extends Screen {

    private static final ResourceLocation TEX = DravoZo.id("textures/gui/poneglyph/primer.png");
    /**
     * W and H are the size of the book region taken from the texture. PAGE_W is the text wrap
     * width of one page.
     */
    private static final int W = 280;
    private static final int H = 180;
    private static final int PAGE_W = 112;

    /**
     * Current spread: 0 is the intro, 1 is the examples.
     */
    private int spread;
    private PageButton next, back;

    private static final String[] EXAMPLES = {"sea", "stone", "ancient", "forge", "blade"};
    private static final int INK = 0xFF3B2614;
    private static final int GLYPH = 0xFF1F5F68;
    private static final int FADED = 0xFF80694C;

    public PrimerScreen() {
        super(Component.translatable("item.dravozo.ancient_script_primer"));
    }

    private int left() {
        return (this.width - W) / 2;
    }

    private int top() {
        return (this.height - H) / 2;
    }

    @Override
    protected void init() {
        // Both buttons sit on the bottom corners of the book and turn the page by +1 or -1.
        this.next = this.addRenderableWidget(new PageButton(left() + W - 44, top() + H - 20, true,
                b -> turn(1), true));
        this.back = this.addRenderableWidget(new PageButton(left() + 21, top() + H - 20, false,
                b -> turn(-1), true));
        // Sets button visibility for the opening spread before the first frame.
        update();
    }

    void turn(final int d) {
        // Clamped to 0..1, so turning forward from spread 1 stays on 1.
        this.spread = Math.max(0, Math.min(1, this.spread + d));
        update();
    }

    private void update() {
        this.next.visible = this.spread < 1;
        this.back.visible = this.spread > 0;
    }

    @Override
    public void renderBackground(final GuiGraphics gg, final int mouseX, final int mouseY, final float partialTick) {
        super.renderBackground(gg, mouseX, mouseY, partialTick);
        // Copies the top-left W by H region of a 512 by 256 texture.
        gg.blit(TEX, left(), top(), 0, 0, W, H, 512, 256);
    }

    @Override
    public void render(final GuiGraphics gg, final int mouseX, final int mouseY, final float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        int lx = left() + 18;
        // Right page origin: 150 pixels from the book's left edge.
        int rx = left() + 140 + 10;
        int y = top() + 14;

        if (this.spread == 0) {
            centered(gg, Component.translatable("poneglyph.dravozo.primer.title"), lx + PAGE_W / 2, y, INK);
            y += 16;
            for (var line : font.split(Component.translatable("poneglyph.dravozo.primer.intro"), PAGE_W)) {
                gg.drawString(font, line, lx, y, INK, false);
                y += 10;
            }
            if (ClientPoneglyphState.worldbound()) {
                for (var line : font.split(Component.translatable("poneglyph.dravozo.primer.worldbound"), PAGE_W)) {
                    // Each worldbound line is drawn 4 pixels lower in red, while y still advances
                    // 10 per line.
                    gg.drawString(font, line, lx, y + 4, 0xFF8A1C10, false);
                    y += 10;
                }
            }
            // Spread 0 puts letters 0 to 12 (A to M) on the right page. Spread 1 puts letters 13
            // to 25 (N to Z) on the left page.
            table(gg, rx, top() + 14, 0);
            footer(gg, 1, 2);
        } else {
            table(gg, lx, y, 13);
            centered(gg, Component.translatable("poneglyph.dravozo.primer.examples"), rx + PAGE_W / 2, top() + 14, INK);
            y = top() + 32;
            for (String word : EXAMPLES) {
                gg.pose().pushPose();
                // Translating before scaling centres each word: x = -width/2 is scaled by the same
                // 1.5, so the glyph run stays centred on the page.
                gg.pose().translate(rx + PAGE_W / 2, y, 0);
                gg.pose().scale(1.5f, 1.5f, 1f);
                var glyphs = glyphs(word);
                gg.drawString(font, glyphs, -font.width(glyphs) / 2, 0, GLYPH, false);
                gg.pose().popPose();
                centered(gg, Component.literal(word), rx + PAGE_W / 2, y + 14, FADED);
                // Each example takes 27 pixels: the enlarged glyph row plus its plain label 14
                // pixels below.
                y += 27;
            }
            footer(gg, 3, 4);
        }
    }

    /** 13 glyph-to-letter mappings starting at {@code from}, two per row. */
    private void table(final GuiGraphics gg, final int x, final int y, final int from) {
        int[] perm = ClientPoneglyphState.permutation();
        // Two columns of 56 pixels and rows of 21 pixels; for example i = 5 lands at column 1, row
        // 2, so cx = x + 64 and cy = y + 46.
        for (int i = 0; i < 13; i++) {
            int letter = from + i;
            int col = i % 2;
            int row = i / 2;
            int cx = x + 8 + col * 56;
            int cy = y + 4 + row * 21;
            gg.pose().pushPose();
            gg.pose().translate(cx, cy, 0);
            gg.pose().scale(2f, 2f, 1f);
            // The glyph for letter index n is the character 'a' + perm[n] drawn in the cipher font
            // at double size. Its capital Latin letter is written beside it.
            gg.drawString(font, Component.literal(String.valueOf((char) ('a' + perm[letter])))
                    .withStyle(Style.EMPTY.withFont(Cipher.FONT)), 0, 0, GLYPH, false);
            gg.pose().popPose();
            gg.drawString(font, "= " + (char) ('A' + letter), cx + 18, cy + 4, INK, false);
        }
    }

    private void footer(final GuiGraphics gg, final int left, final int right) {
        // Page numbers sit centred 16 pixels above the bottom edge of each page.
        centered(gg, Component.literal(String.valueOf(left)), left() + 18 + PAGE_W / 2, top() + H - 16, FADED);
        centered(gg, Component.literal(String.valueOf(right)), left() + 140 + 10 + PAGE_W / 2, top() + H - 16, FADED);
    }

    private static MutableComponent glyphs(final String word) {
        return Component.literal(Cipher.encode(word, ClientPoneglyphState.permutation()))
                .withStyle(Style.EMPTY.withFont(Cipher.FONT));
    }

    private void centered(final GuiGraphics gg, final Component text, final int cx, final int y, final int color) {
        gg.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
