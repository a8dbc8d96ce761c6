/*
 * Declares the seastone blocks, items, armor material and suppression effect as deferred holders.
 * Most go into registers owned by other classes; the armor material has its own register here.
 * Their suppliers run when those registers fire, not when the class loads, and the seastone ingot
 * is only reached through suppliers. init must be called with the mod bus: it attaches the armor
 * register, adds the items to the creative tab and adds the arrow rule to LogiaBypass. The GEAR
 * tag and isSeastoneArrow let the combat code recognise seastone weapons, armor and arrows.
 */
package com.dravozo.core.seastone;

import com.dravozo.DravoZo;
import com.dravozo.core.item.SeastoneItem;
import com.dravozo.core.logia.LogiaBypass;
import com.dravozo.core.logia.LogiaBypassSource;
import com.dravozo.registry.DFBlocks;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFMobEffects;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The whole seastone kit: ore, raw stone, nugget, tools, weapons, arrows, cuffs and armor.
 *
 * <p>Devil-fruit properties of the kit:
 *   <ul>
 *     <li>seastone weapon hits and arrows apply a brief "suppressed" effect to fruit users;
 *     <li>armor weakens fruit attacks (config-tuned {@code ARMOR_FRUIT_DAMAGE_REDUCTION}, per piece);
 *     <li>seastone arrows bypass Logia bodies;
 *     <li>the jitte stuns fruit users briefly on hit.
 *   </ul>
 */
public final class SeastoneGear {
    /**
     * This register belongs to this class alone; init attaches it to the mod bus, and ARMOR can't
     * resolve until then.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
        DeferredRegister.create(Registries.ARMOR_MATERIAL, "dravozo");

    /** All seastone tools, weapons, and armor. */
    public static final TagKey<Item> GEAR = TagKey.create(
        Registries.ITEM, DravoZo.id("seastone_gear")
    );

    /**
     * Tool tier: blocks in the netherite incorrect-tool tag give no drops, 2031 uses, mining speed
     * 9, attack bonus 4 and enchantability 15, repaired with a seastone ingot that the supplier
     * looks up only when needed.
     */
    public static final Tier TIER = new SimpleTier(
        BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2_031, 9.0F, 4.0F, 15,
        () -> Ingredient.of(DFItems.SEASTONE_INGOT.get())
    );

    /**
     * Material: enchantability 15, netherite equip sound, ingot repair, one "seastone" layer,
     * toughness 3.0 and knockback resistance 0.1.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARMOR = ARMOR_MATERIALS.register(
        "seastone",
        () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), m -> {
                // Defense by type: the four worn pieces add up to 3 + 6 + 8 + 3 = 20. BODY gets
                // 11, though this class registers no body armor item.
                m.put(ArmorItem.Type.BOOTS, 3);
                m.put(ArmorItem.Type.LEGGINGS, 6);
                m.put(ArmorItem.Type.CHESTPLATE, 8);
                m.put(ArmorItem.Type.HELMET, 3);
                m.put(ArmorItem.Type.BODY, 11);
            }),
            15,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            () -> Ingredient.of(DFItems.SEASTONE_INGOT.get()),
            List.of(new ArmorMaterial.Layer(DravoZo.id("seastone"))),
            3.0F,
            0.1F
        )
    );

    /** Brief negation lockdown applied on a seastone hit. */
    public static final DeferredHolder<MobEffect, MobEffect> SUPPRESSED = DFMobEffects.EFFECTS.register(
        "seastone_suppressed",
        () -> new DFMobEffects.CoreEffect(MobEffectCategory.HARMFUL, 0x3C8C93)
    );

    // ----- ore + raw stone -----
    public static final DeferredBlock<DropExperienceBlock> SEASTONE_ORE = DFBlocks.BLOCKS.register(
        "seastone_ore",
        () -> new DropExperienceBlock(
            UniformInt.of(2, 5),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE)
                .strength(4.5F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.DEEPSLATE)
        )
    );
    /**
     * The ore's item form, registered under the same path as the block so the two share an id.
     */
    public static final DeferredItem<BlockItem> SEASTONE_ORE_ITEM = DFItems.ITEMS.register(
        "seastone_ore",
        () -> new SeastoneItem.Block(SEASTONE_ORE.get(), new Item.Properties())
    );
    /**
     * Same experience range and blast resistance as the regular ore, but hardness 6.0 instead of
     * 4.5, so it takes longer to mine.
     */
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_SEASTONE_ORE = DFBlocks.BLOCKS.register(
        "deepslate_seastone_ore",
        () -> new DropExperienceBlock(
            UniformInt.of(2, 5),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE)
                .strength(6.0F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.DEEPSLATE)
        )
    );
    public static final DeferredItem<BlockItem> DEEPSLATE_SEASTONE_ORE_ITEM = DFItems.ITEMS.register(
        "deepslate_seastone_ore",
        () -> new SeastoneItem.Block(DEEPSLATE_SEASTONE_ORE.get(), new Item.Properties())
    );
    /**
     * Raw seastone and the nugget are plain SeastoneItem instances with default properties.
     */
    public static final DeferredItem<SeastoneItem> RAW_SEASTONE = DFItems.ITEMS.register(
        "raw_seastone", () -> new SeastoneItem(new Item.Properties())
    );
    public static final DeferredItem<SeastoneItem> SEASTONE_NUGGET = DFItems.ITEMS.register(
        "seastone_nugget", () -> new SeastoneItem(new Item.Properties())
    );

    // ----- tools -----
    public static final DeferredItem<net.minecraft.world.item.PickaxeItem> PICKAXE = DFItems.ITEMS.register(
        "seastone_pickaxe",
        () -> new net.minecraft.world.item.PickaxeItem(
            TIER, new Item.Properties().attributes(
                net.minecraft.world.item.PickaxeItem.createAttributes(TIER, 1.0F, -2.8F)
            )
        )
    );
    /**
     * createAttributes adds the tier's bonus of 4 to the given damage, so the axe's damage
     * modifier is 5 + 4 = 9, with a speed modifier of -3.0.
     */
    public static final DeferredItem<net.minecraft.world.item.AxeItem> AXE = DFItems.ITEMS.register(
        "seastone_axe",
        () -> new net.minecraft.world.item.AxeItem(
            TIER, new Item.Properties().attributes(
                net.minecraft.world.item.AxeItem.createAttributes(TIER, 5.0F, -3.0F)
            )
        )
    );
    /**
     * Shovel: damage modifier 1.5 + 4 = 5.5 and speed modifier -3.0.
     */
    public static final DeferredItem<net.minecraft.world.item.ShovelItem> SHOVEL = DFItems.ITEMS.register(
        "seastone_shovel",
        () -> new net.minecraft.world.item.ShovelItem(
            TIER, new Item.Properties().attributes(
                net.minecraft.world.item.ShovelItem.createAttributes(TIER, 1.5F, -3.0F)
            )
        )
    );
    /**
     * The hoe's -4 cancels the tier bonus, giving a damage modifier of 0, and a 0 speed modifier
     * leaves attack speed at its base.
     */
    public static final DeferredItem<net.minecraft.world.item.HoeItem> HOE = DFItems.ITEMS.register(
        "seastone_hoe",
        () -> new net.minecraft.world.item.HoeItem(
            TIER, new Item.Properties().attributes(
                net.minecraft.world.item.HoeItem.createAttributes(TIER, -4.0F, 0.0F)
            )
        )
    );

    // ----- weapons -----
    public static final DeferredItem<SwordItem> SWORD = DFItems.ITEMS.register(
        "seastone_sword",
        () -> new SwordItem(
            TIER, new Item.Properties().attributes(
                SwordItem.createAttributes(TIER, 3, -2.4F)
            )
        )
    );
    /**
     * Jitte — a sword-like striker. Its hit suppresses the fruit like any seastone weapon and also
     * stuns fruit users for the configured number of ticks (see {@link SeastoneCombat#hit}).
     */
    public static final DeferredItem<SwordItem> JITTE = DFItems.ITEMS.register(
        "seastone_jitte",
        () -> new SwordItem(
            TIER, new Item.Properties().attributes(
                SwordItem.createAttributes(TIER, 4, -2.8F)
            )
        )
    );

    /**
     * Seastone arrows — their hits apply {@link #SUPPRESSED} to fruit users and bypass Logia
     * bodies; recognised via {@link #isSeastoneArrow}.
     */
    public static final DeferredItem<net.minecraft.world.item.ArrowItem> ARROW = DFItems.ITEMS.register(
        "seastone_arrow",
        () -> new net.minecraft.world.item.ArrowItem(new Item.Properties())
    );

    /**
     * Seastone cuffs — restraints applied by right-clicking an entity (see {@link SeastoneCuffsItem}).
     * Durability-based, so they break with use.
     */
    public static final DeferredItem<SeastoneCuffsItem> CUFFS = DFItems.ITEMS.register(
        "seastone_cuffs",
        () -> new SeastoneCuffsItem(new Item.Properties().durability(24))
    );

    // ----- armor -----
    public static final DeferredItem<SeastoneArmorItem> HELMET = armor("seastone_helmet", ArmorItem.Type.HELMET);
    /**
     * Each armor field goes through armor(), which ties the piece to the ARMOR material and scales
     * its durability by type.
     */
    public static final DeferredItem<SeastoneArmorItem> CHESTPLATE = armor("seastone_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SeastoneArmorItem> LEGGINGS = armor("seastone_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SeastoneArmorItem> BOOTS = armor("seastone_boots", ArmorItem.Type.BOOTS);

    /**
     * getDurability multiplies 37 by the type's base factor; a helmet, with factor 11, gets 11 ×
     * 37 = 407 durability.
     */
    private static DeferredItem<SeastoneArmorItem> armor(String name, ArmorItem.Type type) {
        return DFItems.ITEMS.register(
            name,
            () -> new SeastoneArmorItem(ARMOR, type, new Item.Properties().durability(type.getDurability(37)))
        );
    }

    /** Registers the armor materials, the creative tab entries and the seastone arrow Logia bypass. */
    public static void init(IEventBus modBus) {
        // Without this call the seastone armor material is never registered, and ARMOR, which
        // every armor piece is built with, never resolves.
        ARMOR_MATERIALS.register(modBus);

        // All the seastone items go in the creative tab.
        for (var item : java.util.List.of(
            RAW_SEASTONE, SEASTONE_NUGGET, SEASTONE_ORE_ITEM, DEEPSLATE_SEASTONE_ORE_ITEM,
            PICKAXE, AXE, SHOVEL, HOE,
            SWORD, JITTE, ARROW, CUFFS,
            HELMET, CHESTPLATE, LEGGINGS, BOOTS
        )) {
            // All sixteen items are handed to the creative tab helper in the order of this list.
            DFCreativeTabs.addExtra(item);
        }

        // Seastone arrows fully bypass Logia bodies.
        LogiaBypass.register((defender, source) -> {
            // Checks the direct entity rather than the attacker, so only the arrow projectile
            // itself matches. Any other source, including a melee hit with a seastone weapon,
            // returns null.
            net.minecraft.world.entity.Entity direct = source.getDirectEntity();
            return direct instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow
                && isSeastoneArrow(arrow)
                ? new LogiaBypass.Result(LogiaBypassSource.SEASTONE_WEAPON, 1.0F)
                : null;
        });
    }

    /** True if the arrow's pickup item is a seastone arrow. */
    public static boolean isSeastoneArrow(net.minecraft.world.entity.projectile.AbstractArrow arrow) {
        // The arrow is recognised by the item type of its pickup stack, not by the GEAR tag, so
        // only ARROW items count.
        net.minecraft.world.item.ItemStack pickup = arrow.getPickupItemStackOrigin();
        return pickup.is(ARROW.get());
    }

    /**
     * Static registrations only; the private constructor stops instances.
     */
    private SeastoneGear() {
    }
}
