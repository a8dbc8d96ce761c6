/*
 * Supplies data-generator output for the Seiryu fruit through the FruitDataContributor hooks, and
 * each hook writes into the provider or sink it is handed. itemModels builds the fruit model and a
 * Hassaikai model that differs by perspective. The two tag hooks add the Hassaikai and the three
 * damage types to tags, damageTypes registers those types, advancements saves a six-entry tree,
 * and recipes adds the Hassaikai crafting recipe. The hooks share no state beyond the background
 * texture and the two translation-key helpers.
 */
package com.dravozo.fruits.uo_uo_seiryu.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFRecipeProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuItems;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuTriggers;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.registry.DFTags;
import com.dravozo.registry.DFTriggers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.model.generators.ItemModelBuilder;
import net.neoforged.neoforge.client.model.generators.loaders.SeparateTransformsModelBuilder;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Seiryu's generated data: item models, tags, damage types, advancements and recipe. */
public final class SeiryuData implements FruitDataContributor {

    /**
     * Only the root advancement passes this texture and every child passes null, because only the
     * root of a tree draws the tab background.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("textures/block/prismarine_bricks.png");

    /**
     * Each perspective model is a nested model whose parent comes from getExistingFile, so
     * hassaikai_in_hand and gui/hassaikai must already exist as model resources. The particle
     * texture is set on the outer builder after end() closes the custom loader.
     */
    @Override
    public void itemModels(DFItemModelProvider models) {
        models.fruitItem(UoUoSeiryu.fruit(), SeiryuItems.FRUIT.get());

        // The Hassaikai: separate models for the hand, the GUI, and a flat one in item frames.
        models.getBuilder(SeiryuItems.HASSAIKAI.getId().getPath())
                .guiLight(BlockModel.GuiLight.SIDE)
                .customLoader(SeparateTransformsModelBuilder::begin)
                .base(models.nested().parent(models.getExistingFile(models.modLoc("item/uo_uo_seiryu/hassaikai_in_hand"))))
                .perspective(ItemDisplayContext.GUI,
                        models.nested().parent(models.getExistingFile(models.modLoc("item/uo_uo_seiryu/gui/hassaikai"))))
                .perspective(ItemDisplayContext.FIXED, flat(models))
                .end()
                .texture("particle", models.modLoc("item/fruit/uo_uo_seiryu/hassaikai"));
    }

    /** A flat generated-item model over the Hassaikai's texture, used for the FIXED transform. */
    private static ItemModelBuilder
            flat(DFItemModelProvider models) {
        // layer0 uses the same texture as the Hassaikai's particle texture, so in an item frame
        // the item shows as its plain flat sprite.
        return models.nested().parent(models.getExistingFile(models.mcLoc("item/generated")))
                .texture("layer0", models.modLoc("item/fruit/uo_uo_seiryu/hassaikai"));
    }

    @Override
    public void itemTags(DFTagProviders.ItemTagGen tags) {
        // The Hassaikai counts as both a club and a sword.
        tags.item(UoUoSeiryu.CLUBS).add(SeiryuItems.HASSAIKAI.get());
        tags.item(ItemTags.SWORDS).add(SeiryuItems.HASSAIKAI.get());
    }

    /**
     * Each type takes a message id, a scaling and an exhaustion value. Damage scales with
     * difficulty only when the attacker is a living non-player, and each hit adds 0.1 exhaustion.
     * The message id also builds the death-message key, for example
     * "death.attack.dravozo.uo_uo_seiryu.thunder".
     */
    @Override
    public void damageTypes(BootstrapContext<DamageType> context) {
        context.register(UoUoSeiryu.THUNDER_DAMAGE,
                new DamageType("dravozo.uo_uo_seiryu.thunder", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
        context.register(UoUoSeiryu.FLAME_DAMAGE,
                new DamageType("dravozo.uo_uo_seiryu.flame", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
        context.register(UoUoSeiryu.DRAGON_DAMAGE,
                new DamageType("dravozo.uo_uo_seiryu.dragon", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
    }

    /**
     * Tag membership differs per type. Thunder is lightning, flame is fire, and both count as
     * devil fruit attacks. All three skip knockback, so dragon damage belongs only to
     * NO_KNOCKBACK.
     */
    @Override
    public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        tags.damageType(DamageTypeTags.IS_LIGHTNING).add(UoUoSeiryu.THUNDER_DAMAGE);
        tags.damageType(DamageTypeTags.IS_FIRE).add(UoUoSeiryu.FLAME_DAMAGE);
        tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS)
                .add(UoUoSeiryu.THUNDER_DAMAGE, UoUoSeiryu.FLAME_DAMAGE);
        tags.damageType(DamageTypeTags.NO_KNOCKBACK)
                .add(UoUoSeiryu.THUNDER_DAMAGE, UoUoSeiryu.FLAME_DAMAGE, UoUoSeiryu.DRAGON_DAMAGE);
    }

    /**
     * Each save returns the holder that later builders pass to parent(), so a parent must be built
     * before its children. The tree starts at azure_dragon, then man_beast, which branches into
     * seiryu and ragnaraku. Seiryu leads to thunder_cloud_storm and then to strongest_creature.
     */
    @Override
    public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                             ExistingFileHelper efh) {
        // The three flags are show toast, announce to chat and hidden. Every entry here passes
        // true, true, false, so each one pops a toast, posts in chat and is visible before it is
        // earned.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(SeiryuItems.FRUIT.get()), title("azure_dragon"), desc("azure_dragon"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(DFTriggers.ATE_FRUIT.get(), UoUoSeiryu.ID))
                .save(saver, UoUoSeiryu.id("azure_dragon").toString());

        // Form criteria match on the fruit id and a form name, here "hybrid"; the next entry
        // matches "dragon".
        AdvancementHolder hybrid = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(SeiryuAbilities.TRANSFORM_HYBRID), title("man_beast"), desc("man_beast"),
                        null, AdvancementType.TASK, true, true, false)
                .addCriterion("hybrid", DevilFruitTrigger.TriggerInstance.of(DFTriggers.CHANGED_FORM.get(), UoUoSeiryu.ID, "hybrid"))
                .save(saver, UoUoSeiryu.id("man_beast").toString());

        AdvancementHolder dragon = Advancement.Builder.advancement().parent(hybrid)
                .display(AbilityIconItem.of(SeiryuAbilities.TRANSFORM_DRAGON), title("seiryu"), desc("seiryu"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("dragon", DevilFruitTrigger.TriggerInstance.of(DFTriggers.CHANGED_FORM.get(), UoUoSeiryu.ID, "dragon"))
                .save(saver, UoUoSeiryu.id("seiryu").toString());

        // No entry uses this one as a parent, so its holder is not kept. The empty player
        // predicate adds no condition, so the criterion passes for whichever player fires the
        // trigger.
        Advancement.Builder.advancement().parent(hybrid)
                .display(AbilityIconItem.of(SeiryuAbilities.DRACONIC_CATACLYSM), title("ragnaraku"), desc("ragnaraku"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("used_ragnaraku", SeiryuTriggers.USED_RAGNARAKU.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, UoUoSeiryu.id("ragnaraku").toString());

        AdvancementHolder storm = Advancement.Builder.advancement().parent(dragon)
                .display(AbilityIconItem.of(SeiryuAbilities.THUNDER_STORM), title("thunder_cloud_storm"),
                        desc("thunder_cloud_storm"), null, AdvancementType.GOAL, true, true, false)
                .addCriterion("used_thunder_storm", SeiryuTriggers.USED_THUNDER_STORM.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, UoUoSeiryu.id("thunder_cloud_storm").toString());

        // The only CHALLENGE entry and the only one with a reward: 500 experience on completion.
        Advancement.Builder.advancement().parent(storm)
                .display(new ItemStack(SeiryuItems.HASSAIKAI.get()), title("strongest_creature"),
                        desc("strongest_creature"), null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(500))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(DFTriggers.MAX_MASTERY.get(), UoUoSeiryu.ID))
                .save(saver, UoUoSeiryu.id("strongest_creature").toString());
    }

    /**
     * The grid puts the stick in the bottom-left corner, with the two netherite ingots continuing
     * that diagonal to the top-right. Obsidian fills the other two cells of the top-right 2x2. The
     * recipe unlocks once the player holds a netherite ingot.
     */
    @Override
    public void recipes(RecipeOutput output) {
        // The Hassaikai: netherite and obsidian on a stick.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, SeiryuItems.HASSAIKAI.get())
                .pattern(" ON").pattern(" NO").pattern("S  ")
                .define('N', Items.NETHERITE_INGOT).define('O', Items.OBSIDIAN).define('S', Items.STICK)
                .unlockedBy("has_netherite_ingot", DFRecipeProvider.hasItem(Items.NETHERITE_INGOT))
                .save(output, UoUoSeiryu.id("hassaikai"));
    }

    /**
     * For example, "man_beast" gives "advancements.dravozo.uo_uo_seiryu.man_beast.title". The
     * key must match the language file.
     */
    private static Component title(String name) {
        return Component.translatable("advancements.dravozo.uo_uo_seiryu." + name + ".title");
    }

    /**
     * Mirrors title with a ".description" suffix, so "man_beast" gives
     * "advancements.dravozo.uo_uo_seiryu.man_beast.description".
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.uo_uo_seiryu." + name + ".description");
    }
}
