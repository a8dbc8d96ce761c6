// Stand-in for Minecraft's TagParser: reads SNBT text ({key:value,...}, [lists], [I;ints], "strings", 1b 2s 3 4L 5f 6d, true/false).
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final DynamicCommandExceptionType ERROR_EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(reader.readQuotedString());
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return typed(word);
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        // Only the [I; prefix is recognized here, unlike Minecraft's parser, which also reads [B;
        // and [L; arrays.
        boolean intArray = reader.canRead(2) && reader.peek() == 'I' && reader.peek(1) == ';';
        if (intArray) reader.setCursor(reader.getCursor() + 2);
        List<Tag> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            values.add(readValue());
            if (!separator()) break;
        }
        expect(']');
        // Elements that are not numbers become 0 and other widths are narrowed to int here, unlike
        // Minecraft, which rejects elements that are not ints.
        if (intArray) return new IntArrayTag(values.stream().mapToInt(t -> t instanceof NumericTag n ? n.getAsNumber().intValue() : 0).toArray());
        ListTag list = new ListTag();
        // A list of mixed tag types is accepted here, unlike Minecraft's parser, which throws.
        list.addAll(values);
        return list;
    }

    private static Tag typed(String word) {
        if (word.equals("true") || word.equals("false")) return new NumericTag(Tag.TAG_BYTE, (byte) (word.equals("true") ? 1 : 0));
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            if (INT.matcher(word).matches()) return new NumericTag(Tag.TAG_INT, Integer.parseInt(word));
            if (suffix == 'b' && INT.matcher(body).matches()) return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(body));
            if (suffix == 's' && INT.matcher(body).matches()) return new NumericTag(Tag.TAG_SHORT, Short.parseShort(body));
            if (suffix == 'l' && INT.matcher(body).matches()) return new NumericTag(Tag.TAG_LONG, Long.parseLong(body));
            if (suffix == 'f' && DECIMAL.matcher(body).matches()) return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(body));
            if (suffix == 'd' && DECIMAL.matcher(body).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(body));
            if (DECIMAL.matcher(word).matches()) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(word));
        } catch (NumberFormatException ignored) {
        }
        return StringTag.valueOf(word);
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw ERROR_EXPECTED.createWithContext(reader, String.valueOf(c));
        reader.skip();
    }
}
