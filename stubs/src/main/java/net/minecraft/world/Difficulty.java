// Stand-in for Minecraft's Difficulty: the game difficulty levels.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() {
        return ordinal();
    }

    public String getKey() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
