/*
 * Generates the Suna Suna data: an advancement tree, the fruit's item model, the two quicksand
 * block-state variants, its block tags, its three damage types and their damage-type tags. Each
 * method fills the provider or context it is handed. In the advancements, each saved holder
 * becomes the parent of the next, so each parent must be built before its children. The title and
 * desc helpers give every advancement a shared translation-key prefix.
 */
package com.dravozo.fruits.suna_suna.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFBlockStateProvider;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaBlocks;
import com.dravozo.fruits.suna_suna.SunaItems;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.SunaTags;
import com.dravozo.fruits.suna_suna.SunaTriggers;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.dravozo.registry.DFTags;
import com.dravozo.registry.DFTriggers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Suna Suna data: advancements, models, block states, tags and damage types. */
public final class SunaData implements FruitDataContributor {

    /** Advancement backdrop (vanilla sand texture). */
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("textures/block/sand.png");

    /**
     * Builds the tree root first, then grains_of_sand and desert_spada under the root, then the
     * chain desert_spada, ant_lion, sables, warlord. Each save call returns the holder that the
     * next builder passes to parent.
     */
    @Override public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                                       ExistingFileHelper efh) {
        // Only the root passes a background, because the advancement screen draws the root's
        // backdrop for the whole tab; children pass null. The booleans are show toast, announce to
        // chat and hidden. The criterion is scoped to SunaSuna.ID through DevilFruitTrigger.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(SunaItems.FRUIT.get()), title("desert_king"), desc("desert_king"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(DFTriggers.ATE_FRUIT.get(), SunaSuna.ID))
                .save(saver, SunaSuna.id("desert_king").toString());
        // Its holder is not kept because no advancement hangs below grains_of_sand.
        Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Items.SAND), title("grains_of_sand"), desc("grains_of_sand"), null,
                        AdvancementType.TASK, true, true, false)
                .addCriterion("passed", DevilFruitTrigger.TriggerInstance.of(DFTriggers.LOGIA_PASSED.get(), SunaSuna.ID))
                .save(saver, SunaSuna.id("grains_of_sand").toString());
        // Kept as the parent of ant_lion; its criterion is the plain player trigger built by
        // player.
        AdvancementHolder spada = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(SunaAbilities.DESERT_SPADA), title("desert_spada"), desc("desert_spada"), null,
                        AdvancementType.TASK, true, true, false)
                .addCriterion("used_spada", player(SunaTriggers.USED_SPADA.get()))
                .save(saver, SunaSuna.id("desert_spada").toString());
        // The GOAL frame marks this and sables as milestones, unlike the TASK entries above them.
        AdvancementHolder girasole = Advancement.Builder.advancement().parent(spada)
                .display(AbilityIconItem.of(SunaAbilities.DESERT_GIRASOLE), title("ant_lion"), desc("ant_lion"), null,
                        AdvancementType.GOAL, true, true, false)
                .addCriterion("opened_girasole", player(SunaTriggers.OPENED_GIRASOLE.get()))
                .save(saver, SunaSuna.id("ant_lion").toString());
        AdvancementHolder sables = Advancement.Builder.advancement().parent(girasole)
                .display(AbilityIconItem.of(SunaAbilities.SABLES), title("sables"), desc("sables"), null,
                        AdvancementType.GOAL, true, true, false)
                .addCriterion("used_sables", player(SunaTriggers.USED_SABLES.get()))
                .save(saver, SunaSuna.id("sables").toString());
        // Last link of the chain: a CHALLENGE frame whose only reward is 500 experience, granted
        // once the max-mastery trigger fires for this fruit.
        Advancement.Builder.advancement().parent(sables)
                .display(new ItemStack(Items.GOLDEN_HOE), title("warlord"), desc("warlord"), null,
                        AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(500))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(DFTriggers.MAX_MASTERY.get(), SunaSuna.ID))
                .save(saver, SunaSuna.id("warlord").toString());
    }

    /**
     * The empty Optional means no player predicate, so any player who fires the given trigger
     * meets the criterion.
     */
    private static Criterion<PlayerTrigger.TriggerInstance> player(PlayerTrigger trigger) {
        return trigger.createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty()));
    }

    /**
     * For example, title("ant_lion") gives "advancements.dravozo.suna_suna.ant_lion.title".
     * Lang keys must match this pattern exactly.
     */
    private static Component title(String key) {
        return Component.translatable("advancements.dravozo.suna_suna." + key + ".title");
    }

    private static Component desc(String key) {
        // Same prefix as title, ending in ".description"; for example, desc("warlord") gives
        // "advancements.dravozo.suna_suna.warlord.description".
        return Component.translatable("advancements.dravozo.suna_suna." + key + ".description");
    }

    /** The fruit item model. */
    @Override public void itemModels(DFItemModelProvider models) {
        // The item model is derived from the fruit definition and the registered fruit item.
        models.fruitItem(SunaSuna.fruit(), SunaItems.FRUIT.get());
    }

    /** Quicksand uses the vanilla sand or red sand model depending on RED. */
    @Override public void blockStates(DFBlockStateProvider states) {
        // Setting a model for both RED values covers every state of the block. UncheckedModelFile
        // skips the existence check, so the vanilla sand models can be referenced without
        // generating them.
        states.getVariantBuilder(SunaBlocks.QUICKSAND.get())
                .partialState().with(QuicksandBlock.RED, false).modelForState()
                .modelFile(new ModelFile.UncheckedModelFile(
                        ResourceLocation.withDefaultNamespace("block/sand")))
                .addModel()
                .partialState().with(QuicksandBlock.RED, true).modelForState()
                .modelFile(new ModelFile.UncheckedModelFile(
                        ResourceLocation.withDefaultNamespace("block/red_sand")))
                .addModel();
    }

    /** Sand sources, blocks that dry to sand, plants that wither and blocks that dry away. */
    @Override public void blockTags(DFTagProviders.BlockTagGen tags) {
        // Sand and sandstone come in through the common tags, so blocks added to those tags count
        // as well; quicksand is added by hand.
        tags.block(SunaTags.SAND_SOURCE).addTag(Tags.Blocks.SANDS).addTag(Tags.Blocks.SANDSTONE_BLOCKS)
                .add(SunaBlocks.QUICKSAND.get());
        // Soil-like blocks only; the tag lists each block by name, so new soil variants must be
        // added here.
        tags.block(SunaTags.DRIES_TO_SAND).add(
                Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.PODZOL,
                Blocks.MYCELIUM, Blocks.FARMLAND, Blocks.DIRT_PATH, Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS,
                Blocks.CLAY, Blocks.MOSS_BLOCK);
        // Whole vanilla plant tags are combined with loose plants that those four tags do not
        // cover.
        tags.block(SunaTags.WITHERS).addTag(BlockTags.SMALL_FLOWERS).addTag(BlockTags.TALL_FLOWERS)
                .addTag(BlockTags.SAPLINGS).addTag(BlockTags.CROPS).add(
                        Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.LARGE_FERN,
                        Blocks.SWEET_BERRY_BUSH, Blocks.PINK_PETALS, Blocks.SUGAR_CANE);
        // Nesting the shared tag means any block that resists techniques also resists Desert
        // Spada, without repeating the list here.
        tags.block(SunaTags.SPADA_RESISTS).addTag(DFTags.RESISTS_TECHNIQUES);
        // Snow, water plants and moss carpet, which drying removes rather than turning into sand.
        tags.block(SunaTags.DRIES_AWAY).add(
                Blocks.SNOW, Blocks.KELP, Blocks.KELP_PLANT, Blocks.SEAGRASS, Blocks.TALL_SEAGRASS,
                Blocks.LILY_PAD, Blocks.MOSS_CARPET);
    }

    /** The fruit's own damage types. */
    @Override public void damageTypes(BootstrapContext<DamageType> context) {
        // The message id forms the death message key "death.attack.dravozo.suna_suna.sand".
        // Sand damage scales with difficulty only when a non-player mob causes it, and each hit
        // adds 0.1 exhaustion.
        context.register(SunaSuna.SAND_DAMAGE, new DamageType("dravozo.suna_suna.sand",
                DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
        // Dehydration never scales with difficulty and adds no exhaustion per hit.
        context.register(SunaSuna.DEHYDRATION_DAMAGE, new DamageType("dravozo.suna_suna.dehydration",
                DamageScaling.NEVER, 0.0f));
        // Quicksand damage has the same settings as dehydration: no difficulty scaling and no
        // exhaustion.
        context.register(SunaSuna.QUICKSAND_DAMAGE, new DamageType("dravozo.suna_suna.quicksand",
                DamageScaling.NEVER, 0.0f));
    }

    /** Dehydration counts as Devil Fruit damage; dehydration and quicksand bypass armour,
     *  and none of the three causes knockback. */
    @Override public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        // These keys must be the same ones registered in damageTypes, or the tag would point at
        // types that do not exist.
        tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS)
                .add(SunaSuna.DEHYDRATION_DAMAGE);
        tags.damageType(DamageTypeTags.BYPASSES_ARMOR)
                .add(SunaSuna.DEHYDRATION_DAMAGE, SunaSuna.QUICKSAND_DAMAGE);
        tags.damageType(DamageTypeTags.NO_KNOCKBACK)
                .add(SunaSuna.SAND_DAMAGE, SunaSuna.DEHYDRATION_DAMAGE, SunaSuna.QUICKSAND_DAMAGE);
    }
}
