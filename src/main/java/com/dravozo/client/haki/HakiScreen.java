/*
 * Client screen that unrolls a paper scroll showing the player's armament haki stats beside a
 * clickable body figure, used to choose which body parts to coat. The constructor loads the wanted
 * part mask into selected and keeps a copy in initial. tick advances the opening clock and spawns
 * short sparks on coated parts. render clips the paper to its unrolled width and draws the stats
 * and the figure. mouseClicked flips part bits once the paper is nearly open, and removed sends
 * the mask to the server only if it changed. Every position is derived from x0 and y0, so the
 * layout helpers depend on init having run.
 */
package com.dravozo.client.haki;

import com.dravozo.DravoZo;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.haki.HakiParts;
import com.dravozo.core.haki.HakiTier;
import com.dravozo.core.haki.PlayerHakiData;
import com.dravozo.core.network.HakiInputPayload;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.network.PacketDistributor;

public class HakiScreen extends Screen {

    // ── The paper ────────────────────────────────────────────────────────────────
    //
    // The panel unrolls from the middle of the screen: a roller at each end,
    // paper between them. Every control lives on the paper.

    private static final int W = 276;
    private static final int H = 172;
    private static final int PAPER_W = 248;
    private static final int PAPER_H = 160;
    /**
     * Number of ticks the paper takes to unroll; opened() reaches 1 once ticks plus the partial
     * tick reach this count.
     */
    private static final int OPEN_TICKS = 9;

    /** Ink colours on the paper. */
    private static final int INK = 0xFF2B2522;
    private static final int INK_FADED = 0xFF8C7B5E;
    private static final int INK_RED = 0xFF8A1C14;
    private static final int PAPER_TEXT = 0xFFF0E6CC;
    private static final int RIM = 0xFFF2F2F2;

    /**
     * Every screen sprite id shares the haki/screen_ prefix, so the constants below only name the
     * suffix.
     */
    private static ResourceLocation sprite(String name) {
        return DravoZo.id("haki/screen_" + name);
    }

    private static final ResourceLocation PAPER = sprite("paper");
    private static final ResourceLocation ROLLER = sprite("roller");
    private static final ResourceLocation ROLLER_RIGHT = sprite("roller_right");
    private static final ResourceLocation BODY = sprite("body");
    private static final ResourceLocation LOCKED = sprite("locked");
    private static final ResourceLocation SHEEN = sprite("sheen");
    private static final ResourceLocation STAMP = sprite("stamp");
    private static final ResourceLocation BAR_BG = sprite("bar_bg");
    private static final ResourceLocation BAR_XP = sprite("bar_xp");
    private static final ResourceLocation BAR_SPIRIT = sprite("bar_spirit");
    private static final ResourceLocation DOT_ON = sprite("dot_on");
    private static final ResourceLocation DOT_OFF = sprite("dot_off");
    private static final ResourceLocation[] BOLTS = {
            sprite("bolt_0"), sprite("bolt_1"), sprite("bolt_2")
    };

    /** The coat sprite of each part, by the part's name. */
    private static final ResourceLocation[] COATS = new ResourceLocation[HakiParts.COUNT];

    static {
        // COATS is indexed by part bit, so COATS[bit] always pairs with PARTS[bit] and
        // HakiParts.NAMES[bit].
        for (int bit = 0; bit < HakiParts.COUNT; bit++) {
            COATS[bit] = sprite("coat_" + HakiParts.NAMES[bit]);
        }
    }

    /**
     * Where each part sits on the body, relative to the figure's top-left.
     * {x, y, w, h}. Feeds the hit test, the coat layer and the locked overlay,
     * so the three can never disagree.
     */
    private static final int[][] PARTS = {
            // fists, arms, legs, chest, head, weapon
            {14, 51, 12, 9},  {50, 51, 12, 9},
            {14, 24, 12, 27}, {50, 24, 12, 27},
            {26, 60, 12, 36}, {38, 60, 12, 36},
            {26, 24, 24, 36}, {26, 0, 24, 24},
            {0, 0, 10, 96}
    };

    /**
     * The weapon is drawn as four pieces rather than one rectangle, relative to
     * the figure's top-left.
     */
    private static final int[][] WEAPON_PIECES = {
            {3, 2, 4, 64}, {0, 66, 10, 3}, {3, 69, 4, 21}, {2, 90, 6, 3}
    };

    /**
     * Index of the last PARTS row; pieces() replaces that single rectangle with WEAPON_PIECES for
     * drawing, while hit tests still use the full rectangle.
     */
    private static final int WEAPON_BIT = 8;

    /** One small spark at a coated spot. */
    private record Bolt(int x, int y, int frame, int born) {}

    private final RandomSource random = RandomSource.create();
    /**
     * Live sparks; tick() removes each one four ticks after it is born, and at most three are
     * spawned by chance.
     */
    private final List<Bolt> bolts = new ArrayList<>();

    /**
     * Top-left of the whole panel, rollers included, set in init.
     */
    private int x0;
    private int y0;
    /**
     * Ticks since the screen opened; it drives the unroll, the sheen cycle, the hover pulse and
     * the bolt ages.
     */
    private int ticks;
    /**
     * init runs again on every resize, so this flag limits the page-turn sound to the first
     * layout.
     */
    private boolean announced;

    /**
     * Bit mask of the parts picked here; initial keeps the value at opening so removed() can tell
     * whether anything changed.
     */
    private int selected;
    private final int initial;

    public HakiScreen() {
        super(Component.translatable("screen.dravozo.haki"));

        // Reads the local player's data on construction, so the screen expects a player to exist
        // when it is opened.
        final PlayerHakiData data = HakiManager.data(Minecraft.getInstance().player);
        selected = HakiManager.wanted(data);
        initial = selected;
    }

    // --- Layout -----------------------------------------------------------------

    @Override
    protected void init() {
        // Centres the panel, e.g. a 427-wide screen gives x0 = (427 - 276) / 2 = 75.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;

        if (!announced) {
            announced = true;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.9f));
        }
    }

    /**
     * Returning false keeps the game running behind the screen, so tick() keeps advancing the
     * animations.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // The paper row. The body sits on the right, the parameters on the left.

    private int paperX() {
        return x0 + 14;
    }

    private int paperY() {
        return y0 + 6;
    }

    private int figX() {
        // With the paper at 248 wide, the 64-wide figure spans paper x 142 to 206, which leaves
        // the right margin free for the calligraphy.
        return paperX() + 142;
    }

    private int figY() {
        return paperY() + 34;
    }

    /**
     * Turns a PARTS entry into screen coordinates, e.g. the head {26, 0, 24, 24} becomes a 24x24
     * box at figX() + 26, figY().
     */
    private int[] rect(int bit) {
        final int[] p = PARTS[bit];
        return new int[]{figX() + p[0], figY() + p[1], p[2], p[3]};
    }

    /** The screen rectangles a part is drawn in: one, or the weapon's pieces. */
    private int[][] pieces(int bit) {
        if (bit != WEAPON_BIT) {
            return new int[][]{rect(bit)};
        }
        final int[][] out = new int[WEAPON_PIECES.length][];
        for (int i = 0; i < out.length; i++) {
            final int[] p = WEAPON_PIECES[i];
            out[i] = new int[]{figX() + p[0], figY() + p[1], p[2], p[3]};
        }
        return out;
    }

    /**
     * The right and bottom edges are excluded, so touching parts never both match: an arm covers y
     * 24 to 50 and its fist starts at 51.
     */
    private static boolean inside(int[] r, double mx, double my) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // --- Animation --------------------------------------------------------------

    /**
     * 0 while rolled up, 1 unrolled. Ease out cubic so it settles instead of
     * stopping. The partial tick makes it glide between ticks.
     */
    private float opened(float partialTick) {
        // Example: ticks 4 with partial 0.5 gives t = 0.5 and an opening of 1 - 0.125 = 0.875.
        final float t = Mth.clamp((ticks + partialTick) / OPEN_TICKS, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    // --- Simulation -------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        ticks++;

        // A bolt born at tick T is visible through T + 3 and removed once ticks reaches T + 4.
        bolts.removeIf(b -> ticks - b.born > 3);

        final int coated = coated();
        if (coated == 0 || bolts.size() >= 3) {
            return;
        }
        // About one chance in ten per tick; the spawning part is picked uniformly among the
        // currently coated bits.
        if (random.nextFloat() < 0.10f) {
            final List<Integer> parts = new ArrayList<>();
            for (int bit = 0; bit < HakiParts.COUNT; bit++) {
                if ((coated & (1 << bit)) != 0) {
                    parts.add(bit);
                }
            }
            final int[] p = PARTS[parts.get(random.nextInt(parts.size()))];

            // Put the bolt on the edge, not the middle, so it doesn't cover the part.
            final boolean vertical = random.nextBoolean();
            // The bolt sprite is 16x16, so subtracting 8 centres it on an edge point. Example for
            // the head {26, 0, 24, 24}: a vertical bolt on the right edge has bx = 42 and by
            // between -8 and 15, relative to the figure.
            final int bx = vertical
                    ? p[0] + (random.nextBoolean() ? -8 : p[2] - 8)
                    : p[0] + random.nextInt(Math.max(1, p[2])) - 8;
            final int by = vertical
                    ? p[1] + random.nextInt(Math.max(1, p[3])) - 8
                    : p[1] + (random.nextBoolean() ? -8 : p[3] - 8);

            bolts.add(new Bolt(bx, by, random.nextInt(BOLTS.length), ticks));
        }
    }

    /**
     * The coated mask is the normalised selection limited to the bits the tier allows, or 0
     * without armament, so locked bits in selected never show as coated.
     */
    private int coated() {
        final PlayerHakiData data = HakiManager.data(Minecraft.getInstance().player);
        return data.armament() ? HakiParts.normalize(selected) & HakiParts.allowed(data.tier()) : 0;
    }

    // --- Render -----------------------------------------------------------------

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);

        final PlayerHakiData data = HakiManager.data(Minecraft.getInstance().player);
        final float open = opened(partialTick);

        // The paper opens from the middle: scissor the unrolled width around the
        // centre line, then draw it whole inside it.
        final int centre = paperX() + PAPER_W / 2;
        // Half of the revealed width, e.g. an opening of 0.5 gives 62, which reveals 124 px around
        // the centre line.
        final int half = Math.max(0, Math.round((PAPER_W / 2f) * open));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // The clip reaches 8 px above and below the paper, so drawing at the top and bottom edges
        // is not cut.
        gg.enableScissor(centre - half, paperY() - 8, centre + half, paperY() + PAPER_H + 8);
        gg.blitSprite(PAPER, paperX(), paperY(), PAPER_W, PAPER_H);
        calligraphy(gg);

        if (data.armament()) {
            info(gg, data, mouseX, mouseY);
            // The figure only reacts to the mouse at 0.98 open, the same threshold mouseClicked
            // uses.
            figure(gg, data, mouseX, mouseY, partialTick, open >= 0.98f);
        } else {
            gg.drawString(font, Component.translatable("screen.dravozo.haki")
                    .withStyle(ChatFormatting.BOLD), paperX() + 10, paperY() + 12, INK_RED, false);
            gg.drawWordWrap(font, Component.translatable("screen.dravozo.haki.locked"),
                    paperX() + 10, paperY() + 28, 116, INK);

            // Even without armament, show the body, with every part locked.
            gg.blitSprite(BODY, figX(), figY(), 64, 96);
            for (int bit = 0; bit < HakiParts.COUNT; bit++) {
                for (int[] r : pieces(bit)) {
                    gg.blitSprite(LOCKED, r[0], r[1], r[2], r[3]);
                }
            }
        }

        // The clip is dropped before the rollers are drawn, so they can sit outside the revealed
        // strip.
        gg.disableScissor();

        // The rollers last, so they cap whatever is underneath them.
        gg.blitSprite(ROLLER, centre - half - 14, y0, 14, H);
        // When fully open, half is 124 and centre is x0 + 138, so the left roller covers x0 to x0
        // + 14 and the right one x0 + 262 to x0 + 276, exactly the panel width W.
        gg.blitSprite(ROLLER_RIGHT, centre + half, y0, 14, H);

        RenderSystem.disableBlend();
    }

    /** 武装色, down the right margin, one glyph at a time at double size. */
    private void calligraphy(GuiGraphics gg) {
        final String text = "武装色";
        for (int i = 0; i < text.length(); i++) {
            final String glyph = text.substring(i, i + 1);
            // Each glyph gets its own push and pop so the doubled scale never leaks into the next
            // glyph or later draws.
            gg.pose().pushPose();
            gg.pose().translate(paperX() + PAPER_W - 12 - font.width(glyph), paperY() + 14 + i * 20, 0);
            gg.pose().scale(2f, 2f, 1f);
            gg.drawString(font, glyph, 0, 0, INK, false);
            gg.pose().popPose();
        }
    }

    // The parameters.

    private void info(GuiGraphics gg, PlayerHakiData data, int mouseX, int mouseY) {
        final int x = paperX() + 10;
        final int y = paperY();

        gg.drawString(font, Component.translatable("screen.dravozo.haki")
                .withStyle(ChatFormatting.BOLD), x, y + 12, INK_RED, false);

        // The tier, as a red stamp.
        final HakiTier tier = data.tier();
        final Component tierName = Component.translatable(tier.translationKey());
        // The stamp is 5 px wider than the tier name on each side, and the level text starts 5 px
        // past the stamp.
        final int sw = font.width(tierName) + 10;
        gg.blitSprite(STAMP, x, y + 25, sw, 12);
        gg.drawString(font, tierName, x + 5, y + 27, PAPER_TEXT, false);
        gg.drawString(font, Component.translatable("screen.dravozo.haki.lv", data.level()),
                x + sw + 5, y + 27, INK, false);

        // At the level cap the training bar is full and labelled as max.
        final boolean max = data.level() >= 10;
        final float need = HakiManager.xpToNext(data.level());
        // Example: 30 xp of 120 needed gives 0.25, and stroke draws floor(0.25 * 104) = 26 px of
        // fill.
        final float xp = max ? 1f : Mth.clamp(data.xp() / need, 0f, 1f);
        gg.drawString(font, Component.translatable("screen.dravozo.haki.training"), x, y + 43, INK_FADED, false);
        final String xpText = max
                ? Component.translatable("screen.dravozo.haki.max").getString()
                : (Mth.floor(data.xp()) + " / " + Mth.floor(need));
        // Right-aligned to the 104-px bar's end.
        gg.drawString(font, xpText, x + 104 - font.width(xpText), y + 43, INK_FADED, false);
        stroke(gg, BAR_XP, x, y + 53, xp);

        final float maxSpirit = HakiManager.maxSpirit(data.level());
        // Negative spirit is shown as 0, and a non-positive maximum leaves the bar empty instead
        // of dividing by zero.
        final float spirit = Math.max(0f, data.spirit());
        gg.drawString(font, Component.translatable("screen.dravozo.haki.spirit_label"), x, y + 64, INK_FADED, false);
        final String spiritText = Mth.floor(spirit) + " / " + Mth.floor(maxSpirit);
        gg.drawString(font, spiritText, x + 104 - font.width(spiritText), y + 64, INK_FADED, false);
        stroke(gg, BAR_SPIRIT, x, y + 74, maxSpirit <= 0 ? 0f : Mth.clamp(spirit / maxSpirit, 0f, 1f));

        // What the current tier can do.
        line(gg, x, y + 88, "coat", true);
        // Novice tiers cannot pick single parts; full body and ryuo both depend on tier.ryuo().
        line(gg, x, y + 99, "parts", tier != HakiTier.NOVICE);
        line(gg, x, y + 110, "full_body", tier.ryuo());
        line(gg, x, y + 121, "ryuo", tier.ryuo());

        // Shown as a whole percent rounded down, e.g. 0.375 becomes 37.
        gg.drawString(font, Component.translatable("screen.dravozo.haki.logia",
                Mth.floor(HakiManager.logiaFraction(data.level()) * 100f)), x, y + 136, INK, false);
    }

    private static void stroke(GuiGraphics gg, ResourceLocation fill, int x, int y, float fraction) {
        gg.blitSprite(BAR_BG, x, y, 104, 7);
        final int w = Mth.floor(fraction * 104);
        if (w > 0) {
            // The fill is cropped from a 104x7 sprite starting at u 0 rather than stretched, so a
            // partial bar shows the sprite's left portion; a width of 0 draws no fill.
            gg.blitSprite(fill, 104, 7, 0, 0, x, y, w, 7);
        }
    }

    private void line(GuiGraphics gg, int x, int y, String key, boolean open) {
        gg.blitSprite(open ? DOT_ON : DOT_OFF, x, y, 7, 7);
        gg.drawString(font, Component.translatable("screen.dravozo.haki.can." + key),
                x + 11, y, open ? INK : INK_FADED, false);
    }

    // The body.

    private void figure(GuiGraphics gg, PlayerHakiData data, int mouseX, int mouseY, float partialTick, boolean interactive) {
        final int allowed = HakiParts.allowed(data.tier());
        final int coated = coated();

        gg.blitSprite(BODY, figX(), figY(), 64, 96);

        // Paint a light rim around each coated part first, so the part keeps its shape.
        for (int bit = 0; bit < HakiParts.COUNT; bit++) {
            // Rims go down first, 1 px wider on each side, so the coat drawn next covers the
            // inside and leaves only a light outline.
            if ((coated & (1 << bit)) != 0) {
                for (int[] r : pieces(bit)) {
                    gg.fill(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1, RIM);
                }
            }
        }

        // A coated part gets its coat over the whole rectangle, including the weapon as one box;
        // an allowed but uncoated part gets nothing over the bare body; a disallowed part gets the
        // lock sprite on each of its pieces.
        for (int bit = 0; bit < HakiParts.COUNT; bit++) {
            final int[] r = rect(bit);
            if ((coated & (1 << bit)) != 0) {
                gg.blitSprite(COATS[bit], r[0], r[1], r[2], r[3]);
            } else if ((allowed & (1 << bit)) == 0) {
                for (int[] piece : pieces(bit)) {
                    gg.blitSprite(LOCKED, piece[0], piece[1], piece[2], piece[3]);
                }
            }
        }

        // One light sweep on a cycle, only on coated parts.
        final float sweep = ((ticks + partialTick) % 70f) / 22f;
        if (sweep < 1f && coated != 0) {
            final int sx = figX() - 20 + Math.round(sweep * 104);
            for (int bit = 0; bit < HakiParts.COUNT; bit++) {
                if ((coated & (1 << bit)) == 0) {
                    continue;
                }
                for (int[] r : pieces(bit)) {
                    // Clipping to each piece keeps the tall sheen strip visible only inside coated
                    // parts.
                    gg.enableScissor(r[0], r[1], r[0] + r[2], r[1] + r[3]);
                    gg.blitSprite(SHEEN, sx, figY() - 16, 20, 128);
                    gg.disableScissor();
                }
            }
        }

        for (Bolt b : bolts) {
            // Bolt positions are relative to the figure, so they follow it if the layout moves.
            gg.blitSprite(BOLTS[b.frame], figX() + b.x, figY() + b.y, 16, 16);
        }

        // The hovered part's caption, under the figure.
        Component caption = Component.translatable("screen.dravozo.haki.pick");
        int captionColour = INK_FADED;
        if (interactive) {
            // The first hovered part wins and the loop stops, so only one frame and caption are
            // drawn.
            for (int bit = 0; bit < HakiParts.COUNT; bit++) {
                final int[] r = rect(bit);
                if (!inside(r, mouseX, mouseY)) {
                    continue;
                }
                final boolean lock = (allowed & (1 << bit)) == 0;
                // The pulse runs from 0.1 to 1.0, giving a frame alpha between 20 and 200 in the
                // top byte of the colour.
                final float pulse = 0.55f + 0.45f * Mth.sin((ticks + partialTick) * 0.35f);
                final int colour = (((int) (pulse * 200)) << 24) | (lock ? 0x6E6153 : 0xB0182C);
                frame(gg, r, colour);

                final Component part = Component.translatable("haki.dravozo.part." + HakiParts.NAMES[bit]);
                caption = Component.translatable(lock ? "screen.dravozo.haki.part_closed"
                        : ((coated & (1 << bit)) != 0 ? "screen.dravozo.haki.part_on" : "screen.dravozo.haki.part_off"), part);
                captionColour = lock ? INK_FADED : INK;
                break;
            }
        }

        gg.drawString(font, caption, figX() + 38 - font.width(caption) / 2, paperY() + 139, captionColour, false);
    }

    private static void frame(GuiGraphics gg, int[] r, int colour) {
        final int x1 = r[0] - 2;
        final int y1 = r[1] - 2;
        final int x2 = r[0] + r[2] + 2;
        final int y2 = r[1] + r[3] + 2;
        // The top and bottom rows span the full width and the sides skip the corners, so no pixel
        // is filled twice and the translucent colour stays even.
        gg.fill(x1, y1, x2, y1 + 1, colour);
        gg.fill(x1, y2 - 1, x2, y2, colour);
        gg.fill(x1, y1 + 1, x1 + 1, y2 - 1, colour);
        gg.fill(x2 - 1, y1 + 1, x2, y2 - 1, colour);
    }

    // --- Selection --------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        final PlayerHakiData data = HakiManager.data(Minecraft.getInstance().player);
        // Example: at partial 0 the opening passes 0.98 once t is about 0.73, i.e. from tick 7 on;
        // earlier clicks fall through to the default handling.
        if (!data.armament() || opened(0f) < 0.98f) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        final int allowed = HakiParts.allowed(data.tier());

        for (int bit = 0; bit < HakiParts.COUNT; bit++) {
            final int b = 1 << bit;
            // Hit tests use the full rectangle, so the whole weapon box is clickable, not only its
            // drawn pieces.
            if (!inside(rect(bit), mouseX, mouseY)) {
                continue;
            }

            // Clicking a locked part is still consumed, so the click goes no further than this
            // screen.
            if ((allowed & b) == 0) {
                // A locked part only clicks.
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.5f));
                return true;
            }

            // Example: with fist bit 0 and arm bit 2 set (0b0101), clicking that fist clears both
            // and leaves 0.
            int current = HakiParts.normalize(selected);
            final boolean adding = (current & b) == 0;

            if (adding) {
                current |= b;
            } else {
                current &= ~b;
                // Uncoating a fist uncoats its arm as well.
                if (b == 1) {
                    current &= ~0b0000_0100;
                }
                if (b == 2) {
                    current &= ~0b0000_1000;
                }
            }
            // Masking with allowed drops any bit the tier does not permit, including any left over
            // in the old selection.
            selected = current & allowed;

            // Coating plays a higher pitch (1.15) than uncoating (1.0), both at volume 0.45.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    adding ? DFSounds.HAKI_COAT.get() : DFSounds.HAKI_UNCOAT.get(), adding ? 1.15f : 1.0f, 0.45f));

            if (adding) {
                final int[] p = PARTS[bit];
                // A new coat adds one spark centred on the part's middle, relative to the figure.
                bolts.add(new Bolt(p[0] + p[2] / 2 - 8, p[1] + p[3] / 2 - 8, random.nextInt(BOLTS.length), ticks));
            }
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void removed() {
        // The choice is sent once, on close, and only if it differs from the opening mask and a
        // player still exists.
        if (selected != initial && Minecraft.getInstance().player != null) {
            PacketDistributor.sendToServer(
                    new HakiInputPayload(HakiInputPayload.Action.SELECT, selected));
        }
        super.removed();
    }
}
