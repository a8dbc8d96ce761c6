// Stand-in for Minecraft's BannerPattern: a pattern drawn on a banner, named by its asset id.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
