// Stand-in for Minecraft's NoteBlockInstrument: the note-block instrument a block gives.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    HARP, BASEDRUM, SNARE, HAT, BASS;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
