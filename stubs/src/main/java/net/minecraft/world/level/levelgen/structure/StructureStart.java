// Stand-in for Minecraft's StructureStart: a structure generated at a chunk, with its pieces and how often it was referenced (found by a map).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Holder<Structure> structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;

    public StructureStart(Holder<Structure> structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public Holder<Structure> getStructure() { return structure; }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        BoundingBox b = pieces.get(0).getBoundingBox();
        for (StructurePiece p : pieces) {
            BoundingBox o = p.getBoundingBox();
            b = new BoundingBox(Math.min(b.minX(), o.minX()), Math.min(b.minY(), o.minY()), Math.min(b.minZ(), o.minZ()),
                    Math.max(b.maxX(), o.maxX()), Math.max(b.maxY(), o.maxY()), Math.max(b.maxZ(), o.maxZ()));
        }
        return b;
    }

    /** Where locating reports it: the middle of its chunk. */
    public BlockPos getLocatePos() { return new BlockPos(chunkPos.getMiddleBlockX(), 0, chunkPos.getMiddleBlockZ()); }

    public boolean canBeReferenced() { return references < 1; }

    public void addReference() { references++; }
}
