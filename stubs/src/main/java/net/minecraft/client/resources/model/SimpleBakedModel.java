// Stand-in for Minecraft's SimpleBakedModel: a baked model holding a fixed list of quads.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> quads;
    private final boolean gui3d;
    private final TextureAtlasSprite particle;

    public SimpleBakedModel(List<BakedQuad> quads, boolean gui3d, TextureAtlasSprite particle) {
        this.quads = quads;
        this.gui3d = gui3d;
        this.particle = particle;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        // A non-null side always gives an empty list here, while Minecraft returns the quads
        // culled to that side.
        return side == null ? quads : List.of();
    }

    @Override
    public boolean useAmbientOcclusion() {
        return true;
    }

    @Override
    public boolean isGui3d() {
        return gui3d;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particle;
    }
}
