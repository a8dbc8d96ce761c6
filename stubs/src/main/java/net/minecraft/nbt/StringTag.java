// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public Tag copy() {
        return this;
    }

    public String getAsString() {
        return value;
    }

    @Override
    public String toString() {
        // Escapes only double quotes here, unlike Minecraft, which also escapes backslashes.
        return "\"" + value.replace("\"", "\\\"") + "\"";
    }
}
