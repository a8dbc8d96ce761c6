// Stand-in for Minecraft's Items: the vanilla items the mod names, and the items of the stand-in's blocks.
package net.minecraft.world.item;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = reg("air", new Item(new Properties()));
    public static final Item STICK = reg("stick", new Item(new Properties()));
    /**
     * Torch, TNT, glass pane, candle and anvil are plain Items here, so unlike the game they place
     * nothing.
     */
    public static final Item TORCH = reg("torch", new Item(new Properties()));
    public static final Item PAPER = reg("paper", new Item(new Properties()));
    public static final Item BOOK = reg("book", new Item(new Properties()));
    public static final Item INK_SAC = reg("ink_sac", new Item(new Properties()));
    public static final Item GUNPOWDER = reg("gunpowder", new Item(new Properties()));
    public static final Item HONEYCOMB = reg("honeycomb", new Item(new Properties()));
    public static final Item EMERALD = reg("emerald", new Item(new Properties()));
    public static final Item DIAMOND = reg("diamond", new Item(new Properties()));
    public static final Item IRON_INGOT = reg("iron_ingot", new Item(new Properties()));
    public static final Item GOLD_INGOT = reg("gold_ingot", new Item(new Properties()));
    public static final Item GOLD_NUGGET = reg("gold_nugget", new Item(new Properties()));
    public static final Item NETHERITE_INGOT = reg("netherite_ingot", new Item(new Properties().fireResistant()));
    public static final MapItem FILLED_MAP = reg("filled_map", new MapItem(new Properties()));
    /**
     * No food properties here, so an apple can't be eaten; the game's apple is food.
     */
    public static final Item APPLE = reg("apple", new Item(new Properties()));
    public static final Item FIRE_CHARGE = reg("fire_charge", new Item(new Properties()));
    public static final Item TNT = reg("tnt", new Item(new Properties()));
    public static final Item GLASS_PANE = reg("glass_pane", new Item(new Properties()));
    public static final Item CANDLE = reg("candle", new Item(new Properties()));
    public static final Item ANVIL = reg("anvil", new Item(new Properties()));
    public static final SpawnEggItem ZOMBIE_SPAWN_EGG = reg("zombie_spawn_egg", new SpawnEggItem(net.minecraft.world.entity.EntityType.ZOMBIE, 0x00AFAF, 0x799C65, new Properties()));
    public static final Item ARMOR_STAND = reg("armor_stand", new Item(new Properties().stacksTo(16)));
    /**
     * Plain Items: the boat and buckets place nothing, unlike the game's boat and bucket items.
     */
    public static final Item OAK_BOAT = reg("oak_boat", new Item(new Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = reg("water_bucket", new Item(new Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = reg("lava_bucket", new Item(new Properties().stacksTo(1)));
    public static final ArrowItem ARROW = reg("arrow", new ArrowItem(new Properties()));
    public static final CrossbowItem CROSSBOW = reg("crossbow", new CrossbowItem(new Properties().durability(465)));
    public static final TridentItem TRIDENT = reg("trident", new TridentItem(new Properties().rarity(Rarity.EPIC).durability(250)));
    public static final SwordItem IRON_SWORD = reg("iron_sword", new SwordItem(Tiers.IRON, new Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final SwordItem DIAMOND_SWORD = reg("diamond_sword", new SwordItem(Tiers.DIAMOND, new Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final SwordItem NETHERITE_SWORD = reg("netherite_sword", new SwordItem(Tiers.NETHERITE, new Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final HoeItem GOLDEN_HOE = reg("golden_hoe", new HoeItem(Tiers.GOLD, new Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 0.0F, -3.0F))));
    public static final BlockItem SAND = reg("sand", new BlockItem(Blocks.SAND, new Properties()));
    public static final BlockItem COBBLESTONE = reg("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Properties()));
    public static final BlockItem OBSIDIAN = reg("obsidian", new BlockItem(Blocks.OBSIDIAN, new Properties()));
    public static final BlockItem CRAFTING_TABLE = reg("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Properties()));
    public static final BlockItem CHAIN = reg("chain", new BlockItem(Blocks.CHAIN, new Properties()));
    /** The host's blocks without an item of their own: liquids, fire, plant parts, and crops whose item is their seed. */
    private static final Set<String> NO_BLOCK_ITEM = Set.of("water", "lava", "fire", "soul_fire", "moving_piston",
            "tall_seagrass", "kelp_plant", "wheat", "sweet_berry_bush", "powder_snow", "lava_cauldron");

    static {
        // In the game cobbled deepslate, soul soil and cauldron place blocks and wheat seeds plant
        // wheat; here they are plain Items.
        for (String name : List.of("wheat_seeds", "clay_ball", "cobbled_deepslate", "charcoal", "soul_soil", "cauldron"))
            reg(name, new Item(new Properties()));
        reg("snowball", new Item(new Properties().stacksTo(16)));
        for (ResourceLocation id : List.copyOf(BuiltInRegistries.BLOCK.keySet())) {
            // Other blocks get a plain BlockItem with default properties, not the game's special
            // kinds such as bed or door items.
            if (id.getNamespace().equals("minecraft") && !NO_BLOCK_ITEM.contains(id.getPath()) && !BuiltInRegistries.ITEM.containsKey(id))
                reg(id.getPath(), new BlockItem(BuiltInRegistries.BLOCK.get(id), new Properties()));
        }
    }

    private static <T extends Item> T reg(String name, T item) {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }

    private Items() {}
}
