// Stand-in for Minecraft's BlockModelShaper: model ids and particle sprites of block states, taken from the block's id.
package net.minecraft.client.renderer.block;

import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase(java.util.Locale.ROOT))
                .sorted().collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        // The sprite is taken as block/ plus the block's id; Minecraft uses the particle texture
        // named in the state's model.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return Minecraft.getInstance().getTextureManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(id.withPrefix("block/"));
    }
}
