// Stand-in for Minecraft's Structure: a kind of generated structure that picks where it starts and what pieces it has.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        // Only the step is read, as a string defaulting to surface_structures; Minecraft's
        // structure settings also carry biomes, spawn overrides and terrain adaptation.
        return Codec.STRING.optionalFieldOf("step", "surface_structures").xmap(s -> factory.apply(new StructureSettings(s)), st -> st.settings.step());
    }

    public abstract StructureType<?> type();

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /**
     * This passes the point straight through, whereas Minecraft also drops a start whose biome is
     * not among the structure's biomes.
     */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return findGenerationPoint(context); }

    /** Runs the generation point search and, when it finds a start, builds the pieces of the structure. */
    public List<StructurePiece> generate(GenerationContext context) {
        return findValidGenerationPoint(context).map(stub -> stub.getPiecesBuilder().build()).orElse(List.of());
    }

    public record StructureSettings(String step) {
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, RandomSource random) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
