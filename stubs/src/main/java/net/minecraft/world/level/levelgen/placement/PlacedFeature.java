// Stand-in for Minecraft's PlacedFeature, read from data/<ns>/worldgen/placed_feature: a configured feature and the placement steps that choose where it goes.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.DataFiles;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(ConfiguredFeature feature, List<Step> placement) {
    private static Map<ResourceLocation, JsonElement> files;

    @FunctionalInterface
    public interface Step {
        Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
    }

    @Nullable
    public static synchronized PlacedFeature byId(ResourceLocation id) {
        if (files == null) files = DataFiles.scan("worldgen/placed_feature");
        JsonElement json = files.get(id);
        if (json == null) return null;
        ConfiguredFeature feature = ConfiguredFeature.byId(ResourceLocation.parse(json.getAsJsonObject().get("feature").getAsString()));
        if (feature == null) return null;
        List<Step> steps = new ArrayList<>();
        for (JsonElement e : json.getAsJsonObject().getAsJsonArray("placement")) steps.add(step(e.getAsJsonObject()));
        return new PlacedFeature(feature, steps);
    }

    /** The host's count, in_square and height_range (uniform) steps; any other type through its registered codec. */
    private static Step step(JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        return switch (type.toString()) {
            // The count is read as a plain int here, whereas Minecraft also takes an int provider
            // object such as a uniform range, which would throw at getAsInt.
            case "minecraft:count" -> (c, r, p) -> Stream.generate(() -> p).limit(json.get("count").getAsInt());
            case "minecraft:in_square" -> (c, r, p) -> Stream.of(p.offset(r.nextInt(16), 0, r.nextInt(16)));
            case "minecraft:height_range" -> {
                JsonObject h = json.getAsJsonObject("height");
                // Only absolute anchors are read, so above_bottom or below_top anchors that
                // Minecraft accepts fail here, and only a uniform spread between them is drawn.
                int min = h.getAsJsonObject("min_inclusive").get("absolute").getAsInt();
                int max = h.getAsJsonObject("max_inclusive").get("absolute").getAsInt();
                yield (c, r, p) -> Stream.of(new BlockPos(p.getX(), min + r.nextInt(max - min + 1), p.getZ()));
            }
            default -> {
                PlacementModifierType<?> t = BuiltInRegistries.registry(Registries.PLACEMENT_MODIFIER_TYPE).get(type);
                if (t == null) throw new IllegalArgumentException("Unknown placement modifier " + type);
                yield t.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow()::getPositions;
            }
        };
    }

    /** Runs the spot through the steps and places the feature at each position they give; true when any placed. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator);
        Stream<BlockPos> positions = Stream.of(origin);
        for (Step step : placement) positions = positions.flatMap(p -> step.getPositions(context, random, p));
        boolean placed = false;
        for (BlockPos p : positions.toList()) placed |= feature.place(level, random, p);
        return placed;
    }
}
