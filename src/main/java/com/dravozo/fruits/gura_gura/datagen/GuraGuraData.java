/*
 * Supplies Gura Gura's generated game data through the fruit data contributor hooks: each override
 * gets a provider, context or output from the data generator and registers entries on it. The
 * advancements share the BACKGROUND texture and the title and desc key helpers, and each
 * advancement holder is saved before it is passed as the parent of a later one.
 */
package com.dravozo.fruits.gura_gura.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFRecipeProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.fruits.gura_gura.GuraTriggers;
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

/**
 * Datagen for Gura Gura: the Bisento item model, item and damage type tags, the quake damage
 * type, the fruit's advancements and the Bisento recipe.
 */
public final class GuraGuraData implements FruitDataContributor {

    /**
     * Tab background texture from the default minecraft namespace; only the root advancement
     * passes it, and its children pass null.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/cracked_deepslate_tiles.png");

    @Override
    public void itemModels(DFItemModelProvider models) {
        models.fruitItem(GuraGura.fruit(), GuraItems.FRUIT.get());

        // The model file is named by the Bisento's registry path; the separate-transforms loader
        // uses the base model for every display context without its own perspective entry, so only
        // GUI and FIXED differ from the held model.
        ItemModelBuilder bisento = models.getBuilder(GuraItems.BISENTO.getId().getPath())
                .guiLight(BlockModel.GuiLight.SIDE)
                .customLoader(SeparateTransformsModelBuilder::begin)
                // In hand: the held model.
                .base(models.nested().parent(models.getExistingFile(models.modLoc("item/gura_gura/bisento_in_hand"))))
                // Inventory icon: the dedicated GUI model.
                .perspective(ItemDisplayContext.GUI,
                        models.nested().parent(models.getExistingFile(models.modLoc("item/gura_gura/gui/bisento"))))
                // Item frames: the flat generated sprite.
                .perspective(ItemDisplayContext.FIXED, flatBisento(models))
                .end();
        // end() returns the outer builder, so the particle texture, which is the sprite shown when
        // the item breaks, is set on the top-level model and not on a nested one.
        bisento.texture("particle", models.modLoc("item/fruit/gura_gura/bisento"));
    }

    /**
     * Builds a nested model on the vanilla item/generated parent with the Bisento sprite as
     * layer0, the same texture used for particles.
     */
    private static ItemModelBuilder flatBisento(DFItemModelProvider models) {
        return models.nested()
                .parent(models.getExistingFile(models.mcLoc("item/generated")))
                .texture("layer0", models.modLoc("item/fruit/gura_gura/bisento"));
    }

    @Override
    public void itemTags(DFTagProviders.ItemTagGen tags) {
        // The quake weapons tag pulls in every item of the vanilla swords and axes tags, plus the
        // trident and the Bisento.
        tags.item(GuraGura.QUAKE_WEAPONS)
                .addTag(ItemTags.SWORDS)
                .addTag(ItemTags.AXES)
                .add(Items.TRIDENT)
                .add(GuraItems.BISENTO.get());
        // The Bisento is also added to the vanilla swords tag, so code that checks that tag treats
        // it as a sword.
        tags.item(ItemTags.SWORDS).add(GuraItems.BISENTO.get());
    }

    /**
     * The message id is prefixed to form the death message key, so renaming it also requires
     * changing the language entries.
     */
    @Override
    public void damageTypes(BootstrapContext<DamageType> context) {
        // The message id forms the death message key "death.attack.dravozo.gura_gura.quake".
        // Damage scales with difficulty only when a non-player mob deals it, and each hit adds 0.1
        // exhaustion.
        context.register(GuraGura.QUAKE_DAMAGE,
                new DamageType("dravozo.gura_gura.quake",
                        DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
    }

    @Override
    public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        // Quake damage is not blocked by a raised shield.
        tags.damageType(DamageTypeTags.BYPASSES_SHIELD).add(GuraGura.QUAKE_DAMAGE);
        // Hits of this damage type do not apply their own knockback.
        tags.damageType(DamageTypeTags.NO_KNOCKBACK).add(GuraGura.QUAKE_DAMAGE);
    }

    @Override
    public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                             ExistingFileHelper efh) {
        // Root of the fruit's tree: a task with a toast and a chat announcement, not hidden; it is
        // saved first so its holder can be used as a parent.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(GuraItems.FRUIT.get()), title("tremor_tremor"), desc("tremor_tremor"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(DFTriggers.ATE_FRUIT.get(), GuraGura.ID))
                .save(saver, GuraGura.id("tremor_tremor").toString());

        // Kept in a variable because the Strongest Man challenge hangs under it; the empty player
        // predicate lets any player who fires the trigger earn it.
        AdvancementHolder islandShaker = Advancement.Builder.advancement()
                .parent(root)
                .display(AbilityIconItem.of(GuraAbilities.SHIMA_YURASHI), title("island_shaker"), desc("island_shaker"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("used_shima_yurashi", GuraTriggers.USED_SHIMA_YURASHI.get()
                        .createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, GuraGura.id("island_shaker").toString());

        // Sibling of Island Shaker under the root; nothing uses it as a parent, so its holder is
        // not kept.
        Advancement.Builder.advancement()
                .parent(root)
                .display(AbilityIconItem.of(GuraAbilities.KAISHO), title("seaquake"), desc("seaquake"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("ocean_seaquake", GuraTriggers.OCEAN_SEAQUAKE.get()
                        .createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, GuraGura.id("seaquake").toString());

        // Third level of the chain root, Island Shaker, Strongest Man; completing it also grants
        // 500 experience.
        Advancement.Builder.advancement()
                .parent(islandShaker)
                .display(new ItemStack(GuraItems.BISENTO.get()), title("strongest_man"), desc("strongest_man"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(500))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(DFTriggers.MAX_MASTERY.get(), GuraGura.ID))
                .save(saver, GuraGura.id("strongest_man").toString());
    }

    /**
     * The pattern places three netherite ingots in the top right corner and two sticks on the
     * diagonal below them; the recipe unlocks once the player holds a netherite ingot.
     */
    @Override
    public void recipes(RecipeOutput output) {
        // Netherite blade on a stick shaft.
        ShapedRecipeBuilder.shaped(RecipeCategory.COMBAT, GuraItems.BISENTO.get())
                .pattern(" NN")
                .pattern(" SN")
                .pattern("S  ")
                .define('N', Items.NETHERITE_INGOT)
                .define('S', Items.STICK)
                .unlockedBy("has_netherite_ingot", DFRecipeProvider.hasItem(Items.NETHERITE_INGOT))
                .save(output, GuraGura.id("bisento"));
    }

    /**
     * For example, title("seaquake") gives "advancements.dravozo.gura_gura.seaquake.title",
     * and the language file must use the same key.
     */
    private static Component title(String path) {
        return Component.translatable("advancements.dravozo.gura_gura." + path + ".title");
    }

    /**
     * For example, desc("seaquake") gives "advancements.dravozo.gura_gura.seaquake.description",
     * matching the key built by title.
     */
    private static Component desc(String path) {
        return Component.translatable("advancements.dravozo.gura_gura." + path + ".description");
    }
}
