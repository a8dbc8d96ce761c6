// Stand-in for Minecraft's TerrainParticle: a small chip of a block's texture.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           BlockState state) {
        super(level, x, y, z, xd, yd, zd);
        // The whole particle sprite is drawn, where Minecraft's chip samples a random quarter of
        // it.
        setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(state));
        this.gravity = 1.0F;
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }
}
