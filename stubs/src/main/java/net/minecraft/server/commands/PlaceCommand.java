// Stand-in for Minecraft's PlaceCommand: /place structure <id> [pos] generates a structure there and records it; /place feature <id> [pos] places a placed (or configured) feature.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class PlaceCommand {
    private static final DynamicCommandExceptionType ERROR_INVALID_STRUCTURE = new DynamicCommandExceptionType(id -> new LiteralMessage("There is no structure with type \"" + id + "\""));
    private static final DynamicCommandExceptionType ERROR_INVALID_FEATURE = new DynamicCommandExceptionType(id -> new LiteralMessage("There is no feature with type \"" + id + "\""));
    private static final SimpleCommandExceptionType ERROR_STRUCTURE_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Failed to place structure"));
    private static final SimpleCommandExceptionType ERROR_FEATURE_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Failed to place feature"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("place").requires(s -> s.hasPermission(2))
                .then(Commands.literal("structure").then(Commands.argument("structure", ResourceLocationArgument.id())
                        .executes(ctx -> placeStructure(ctx.getSource(), ResourceLocationArgument.getId(ctx, "structure"), BlockPos.containing(ctx.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> placeStructure(ctx.getSource(), ResourceLocationArgument.getId(ctx, "structure"), BlockPosArgument.getLoadedBlockPos(ctx, "pos"))))))
                .then(Commands.literal("feature").then(Commands.argument("feature", ResourceLocationArgument.id())
                        .executes(ctx -> placeFeature(ctx.getSource(), ResourceLocationArgument.getId(ctx, "feature"), BlockPos.containing(ctx.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> placeFeature(ctx.getSource(), ResourceLocationArgument.getId(ctx, "feature"), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))));
    }

    /** Generates the structure as if its start chunk were the one holding pos, places its pieces chunk by chunk and records the start. */
    private static int placeStructure(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Holder<Structure> structure = BuiltInRegistries.registry(Registries.STRUCTURE).getHolder(ResourceKey.create(Registries.STRUCTURE, id))
                .orElseThrow(() -> ERROR_INVALID_STRUCTURE.create(id));
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(pos);
        long seed = level.getSeed();
        List<StructurePiece> pieces = structure.value().generate(new Structure.GenerationContext(generator, new RandomState(seed), seed, chunk, level, chunkRandom(seed, chunk)));
        if (pieces.isEmpty()) throw ERROR_STRUCTURE_FAILED.create();
        StructureStart start = new StructureStart(structure, chunk, pieces);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos part = new ChunkPos(cx, cz);
                BoundingBox inChunk = new BoundingBox(cx << 4, box.minY(), cz << 4, (cx << 4) + 15, box.maxY(), (cz << 4) + 15);
                for (StructurePiece piece : pieces) {
                    piece.postProcess(level, level.structureManager(), generator, chunkRandom(seed + 1, part), inChunk, part, start.getLocatePos());
                }
            }
        }
        level.structureManager().addStart(start);
        source.sendSuccess(() -> Component.literal("Generated structure \"" + id + "\" at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int placeFeature(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        PlacedFeature placed = PlacedFeature.byId(id);
        boolean done;
        if (placed != null) {
            done = placed.place(level, level.getChunkSource().getGenerator(), level.getRandom(), pos);
        } else {
            ConfiguredFeature feature = ConfiguredFeature.byId(id);
            if (feature == null) throw ERROR_INVALID_FEATURE.create(id);
            done = feature.place(level, level.getRandom(), pos);
        }
        if (!done) throw ERROR_FEATURE_FAILED.create();
        source.sendSuccess(() -> Component.literal("Placed feature \"" + id + "\" at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static RandomSource chunkRandom(long seed, ChunkPos chunk) {
        return RandomSource.create(seed ^ chunk.x * 341873128712L ^ chunk.z * 132897987541L);
    }
}
