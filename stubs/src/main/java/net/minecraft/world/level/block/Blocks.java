// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private static final Map<Block, String> NAMES = new IdentityHashMap<>();

    private static Properties solid(float strength) { return Properties.of().strength(strength, strength); }

    private static Properties plant() { return Properties.of().noCollission().replaceable().instantBreak(); }

    private static <B extends Block> B reg(String name, B block) {
        NAMES.put(block, name);
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }

    public static final Block AIR = reg("air", new Block(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = reg("stone", new Block(solid(1.5F).strength(1.5F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.STONE)));
    public static final Block BEDROCK = reg("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DIRT = reg("dirt", new Block(solid(0.5F).mapColor(MapColor.DIRT).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(solid(0.5F).mapColor(MapColor.DIRT)));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(solid(0.5F).mapColor(MapColor.DIRT)));
    public static final Block PODZOL = reg("podzol", new Block(solid(0.5F).mapColor(MapColor.DIRT)));
    public static final Block MYCELIUM = reg("mycelium", new Block(solid(0.6F).mapColor(MapColor.DIRT)));
    /**
     * A plain Block here, so grass never spreads to dirt or dies when covered, which Minecraft's
     * grass block does on random ticks.
     */
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(solid(0.6F).mapColor(MapColor.GRASS).sound(SoundType.GRASS)));
    public static final Block DIRT_PATH = reg("dirt_path", new Block(solid(0.65F).mapColor(MapColor.DIRT)));
    /**
     * Plain here, so farmland has no moisture state and never reverts to dirt, unlike Minecraft's
     * farmland block.
     */
    public static final Block FARMLAND = reg("farmland", new Block(solid(0.6F).mapColor(MapColor.DIRT)));
    public static final Block MUD = reg("mud", new Block(solid(0.5F).mapColor(MapColor.DIRT)));
    public static final Block MUDDY_MANGROVE_ROOTS = reg("muddy_mangrove_roots", new Block(solid(0.7F).mapColor(MapColor.DIRT)));
    public static final Block CLAY = reg("clay", new Block(solid(0.6F).mapColor(MapColor.CLAY)));
    /**
     * Sand and red sand are plain blocks here and stay in place; in Minecraft they are falling
     * blocks that drop when unsupported.
     */
    public static final Block SAND = reg("sand", new Block(solid(0.5F).mapColor(MapColor.SAND).sound(SoundType.SAND)));
    public static final Block RED_SAND = reg("red_sand", new Block(solid(0.5F).mapColor(MapColor.COLOR_ORANGE).sound(SoundType.SAND)));
    public static final Block SMOOTH_SANDSTONE = reg("smooth_sandstone", new Block(solid(2.0F).mapColor(MapColor.SAND)));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(solid(2.0F).strength(2.0F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block(solid(2.0F).strength(2.0F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block SMOOTH_STONE = reg("smooth_stone", new Block(solid(2.0F).strength(2.0F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.STONE)));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(solid(1.5F).strength(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block MOSSY_STONE_BRICKS = reg("mossy_stone_bricks", new Block(solid(1.5F).strength(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", new Block(solid(1.5F).strength(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block CHISELED_STONE_BRICKS = reg("chiseled_stone_bricks", new Block(solid(1.5F).strength(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block STONE_BRICK_STAIRS = reg("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), solid(1.5F).strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = reg("stone_brick_slab", new SlabBlock(solid(2.0F).strength(2.0F, 6.0F)));
    public static final Block MOSSY_STONE_BRICK_SLAB = reg("mossy_stone_brick_slab", new SlabBlock(solid(2.0F).strength(2.0F, 6.0F)));
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", new Block(solid(1.5F).strength(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block DEEPSLATE = reg("deepslate", new Block(solid(3.0F).strength(3.0F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE)));
    public static final Block TUFF = reg("tuff", new Block(solid(1.5F).strength(1.5F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.TERRACOTTA_GRAY)));
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", new Block(solid(3.5F).strength(3.5F, 6.0F).mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE_BRICKS)));
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", new Block(Properties.of().strength(55.0F, 1200.0F).mapColor(MapColor.DEEPSLATE)));
    public static final Block OBSIDIAN = reg("obsidian", new Block(solid(50.0F).strength(50.0F, 1200.0F).requiresCorrectToolForDrops().mapColor(MapColor.COLOR_BLACK)));
    public static final Block NETHERRACK = reg("netherrack", new Block(solid(0.4F).mapColor(MapColor.NETHER)));
    /**
     * As a plain Block this only gives light level 3; Minecraft's magma block also burns entities
     * that stand on it.
     */
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(solid(0.5F).mapColor(MapColor.NETHER).lightLevel(s -> 3)));
    public static final Block BUDDING_AMETHYST = reg("budding_amethyst", new Block(solid(1.5F).mapColor(MapColor.COLOR_PURPLE)));
    public static final Block LODESTONE = reg("lodestone", new Block(solid(3.5F)));
    public static final Block GLASS = reg("glass", new Block(solid(0.3F).noOcclusion().sound(SoundType.GLASS)));
    public static final Block IRON_BARS = reg("iron_bars", new Block(solid(5.0F).strength(5.0F, 6.0F).noOcclusion()));
    public static final Block CHAIN = reg("chain", new Block(solid(5.0F).strength(5.0F, 6.0F).noOcclusion()));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(solid(2.0F).strength(2.0F, 3.0F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(solid(2.0F).strength(2.0F, 3.0F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block CRAFTING_TABLE = reg("crafting_table", new CraftingTableBlock(solid(2.5F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block OAK_LOG = reg("oak_log", new Block(solid(2.0F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block SPRUCE_LOG = reg("spruce_log", new Block(solid(2.0F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block OAK_FENCE = reg("oak_fence", new Block(solid(2.0F).strength(2.0F, 3.0F).noOcclusion().mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock(solid(0.2F).noOcclusion().randomTicks().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block WHITE_WOOL = reg("white_wool", new Block(solid(0.8F).mapColor(MapColor.SNOW).sound(SoundType.WOOL)));
    public static final Block RED_WOOL = reg("red_wool", new Block(solid(0.8F).mapColor(MapColor.COLOR_RED).sound(SoundType.WOOL)));
    /**
     * The snow layer has a single state here, without Minecraft's layers property running from 1
     * to 8.
     */
    public static final Block SNOW = reg("snow", new Block(Properties.of().strength(0.1F).replaceable().mapColor(MapColor.SNOW).sound(SoundType.SNOW)));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(solid(0.5F).mapColor(MapColor.COLOR_LIGHT_BLUE).sound(SoundType.GLASS)));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(solid(0.2F).requiresCorrectToolForDrops().mapColor(MapColor.SNOW).sound(SoundType.SNOW)));
    public static final Block POWDER_SNOW = reg("powder_snow", new Block(Properties.of().strength(0.25F).noCollission().mapColor(MapColor.SNOW).sound(SoundType.SNOW)));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(solid(0.1F).mapColor(MapColor.PLANT)));
    public static final Block MOSS_CARPET = reg("moss_carpet", new Block(Properties.of().strength(0.1F).mapColor(MapColor.PLANT)));
    public static final Block COBWEB = reg("cobweb", new Block(Properties.of().strength(4.0F).noCollission().requiresCorrectToolForDrops()));
    public static final Block SHORT_GRASS = reg("short_grass", new Block(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block FERN = reg("fern", new Block(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block DEAD_BUSH = reg("dead_bush", new Block(plant().mapColor(MapColor.WOOD).sound(SoundType.GRASS)));
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block LARGE_FERN = reg("large_fern", new DoublePlantBlock(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block POPPY = reg("poppy", new Block(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block DANDELION = reg("dandelion", new Block(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block PINK_PETALS = reg("pink_petals", new Block(plant().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    /**
     * Wheat, sugar cane and sweet berry bush are marked for random ticks but are plain blocks, so
     * nothing grows; Minecraft gives each its own class with an age property.
     */
    public static final Block WHEAT = reg("wheat", new Block(plant().randomTicks().mapColor(MapColor.PLANT)));
    public static final Block SUGAR_CANE = reg("sugar_cane", new Block(plant().randomTicks().mapColor(MapColor.PLANT)));
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", new Block(plant().randomTicks().mapColor(MapColor.PLANT)));
    public static final Block LILY_PAD = reg("lily_pad", new Block(Properties.of().instantBreak().noOcclusion().mapColor(MapColor.PLANT)));
    public static final Block VINE = reg("vine", new VineBlock(plant().randomTicks().mapColor(MapColor.PLANT).sound(SoundType.GRASS)));
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollission().replaceable().liquid().strength(100.0F).noLootTable().mapColor(MapColor.WATER)));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollission().replaceable().liquid().strength(100.0F).noLootTable().lightLevel(s -> 15).mapColor(MapColor.FIRE)));
    public static final Block SEAGRASS = reg("seagrass", new Block(plant().mapColor(MapColor.WATER)));
    public static final Block TALL_SEAGRASS = reg("tall_seagrass", new DoublePlantBlock(plant().mapColor(MapColor.WATER)));
    public static final Block KELP = reg("kelp", new Block(plant().randomTicks().mapColor(MapColor.WATER)));
    public static final Block KELP_PLANT = reg("kelp_plant", new Block(plant().mapColor(MapColor.WATER)));
    public static final Block FIRE = reg("fire", new FireBlock(Properties.of().replaceable().noCollission().instantBreak().lightLevel(s -> 15).mapColor(MapColor.FIRE), 1.0F));
    /**
     * Soul fire uses FireBlock here; Minecraft gives it a separate soul fire class that only
     * survives on soul-fire base blocks.
     */
    public static final Block SOUL_FIRE = reg("soul_fire", new FireBlock(Properties.of().replaceable().noCollission().instantBreak().lightLevel(s -> 10).mapColor(MapColor.COLOR_LIGHT_BLUE), 2.0F));
    /**
     * Campfires are plain blocks here that always give light, with no lit state and no block
     * entity for cooking; Minecraft's campfire has both and glows only while lit.
     */
    public static final Block CAMPFIRE = reg("campfire", new Block(solid(2.0F).noOcclusion().lightLevel(s -> 15).mapColor(MapColor.WOOD)));
    public static final Block SOUL_CAMPFIRE = reg("soul_campfire", new Block(solid(2.0F).noOcclusion().lightLevel(s -> 10).mapColor(MapColor.WOOD)));
    public static final Block LAVA_CAULDRON = reg("lava_cauldron", new Block(solid(2.0F).requiresCorrectToolForDrops().lightLevel(s -> 15)));
    /**
     * Furnace, smoker and blast furnace are plain blocks here with no block entity, menu or light;
     * Minecraft's versions are container blocks that glow while lit.
     */
    public static final Block FURNACE = reg("furnace", new Block(solid(3.5F).requiresCorrectToolForDrops()));
    public static final Block SMOKER = reg("smoker", new Block(solid(3.5F).requiresCorrectToolForDrops()));
    public static final Block BLAST_FURNACE = reg("blast_furnace", new Block(solid(3.5F).requiresCorrectToolForDrops()));
    public static final Block CHEST = reg("chest", new ChestBlock(solid(2.5F).mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block SPAWNER = reg("spawner", new SpawnerBlock(solid(5.0F).requiresCorrectToolForDrops().noOcclusion().noLootTable()));
    public static final Block OAK_DOOR = reg("oak_door", new DoorBlock(solid(3.0F).noOcclusion().mapColor(MapColor.WOOD).sound(SoundType.WOOD)));
    public static final Block IRON_DOOR = reg("iron_door", new DoorBlock(solid(5.0F).noOcclusion().requiresCorrectToolForDrops()));
    public static final Block IRON_TRAPDOOR = reg("iron_trapdoor", new Block(solid(5.0F).noOcclusion().requiresCorrectToolForDrops()));
    /**
     * Both weighted pressure plates are plain blocks here with no power state or redstone output,
     * unlike Minecraft's weighted pressure plate class.
     */
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = reg("light_weighted_pressure_plate", new Block(Properties.of().noCollission().strength(0.5F).mapColor(MapColor.GOLD)));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = reg("heavy_weighted_pressure_plate", new Block(Properties.of().noCollission().strength(0.5F).mapColor(MapColor.METAL)));
    public static final Block MOVING_PISTON = reg("moving_piston", new Block(Properties.of().strength(-1.0F).noOcclusion().noLootTable().dynamicShape()));

    private Blocks() {}

    public static String nameOf(Block block) { return NAMES.get(block); }
}
