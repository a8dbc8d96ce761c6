/*
 * Builds tooltip text for poneglyph items and turns text into the glyph script. onTooltip reads
 * the rubbing, encrypted and deciphered data components from the stack and inserts subject and
 * lore lines just below the item name. Each line goes through ancient, which shows plain italic
 * text to a player who can read it and otherwise passes the text through latin and the client
 * glyph renderer. Whether the player can read is asked of ClientPoneglyphState once per tooltip.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.core.poneglyph.PoneglyphData;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.seastone.SeastoneGear;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Tooltip lines for rubbings, encrypted and deciphered blueprints. */
public final class PoneglyphTooltips {

    /**
     * Indexed by a character's offset from Cyrillic 'а', with 32 entries covering the letters up
     * to 'я'. Empty entries drop that letter from the output.
     */
    private static final String[] RU = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "i", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sh", "", "y", "", "e", "yu", "ya"};

    /** Plain italic text when readable, otherwise the text rendered as ancient glyphs. */
    public static Component ancient(final Component text, final boolean readable, final ChatFormatting color) {
        if (readable) return text.copy().withStyle(color, ChatFormatting.ITALIC);
        return ClientPoneglyphState.glyphs(latin(text.getString())).withStyle(color);
    }

    /** Lowercases, transliterates Cyrillic to Latin and keeps only letters and single spaces. */
    public static String latin(@Nullable String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            // Anything else, including digits and punctuation, is dropped.
            if (c >= 'a' && c <= 'z' || c == ' ') sb.append(c);
            else if (c >= 'а' && c <= 'я') sb.append(RU[c - 'а']);
            else if (c == 'ё') sb.append('e');
        }
        // Runs of spaces left by dropped characters collapse to one, so "Sea  Stone!" becomes "sea
        // stone".
        return sb.toString().replaceAll(" +", " ").trim();
    }

    static void onTooltip(final ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> tip = event.getToolTip();
        boolean readable = ClientPoneglyphState.readable(event.getEntity());
        // Index 1 puts new lines right after the item name, or at 0 on an empty tooltip. Every
        // later insert at the same index pushes earlier ones down, so for an encrypted item the
        // lore added second appears above the subject.
        int at = Math.min(1, tip.size());
        var rubbing = stack.get(Poneglyphs.RUBBING.get());
        var encrypted = stack.get(Poneglyphs.ENCRYPTED.get());
        var deciphered = stack.get(Poneglyphs.DECIPHERED.get());

        if (deciphered != null) {
            tip.add(at, ancient(
                    Component.translatable("poneglyph.dravozo.tooltip.subject",
                            Component.translatable(PoneglyphData.Knowledge.nameKey(
                                    deciphered.knowledge().getNamespace(), deciphered.knowledge().getPath()))),
                    readable, ChatFormatting.GOLD));
        } else if (encrypted != null || rubbing != null) {
            // When encrypted is null, this branch's condition guarantees rubbing is not.
            var id = encrypted != null ? encrypted.poneglyph() : rubbing.poneglyph();
            var info = ClientPoneglyphState.poneglyph(id);
            // Without a synced entry for this id, neither subject nor lore is shown.
            if (info != null) {
                if (encrypted != null) tip.add(at, ancient(
                        Component.translatable("poneglyph.dravozo.tooltip.subject",
                                Component.translatable(PoneglyphData.Knowledge.nameKey(
                                        info.knowledge().getNamespace(), info.knowledge().getPath()))),
                        readable, ChatFormatting.DARK_AQUA));
                tip.add(at, ancient(Component.translatable(info.loreKey()), readable, ChatFormatting.GRAY));
            }
        }

        // Seastone gear lore is appended at the end, whatever poneglyph data the stack carries.
        if (stack.is(SeastoneGear.GEAR)) {
            tip.add(Component.translatable("item.dravozo.seastone_gear.lore")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        // The primer hint is added for any poneglyph item while the player cannot read the script.
        if ((rubbing != null || encrypted != null || deciphered != null) && !readable) {
            tip.add(Component.translatable("poneglyph.dravozo.tooltip.need_primer")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /**
     * Resolves a key straight to a string in the client language, without building a Component.
     */
    static String localized(final String key) {
        return I18n.get(key);
    }

    private PoneglyphTooltips() {
    }
}
