// Stand-in for Minecraft's ItemTags: the vanilla tag keys of the Item registry the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> ARROWS = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("arrows"));
    public static final TagKey<Item> AXES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("axes"));
    public static final TagKey<Item> BOOKSHELF_BOOKS = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("bookshelf_books"));
    public static final TagKey<Item> CANDLES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("candles"));
    public static final TagKey<Item> CHEST_ARMOR = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("chest_armor"));
    /**
     * The tag path here is durability_enchantable, while Minecraft binds this key to
     * enchantable/durability, so tag data written for the game would not match this key.
     */
    public static final TagKey<Item> DURABILITY_ENCHANTABLE = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("durability_enchantable"));
    public static final TagKey<Item> FOOT_ARMOR = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("foot_armor"));
    public static final TagKey<Item> HEAD_ARMOR = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("head_armor"));
    public static final TagKey<Item> HOES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("hoes"));
    public static final TagKey<Item> LEG_ARMOR = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("leg_armor"));
    public static final TagKey<Item> PICKAXES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("pickaxes"));
    public static final TagKey<Item> SHOVELS = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("shovels"));
    public static final TagKey<Item> SWORDS = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("swords"));
}
