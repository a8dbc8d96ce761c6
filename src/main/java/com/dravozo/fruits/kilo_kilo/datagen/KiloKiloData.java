/*
 * Generates the Kilo-Kilo fruit's data through the FruitDataContributor hooks: an advancement
 * tree, the fruit's item model, one damage type and that type's tag memberships. Advancements are
 * built root-first, because each child's parent(...) takes the holder returned when its parent is
 * saved. The damage type and both tag additions use the same KiloKilo.PRESS_DAMAGE key, so the
 * tags point at the registered type.
 */
package com.dravozo.fruits.kilo_kilo.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloItems;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.KiloTriggers;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Datagen for Kilo-Kilo: fruit item model, advancements, damage type, and its tags. */
public final class KiloKiloData implements FruitDataContributor {

    /**
     * Only the root passes this background; the other advancements pass null, because the
     * advancement screen draws a tab's background from its root.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/polished_andesite.png");

    @Override
    public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                             ExistingFileHelper efh) {
        // The flags after the frame are show toast, announce to chat and hidden, so every
        // advancement here shows a toast, is announced and stays visible. The criterion matches
        // ATE_FRUIT only for KiloKilo.ID.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(KiloItems.FRUIT.get()), title("weight_weight"),
                        desc("weight_weight"), BACKGROUND,
                        AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.ATE_FRUIT.get(), KiloKilo.ID))
                .save(saver, KiloKilo.id("weight_weight").toString());

        // Icon items come from AbilityIconItem for ability icons and plain vanilla stacks for the
        // last two advancements.
        AdvancementHolder feather = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(KiloAbilities.ONE_KILO), title("feather_jump"),
                        desc("feather_jump"), null, AdvancementType.TASK, true, true, false)
                .addCriterion("feather_jump", player(KiloTriggers.FEATHER_JUMP.get()))
                .save(saver, KiloKilo.id("feather_jump").toString());

        // Sibling of feather under root, using the GOAL frame rather than TASK.
        AdvancementHolder wrecking = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(KiloAbilities.PRESS), title("wrecking_ball"),
                        desc("wrecking_ball"), null, AdvancementType.GOAL, true, true, false)
                .addCriterion("wrecking_ball", player(KiloTriggers.WRECKING_BALL.get()))
                .save(saver, KiloKilo.id("wrecking_ball").toString());

        // The holder is not kept because nothing is parented to this advancement, unlike root,
        // feather and wrecking.
        Advancement.Builder.advancement().parent(wrecking)
                .display(new ItemStack(Items.OAK_BOAT), title("sinking_feeling"),
                        desc("sinking_feeling"), null, AdvancementType.GOAL, true, true, false)
                .addCriterion("sank_raft", player(KiloTriggers.SANK_RAFT.get()))
                .save(saver, KiloKilo.id("sinking_feeling").toString());

        // The only advancement with a reward, 300 experience, and the CHALLENGE frame. Like the
        // root, it filters its trigger by KiloKilo.ID.
        Advancement.Builder.advancement().parent(feather)
                .display(new ItemStack(Items.ANVIL), title("miss_valentine"),
                        desc("miss_valentine"), null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(300))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.MAX_MASTERY.get(), KiloKilo.ID))
                .save(saver, KiloKilo.id("miss_valentine").toString());
    }

    /**
     * An empty player predicate puts no condition on the player, so the criterion is met whenever
     * the given trigger fires.
     */
    private static Criterion<PlayerTrigger.TriggerInstance> player(PlayerTrigger trigger) {
        return trigger.createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty()));
    }

    /**
     * Builds keys such as "advancements.dravozo.kilo_kilo.feather_jump.title". The lang file
     * must use the same keys, or the raw key is shown.
     */
    private static Component title(String name) {
        return Component.translatable("advancements.dravozo.kilo_kilo." + name + ".title");
    }

    /**
     * Pairs with title, for example desc("sinking_feeling") gives
     * "advancements.dravozo.kilo_kilo.sinking_feeling.description".
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.kilo_kilo." + name + ".description");
    }

    @Override
    public void itemModels(DFItemModelProvider models) {
        // The model itself is built by the provider's fruitItem from the fruit and its registered
        // item.
        models.fruitItem(KiloKilo.fruit(), KiloItems.FRUIT.get());
    }

    @Override
    public void damageTypes(BootstrapContext<DamageType> context) {
        // "dravozo.kilo_kilo.press" is the death-message id, damage scales with difficulty only
        // when the attacker is a living non-player, and each hit adds 0.1 exhaustion.
        context.register(KiloKilo.PRESS_DAMAGE, new DamageType(
                "dravozo.kilo_kilo.press", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
    }

    @Override
    public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS).add(KiloKilo.PRESS_DAMAGE);
        // Vanilla skips knockback for damage in NO_KNOCKBACK, so Press hits deal damage without
        // pushing the target.
        tags.damageType(DamageTypeTags.NO_KNOCKBACK).add(KiloKilo.PRESS_DAMAGE);
    }
}
