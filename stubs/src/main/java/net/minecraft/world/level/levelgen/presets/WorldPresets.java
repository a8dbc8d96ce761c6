// Stand-in for Minecraft's WorldPresets: the keys of the vanilla world presets, and the stand-in's flat world registered under flat.
package net.minecraft.world.level.levelgen.presets;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("flat"));

    private WorldPresets() {}

    /** Registers flat: a flat overworld and a flat Nether beside it, whose dimension type has no sky light. */
    public static void bootstrap() {
        Registry<DimensionType> types = BuiltInRegistries.registry(Registries.DIMENSION_TYPE);
        Map<ResourceKey<Level>, Holder<DimensionType>> levels = new LinkedHashMap<>();
        levels.put(MinecraftServer.OVERWORLD, Registry.registerForHolder(types, BuiltinDimensionTypes.OVERWORLD.location(),
                new DimensionType(true, Level.MIN_Y, Level.HEIGHT)));
        levels.put(MinecraftServer.NETHER, Registry.registerForHolder(types, BuiltinDimensionTypes.NETHER.location(),
                new DimensionType(false, Level.MIN_Y, Level.HEIGHT)));
        Registry.register(BuiltInRegistries.registry(Registries.WORLD_PRESET), FLAT.location(), new WorldPreset(levels));
    }
}
