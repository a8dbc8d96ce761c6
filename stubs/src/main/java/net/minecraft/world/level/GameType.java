// Stand-in for Minecraft's GameType: survival, creative, adventure or spectator.
package net.minecraft.world.level;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() { return ordinal(); }

    public static GameType byId(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
}
