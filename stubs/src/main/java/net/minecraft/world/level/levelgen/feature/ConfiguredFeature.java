// Stand-in for Minecraft's ConfiguredFeature, read from data/<ns>/worldgen/configured_feature: the ore feature, which turns target blocks near a spot into its ore.
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.DataFiles;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record ConfiguredFeature(List<Target> targets, int size) {
    private static Map<ResourceLocation, JsonElement> files;

    public record Target(TagKey<Block> tag, BlockState state) {}

    @Nullable
    public static synchronized ConfiguredFeature byId(ResourceLocation id) {
        if (files == null) files = DataFiles.scan("worldgen/configured_feature");
        JsonElement json = files.get(id);
        // Only minecraft:ore files load in this stub and any other feature type gives null, while
        // Minecraft reads every registered feature type.
        if (json == null || !json.getAsJsonObject().get("type").getAsString().equals("minecraft:ore")) return null;
        JsonObject config = json.getAsJsonObject().getAsJsonObject("config");
        List<Target> targets = new ArrayList<>();
        for (JsonElement e : config.getAsJsonArray("targets")) {
            JsonObject t = e.getAsJsonObject();
            TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.parse(t.getAsJsonObject("target").get("tag").getAsString()));
            // Only the block Name is read and its default state is used, so Properties in the file
            // are ignored, unlike Minecraft, which builds the full state.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getAsJsonObject("state").get("Name").getAsString()));
            if (block != null) targets.add(new Target(tag, block.defaultBlockState()));
        }
        return new ConfiguredFeature(targets, config.get("size").getAsInt());
    }

    /** Tries {@code size} blocks in the 3x3x3 around the spot; true when any became ore. */
    public boolean place(WorldGenLevel level, RandomSource random, BlockPos pos) {
        boolean placed = false;
        for (int i = 0; i < size; i++) {
            BlockPos p = pos.offset(random.nextInt(3) - 1, random.nextInt(3) - 1, random.nextInt(3) - 1);
            for (Target t : targets) {
                if (level.getBlockState(p).is(t.tag())) {
                    placed |= level.setBlock(p, t.state(), 2);
                    break;
                }
            }
        }
        return placed;
    }
}
