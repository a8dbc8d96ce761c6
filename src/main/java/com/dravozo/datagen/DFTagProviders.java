/*
 * Generates the data-driven tag files for blocks, items, damage types and dimension types, all
 * under the "dravozo" mod id. Each provider's addTags first adds fixed engine entries, then walks
 * FruitModules.all() and hands itself to each playable module's data() hook so the module can add
 * more entries. Playability is checked through FruitRegistry when the tag generator runs, so the
 * fruits must already be registered by then. The public block, item and damageType wrappers expose
 * the protected tag() builder to those hooks. Dimension types get only a fixed entry and no module
 * hook.
 */
package com.dravozo.datagen;

import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModules;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.fruits.doru_doru.DoruTags;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.registry.DFBlocks;
import com.dravozo.registry.DFDamageTypes;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.data.tags.ItemTagsProvider;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * Data-gen providers for data-driven tags: blocks, items, damage types and dimension types.
 * Modules contribute their tags via {@link FruitDataContributor}
 * — the hooks here gather contributions only from <b>playable</b> fruits and also
 * generate the module-agnostic / engine tags.
 */
public final class DFTagProviders {

    /**
     * Never instantiated; the class only groups the nested providers and the shared playability
     * check.
     */
    private DFTagProviders() {
    }

    /** Whether the module's fruit is registered and not dev-only. */
    static boolean isPlayable(FruitModule module) {
        // A module whose id has no registered fruit gets null here and is treated as not playable,
        // so its hooks are skipped just like a dev-only fruit's.
        DevilFruit fruit = FruitRegistry.get(module.id());
        return fruit != null && !fruit.isDevOnly();
    }

    /** Block tags: every playable fruit's {@code blockTags} plus the engine-owned block tags. */
    public static final class BlockTagGen extends BlockTagsProvider {

        /**
         * The lookup future is resolved by the base provider before addTags runs, which is why
         * addTags receives a ready HolderLookup.Provider.
         */
        public BlockTagGen(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                           ExistingFileHelper efh) {
            // Every tag file this provider writes goes under the "dravozo" namespace.
            super(output, lookup, "dravozo", efh);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // Engine-owned: shared immunities and base material lists
            tag(DFTags.DESTRUCTION_IMMUNE)
                    .addTag(BlockTags.WITHER_IMMUNE)
                    .addTag(BlockTags.DRAGON_IMMUNE)
                    .add(Blocks.BUDDING_AMETHYST)
                    .add(DFBlocks.SEASTONE_BLOCK.get());
            // Nested tags are stored as references and resolved when tags load, so this tag
            // follows whatever any pack puts into the common ore and storage-block tags.
            tag(DFTags.RESISTS_TECHNIQUES)
                    .addTag(Tags.Blocks.ORES_COAL)
                    .addTag(Tags.Blocks.ORES_DIAMOND)
                    .addTag(Tags.Blocks.ORES_EMERALD)
                    .addTag(Tags.Blocks.ORES_GOLD)
                    .addTag(Tags.Blocks.ORES_IRON)
                    .addTag(Tags.Blocks.ORES_LAPIS)
                    .addTag(Tags.Blocks.ORES_NETHERITE_SCRAP)
                    .addTag(Tags.Blocks.ORES_QUARTZ)
                    .addTag(Tags.Blocks.ORES_REDSTONE)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_IRON)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_GOLD)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_NETHERITE)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_DIAMOND)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_EMERALD)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_LAPIS)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_REDSTONE)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_COAL)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_RAW_IRON)
                    .addTag(Tags.Blocks.STORAGE_BLOCKS_RAW_GOLD)
                    .addTag(Tags.Blocks.OBSIDIANS)
                    .addTag(BlockTags.ANVIL)
                    .addTag(BlockTags.CAULDRONS)
                    .add(Blocks.BEDROCK, Blocks.IRON_BARS, Blocks.IRON_DOOR, Blocks.IRON_TRAPDOOR,
                            Blocks.CHAIN, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE,
                            Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE, Blocks.LODESTONE,
                            Blocks.REINFORCED_DEEPSLATE);

            // The same three seastone blocks are listed again in the pickaxe, iron-tool and ore
            // tags below, so a new seastone block must be added to each list separately.
            tag(DFTags.SEASTONE_BLOCKS)
                    .add(DFBlocks.SEASTONE_BLOCK.get(), SeastoneGear.SEASTONE_ORE.get(),
                            SeastoneGear.DEEPSLATE_SEASTONE_ORE.get());

            tag(BlockTags.MINEABLE_WITH_PICKAXE)
                    .add(DFBlocks.SEASTONE_BLOCK.get(), SeastoneGear.SEASTONE_ORE.get(),
                            SeastoneGear.DEEPSLATE_SEASTONE_ORE.get());
            // Combined with the pickaxe tag, seastone drops only when mined with a pickaxe of iron
            // tier or better.
            tag(BlockTags.NEEDS_IRON_TOOL)
                    .add(DFBlocks.SEASTONE_BLOCK.get(), SeastoneGear.SEASTONE_ORE.get(),
                            SeastoneGear.DEEPSLATE_SEASTONE_ORE.get());
            // Only the two ore variants count as ores; the storage block is left out of the common
            // ores tag.
            tag(Tags.Blocks.ORES)
                    .add(SeastoneGear.SEASTONE_ORE.get(), SeastoneGear.DEEPSLATE_SEASTONE_ORE.get());

            // Poneglyph blocks share a dedicated tag that is folded into the immunity tags.
            tag(Poneglyphs.UNBREAKABLE)
                    .add(Poneglyphs.PONEGLYPH_STONE.get(), Poneglyphs.PONEGLYPH_FACE.get());
            // Calling tag() again with a key used earlier returns that key's existing builder, so
            // this appends to the DESTRUCTION_IMMUNE entries added at the top instead of starting
            // a new list.
            tag(DFTags.DESTRUCTION_IMMUNE).addTag(Poneglyphs.UNBREAKABLE);
            // Built with replace left false, so the written files append poneglyph blocks to the
            // vanilla wither and dragon immunity tags instead of overriding their vanilla
            // contents.
            tag(BlockTags.WITHER_IMMUNE).addTag(Poneglyphs.UNBREAKABLE);
            tag(BlockTags.DRAGON_IMMUNE).addTag(Poneglyphs.UNBREAKABLE);

            tag(BlockTags.MINEABLE_WITH_AXE).add(Poneglyphs.DECIPHER_DESK.get());

            // Module contributions (playable fruits only)
            for (FruitModule module : FruitModules.all()) {
                if (DFTagProviders.isPlayable(module)) {
                    // Runs after all engine entries, so a module can append to any engine tag as
                    // well as to its own tags.
                    module.data().blockTags(this);
                }
            }
        }

        /** Exposes the tag appender for the given block tag to module contributors. */
        public IntrinsicHolderTagsProvider.IntrinsicTagAppender<Block> block(TagKey<Block> key) {
            // tag() is protected in the base provider; this wrapper is the only way the shown
            // contributor hooks reach it.
            return tag(key);
        }
    }

    /** Item tags: devil fruits, seastone gear and pirate weapons, plus module contributions. */
    public static final class ItemTagGen extends ItemTagsProvider {

        /**
         * The block-tag lookup future is what ItemTagsProvider needs to copy block tags into item
         * tags.
         */
        public ItemTagGen(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                          CompletableFuture<TagsProvider.TagLookup<Block>> blocks, ExistingFileHelper efh) {
            super(output, lookup, blocks, "dravozo", efh);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // Filled from FruitRegistry.playable() rather than the module list, so every playable
            // fruit with an item is listed even if its module contributes nothing.
            IntrinsicTagAppender<Item> fruits = tag(DFTags.DEVIL_FRUITS);
            for (DevilFruit fruit : FruitRegistry.playable()) {
                // A fruit whose item Optional is empty is skipped and leaves no entry in
                // DEVIL_FRUITS.
                fruit.item().ifPresent(fruits::add);
            }

            // Engine-owned
            tag(DFTags.CASKET_KEYS)
                    .add(DFItems.GOLD_KEY.get());

            // GEAR is added as a nested tag before its own entries are written below; the order is
            // harmless because tag references resolve when tags load, not while they are built.
            tag(DFTags.SEASTONE_ITEMS)
                    .add(DFItems.SEASTONE_INGOT.get(), DFItems.SEASTONE_BLOCK.get(),
                            SeastoneGear.RAW_SEASTONE.get(), SeastoneGear.SEASTONE_NUGGET.get(),
                            SeastoneGear.SEASTONE_ORE_ITEM.get(),
                            SeastoneGear.DEEPSLATE_SEASTONE_ORE_ITEM.get())
                    .addTag(SeastoneGear.GEAR);

            tag(SeastoneGear.GEAR)
                    .add(SeastoneGear.PICKAXE.get(), SeastoneGear.AXE.get(), SeastoneGear.SHOVEL.get(),
                            SeastoneGear.HOE.get(), SeastoneGear.SWORD.get(), SeastoneGear.JITTE.get(),
                            SeastoneGear.HELMET.get(), SeastoneGear.CHESTPLATE.get(),
                            SeastoneGear.LEGGINGS.get(), SeastoneGear.BOOTS.get(),
                            SeastoneGear.CUFFS.get());
            // Seastone gear also joins the vanilla tool and armor tags; the jitte counts as a
            // sword alongside the seastone sword.
            tag(ItemTags.SWORDS).add(SeastoneGear.SWORD.get(), SeastoneGear.JITTE.get());
            tag(ItemTags.PICKAXES).add(SeastoneGear.PICKAXE.get());
            tag(ItemTags.AXES).add(SeastoneGear.AXE.get());
            tag(ItemTags.SHOVELS).add(SeastoneGear.SHOVEL.get());
            tag(ItemTags.HOES).add(SeastoneGear.HOE.get());
            tag(ItemTags.HEAD_ARMOR).add(SeastoneGear.HELMET.get());
            tag(ItemTags.CHEST_ARMOR).add(SeastoneGear.CHESTPLATE.get());
            tag(ItemTags.LEG_ARMOR).add(SeastoneGear.LEGGINGS.get());
            tag(ItemTags.FOOT_ARMOR).add(SeastoneGear.BOOTS.get());
            tag(ItemTags.ARROWS).add(SeastoneGear.ARROW.get());
            tag(ItemTags.BOOKSHELF_BOOKS).add(Poneglyphs.PRIMER.get());
            // Lets the cuffs accept durability enchantments even though they fit no vanilla tool
            // or armor tag.
            tag(ItemTags.DURABILITY_ENCHANTABLE).add(SeastoneGear.CUFFS.get());
            // Seastone weapons
            tag(DFTags.SEASTONE_WEAPONS)
                    .addTag(DFTags.SEASTONE_ITEMS);
            // Logia bypass items
            tag(DFTags.LOGIA_BYPASS_ITEMS);
            // Pirate
            tag(ItemTags.SWORDS).add(Pirates.CUTLASS.get(), Pirates.CAPTAIN_CUTLASS.get());
            // The pirate firearms join the durability-enchantable tag, just as the cuffs do above.
            tag(ItemTags.DURABILITY_ENCHANTABLE).add(Pirates.FLINTLOCK_PISTOL.get(), Pirates.MUSKET.get());

            // Module contributions (playable fruits only)
            for (FruitModule module : FruitModules.all()) {
                if (DFTagProviders.isPlayable(module)) {
                    // Hook contributions land after DEVIL_FRUITS is filled, so a module has no
                    // need to add its own fruit item there.
                    module.data().itemTags(this);
                }
            }
        }

        /** Exposes the tag appender for the given item tag to module contributors. */
        public IntrinsicHolderTagsProvider.IntrinsicTagAppender<Item> item(TagKey<Item> key) {
            // Public access to tag() for the itemTags hooks.
            return tag(key);
        }
    }

    /** DamageType tags: engine-owned damage type tags plus module contributions. */
    public static final class DamageTypeTagGen extends TagsProvider<DamageType> {

        public DamageTypeTagGen(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                                ExistingFileHelper efh) {
            // Damage types are data-driven registry entries, so this generic provider is bound to
            // the DAMAGE_TYPE registry and entries are added as ResourceKeys instead of objects.
            super(output, Registries.DAMAGE_TYPE, lookup, "dravozo", efh);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // Both fruit damage types cause no knockback; only SECOND_FRUIT also gets every bypass
            // below.
            tag(DamageTypeTags.NO_KNOCKBACK)
                    .add(DFDamageTypes.DEVIL_FRUIT, DFDamageTypes.SECOND_FRUIT);
            tag(DamageTypeTags.BYPASSES_SHIELD)
                    .add(DFDamageTypes.SECOND_FRUIT);
            // HAKI_RYUO bypasses armor alone; it gets none of the other bypasses SECOND_FRUIT has.
            tag(DamageTypeTags.BYPASSES_ARMOR)
                    .add(DFDamageTypes.SECOND_FRUIT, DFDamageTypes.HAKI_RYUO);
            tag(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    .add(DFDamageTypes.SECOND_FRUIT);
            tag(DamageTypeTags.BYPASSES_EFFECTS)
                    .add(DFDamageTypes.SECOND_FRUIT);
            tag(DamageTypeTags.BYPASSES_RESISTANCE)
                    .add(DFDamageTypes.SECOND_FRUIT);
            tag(DamageTypeTags.BYPASSES_ENCHANTMENTS)
                    .add(DFDamageTypes.SECOND_FRUIT);

            // Devil fruit attacks
            TagsProvider.TagAppender<DamageType> attacks = tag(DFTags.DEVIL_FRUIT_ATTACKS)
                    .add(DFDamageTypes.DEVIL_FRUIT);
            // Example: with three playable fruits, two using DEVIL_FRUIT and one with its own
            // type, the tag holds DEVIL_FRUIT once plus that one custom type.
            for (DevilFruit fruit : FruitRegistry.playable()) {
                // Skips the shared default type because it is already added right above.
                if (fruit.damageType() != DFDamageTypes.DEVIL_FRUIT) {
                    attacks.add(fruit.damageType());
                }
            }
            // Logia Type Damage
            // Logia bypass
            tag(DFTags.LOGIA_BYPASS_DAMAGE).add(DFDamageTypes.HAKI_RYUO);
            // Logia water damage
            tag(DFTags.LOGIA_WATER_DAMAGE);
            // Module contributions (playable fruits only)
            for (FruitModule module : FruitModules.all()) {
                if (DFTagProviders.isPlayable(module)) {
                    // Runs after the per-fruit attack types, so a module's damageTypeTags hook can
                    // rely on its fruit's damage type already being listed.
                    module.data().damageTypeTags(this);
                }
            }
        }

        /** Exposes the tag appender for the given damage type tag to module contributors. */
        public TagsProvider.TagAppender<DamageType> damageType(TagKey<DamageType> key) {
            // Public access to tag() for the damageTypeTags hooks.
            return tag(key);
        }
    }

    /** DimensionType tags: the nether is too hot for wax. */
    public static final class DimensionTypeTagGen extends TagsProvider<DimensionType> {

        public DimensionTypeTagGen(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                                   ExistingFileHelper efh) {
            // Bound to the DIMENSION_TYPE registry, so the only entry added below is a ResourceKey
            // into that registry.
            super(output, Registries.DIMENSION_TYPE, lookup, "dravozo", efh);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // withDefaultNamespace gives minecraft:the_nether, the vanilla nether dimension type,
            // and it is the only entry in DoruTags.TOO_HOT.
            tag(DoruTags.TOO_HOT).add(ResourceKey.create(Registries.DIMENSION_TYPE,
                    ResourceLocation.withDefaultNamespace("the_nether")));
        }
    }
}
