// Stand-in for Minecraft's Font: string widths from the default glyph widths, line splitting for layout.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;

    public static int charWidth(int c) {
        return switch (c) {
            case 'i', '!', ',', '.', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '"', '(', ')', '{', '}', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public static String text(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public int width(String s) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (c == '\u00a7' && i < s.length()) {
                i++;
                continue;
            }
            w += charWidth(c);
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence seq) {
        return width(text(seq));
    }

    public List<String> splitLines(String s, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                // A word wider than maxWidth stays whole on its own line; vanilla's splitter
                // breaks such a word between characters.
                if (line.length() > 0 && width(next) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // Nothing is drawn; only the end x is returned, from the table widths.
        return (int) x + width(text);
    }

    /**
     * Empty here; vanilla draws the text with an outline.
     */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffers, int light) {
    }

    public enum DisplayMode {
        SEE_THROUGH
    }
}
