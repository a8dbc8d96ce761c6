// Stand-in for Minecraft's GuiGraphics: records the text, sprites, textures, fills and items it is asked to draw (placed by the pose), so what a HUD or screen shows can be read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Drawn> drawn = new ArrayList<>();

    /**
     * The buffer source is ignored: this stub renders nothing and only records each draw call in
     * the two lists.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
    }

    public record Text(String text, int x, int y, int color) {
    }

    /** Something drawn other than text: a sprite, texture, fill or item, with its id (or colour) and its place and size on screen. */
    public record Drawn(String kind, String id, int x, int y, int width, int height) {
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    private int[] place(int x, int y) {
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        return new int[] {Math.round(at.x), Math.round(at.y)};
    }

    private void draw(String kind, String id, int x1, int y1, int x2, int y2) {
        int[] a = place(Math.min(x1, x2), Math.min(y1, y2));
        int[] b = place(Math.max(x1, x2), Math.max(y1, y2));
        drawn.add(new Drawn(kind, id, a[0], a[1], b[0] - a[0], b[1] - a[1]));
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    /**
     * Ignored in this stub, so recorded draws carry no tint; Minecraft sets the shader colour for
     * what is drawn after it.
     */
    public void setColor(float r, float g, float b, float a) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int[] at = place(x, y);
        texts.add(new Text(text, at[0], at[1], color));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.text(text), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.text(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (String line : font.splitLines(text.getString(), width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * Only the text is recorded at the tooltip offset, without the background box Minecraft draws
     * behind it.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
        drawString(font, text, x + 12, y - 12, 0xFFFFFFFF);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) {
            drawString(font, line, x + 12, y - 12, 0xFFFFFFFF);
            y += 10;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) draw("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), x, y, x + 16, y + 16);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    /**
     * Only the count is recorded here; the durability bar and cooldown overlay that Minecraft
     * draws are left out.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty() && stack.getCount() != 1) drawString(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        draw("fill", String.format("#%08X", color), x1, y1, x2, y2);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        draw("fill", String.format("#%08X", top) + (top == bottom ? "" : String.format("..#%08X", bottom)), x1, y1, x2, y2);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * Clips nothing in this stub, so draws outside the rectangle still land in the lists, unlike
     * Minecraft, which cuts them off.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        draw("sprite", sprite.toString(), x, y, x + width, y + height);
    }

    public void blitSprite(ResourceLocation sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y,
                           int width, int height) {
        draw("sprite", sprite.toString(), x, y, x + width, y + height);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
        // The UV coordinates and texture size are ignored; only the id and the screen rectangle
        // are recorded.
        draw("texture", texture.toString(), x, y, x + width, y + height);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
        draw("texture", texture.toString(), x, y, x + width, y + height);
    }
}
