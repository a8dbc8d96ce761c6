// Stand-in for Minecraft's StructurePiecesBuilder: collects the pieces of a structure being started.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) { pieces.add(piece); }

    public List<StructurePiece> build() { return List.copyOf(pieces); }

    public boolean isEmpty() { return pieces.isEmpty(); }
}
