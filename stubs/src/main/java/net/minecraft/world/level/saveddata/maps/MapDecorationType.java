// Stand-in for Minecraft's MapDecorationType: a kind of marker drawn on a map.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

public record MapDecorationType(ResourceLocation assetId, boolean showOnItemFrame, int mapColor) {
}
