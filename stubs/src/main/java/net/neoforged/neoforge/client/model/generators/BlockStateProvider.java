// Stand-in for NeoForge's BlockStateProvider: generates blockstate JSONs and the block and item models they use.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class BlockStateProvider implements DataProvider {
    private final PackOutput output;
    private final String modid;
    private final BlockModelProvider blockModels;
    private final Map<Block, VariantBlockStateBuilder> registeredBlocks = new LinkedHashMap<>();

    public BlockStateProvider(PackOutput output, String modid, ExistingFileHelper exFileHelper) {
        this.output = output;
        this.modid = modid;
        this.blockModels = new BlockModelProvider(output, modid, exFileHelper);
    }

    protected abstract void registerStatesAndModels();

    public BlockModelProvider models() {
        return blockModels;
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public VariantBlockStateBuilder getVariantBuilder(Block block) {
        return registeredBlocks.computeIfAbsent(block, VariantBlockStateBuilder::new);
    }

    public void simpleBlock(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        ModelFile model = blockModels.cubeAll(id.getPath(), ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
        getVariantBuilder(block).partialState().modelForState().modelFile(model).addModel();
    }

    /**
     * The cache argument is ignored and each JSON is written straight to disk with Files, while
     * NeoForge's provider saves through the CachedOutput and returns a future for those saves.
     */
    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        blockModels.generatedModels.clear();
        registeredBlocks.clear();
        registerStatesAndModels();
        Path root = output.getOutputFolder();
        var gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            for (BlockModelBuilder model : blockModels.generatedModels.values()) {
                ResourceLocation loc = model.getLocation();
                write(root.resolve("assets/" + loc.getNamespace() + "/models/" + loc.getPath() + ".json"), gson.toJson(model.toJson()));
            }
            for (Map.Entry<Block, VariantBlockStateBuilder> e : registeredBlocks.entrySet()) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(e.getKey());
                write(root.resolve("assets/" + id.getNamespace() + "/blockstates/" + id.getPath() + ".json"), gson.toJson(e.getValue().toJson()));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return CompletableFuture.completedFuture(null);
    }

    private static void write(Path path, String json) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    @Override
    public String getName() {
        return "Block States: " + modid;
    }
}
