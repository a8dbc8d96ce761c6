// Stand-in for Minecraft's BlockTags: the vanilla tag keys of the Block registry the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * This stub holds only the block tag keys listed here, while Minecraft's BlockTags declares every
 * vanilla block tag. Each key names a tag but holds no blocks, as in Minecraft.
 */
public final class BlockTags {
    public static final TagKey<Block> ANVIL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("anvil"));
    public static final TagKey<Block> CAMPFIRES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("campfires"));
    public static final TagKey<Block> CANDLES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("candles"));
    public static final TagKey<Block> CANDLE_CAKES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("candle_cakes"));
    public static final TagKey<Block> CAULDRONS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("cauldrons"));
    public static final TagKey<Block> CROPS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("crops"));
    public static final TagKey<Block> DEAD_BUSH_MAY_PLACE_ON = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("dead_bush_may_place_on"));
    public static final TagKey<Block> DRAGON_IMMUNE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("dragon_immune"));
    public static final TagKey<Block> ICE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("ice"));
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_iron_tool"));
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_netherite_tool"));
    public static final TagKey<Block> LEAVES = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("leaves"));
    public static final TagKey<Block> MINEABLE_WITH_AXE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/axe"));
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));
    public static final TagKey<Block> NEEDS_IRON_TOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("needs_iron_tool"));
    public static final TagKey<Block> SAND = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("sand"));
    public static final TagKey<Block> SAPLINGS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("saplings"));
    public static final TagKey<Block> SMALL_FLOWERS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("small_flowers"));
    public static final TagKey<Block> TALL_FLOWERS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("tall_flowers"));
    public static final TagKey<Block> WITHER_IMMUNE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wither_immune"));
    public static final TagKey<Block> WOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wool"));
}
