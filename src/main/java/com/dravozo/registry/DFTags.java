package com.dravozo.registry;

import com.dravozo.DravoZo;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Item, block and damage type tag keys.
 */
public final class DFTags {

    /** All Devil Fruit items. */
    public static final TagKey<Item> DEVIL_FRUITS =
            TagKey.create(Registries.ITEM, DravoZo.id("devil_fruits"));

    /** Casket keys. */
    public static final TagKey<Item> CASKET_KEYS =
            TagKey.create(Registries.ITEM, DravoZo.id("casket_keys"));

    /** Items that count as seastone. */
    public static final TagKey<Item> SEASTONE_ITEMS =
            TagKey.create(Registries.ITEM, DravoZo.id("seastone"));

    /** Blocks that count as seastone. */
    public static final TagKey<Block> SEASTONE_BLOCKS =
            TagKey.create(Registries.BLOCK, DravoZo.id("seastone"));

    /** Blocks immune to destruction. */
    public static final TagKey<Block> DESTRUCTION_IMMUNE =
            TagKey.create(Registries.BLOCK, DravoZo.id("destruction_immune"));

    /** Blocks that resist Devil Fruit techniques. */
    public static final TagKey<Block> RESISTS_TECHNIQUES =
            TagKey.create(Registries.BLOCK, DravoZo.id("resists_techniques"));

    /** Seastone weapons. */
    public static final TagKey<Item> SEASTONE_WEAPONS =
            TagKey.create(Registries.ITEM, DravoZo.id("seastone_weapon"));

    /** Items that bypass a Logia user. */
    public static final TagKey<Item> LOGIA_BYPASS_ITEMS =
            TagKey.create(Registries.ITEM, DravoZo.id("logia_bypass"));

    /** Damage types that bypass a Logia user. */
    public static final TagKey<DamageType> LOGIA_BYPASS_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, DravoZo.id("logia_bypass"));

    /** Water-category damage against Logia users. */
    public static final TagKey<DamageType> LOGIA_WATER_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, DravoZo.id("logia_water"));

    /** Damage types of Devil Fruit attacks. */
    public static final TagKey<DamageType> DEVIL_FRUIT_ATTACKS =
            TagKey.create(Registries.DAMAGE_TYPE, DravoZo.id("devil_fruit_attacks"));

    /**
     * Not instantiable. These keys only name tags; their members come from data pack tag files,
     * and a tag with no file matches nothing. Keys that share a path are still separate tags
     * because each lives in its own registry: "seastone" for items and blocks, and "logia_bypass"
     * for items and damage types.
     */
    private DFTags() {}
}
