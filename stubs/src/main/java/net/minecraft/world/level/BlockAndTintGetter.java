// Stand-in for Minecraft's BlockAndTintGetter: block access for rendering, with light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.BLOCK ? getBlockState(pos).getLightEmission() : 15;
    }
}
