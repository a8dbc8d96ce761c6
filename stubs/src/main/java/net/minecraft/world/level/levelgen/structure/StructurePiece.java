// Stand-in for Minecraft's StructurePiece: one part of a structure with its box, saved to a tag and placed chunk by chunk.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;

    /**
     * genDepth is dropped here, while Minecraft keeps it on the piece.
     */
    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.boundingBox = box;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), new BoundingBox(tag.getInt("BBx0"), tag.getInt("BBy0"), tag.getInt("BBz0"),
            tag.getInt("BBx1"), tag.getInt("BBy1"), tag.getInt("BBz1")));
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                                     BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    public StructurePieceType getType() { return type; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    /**
     * Empty in this stub, so orientation has no effect; Minecraft sets the piece's orientation,
     * mirror and rotation from it.
     */
    public void setOrientation(@Nullable Direction orientation) { }

    protected boolean createChest(ServerLevelAccessor level, BoundingBox box, RandomSource random, BlockPos pos,
                                  ResourceKey<LootTable> lootTable, @Nullable BlockState state) {
        if (!box.isInside(pos) || level.getBlockState(pos).is(Blocks.CHEST)) return false;
        // A null state gives the chest its default facing here, whereas Minecraft turns the chest
        // to face an open neighbouring side.
        level.setBlock(pos, state == null ? Blocks.CHEST.defaultBlockState() : state, Block.UPDATE_CLIENTS);
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) chest.setLootTable(lootTable, random.nextLong());
        return true;
    }
}
