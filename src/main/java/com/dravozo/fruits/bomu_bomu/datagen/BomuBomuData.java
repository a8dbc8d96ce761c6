/*
 * Supplies the fruit's generated data: an advancement tree, the fruit item model, one explosion
 * damage type and that type's tag memberships. The tree's root is earned by eating the fruit. The
 * root has three children: untouched, bomb_pistol and self_destruction. ship_hole hangs under
 * self_destruction, and mr_5 under bomb_pistol. Each advancement takes its title and description
 * translation keys from the same name it is saved under.
 */
package com.dravozo.fruits.bomu_bomu.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.BomuTriggers;
import com.dravozo.registry.DFTags;
import com.dravozo.registry.DFTriggers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.ItemPredicate;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.advancements.critereon.TradeTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Bomu Bomu's datagen contribution. */
public final class BomuBomuData implements FruitDataContributor {

    /**
     * Vanilla TNT side texture, used as the tab background by the root only; children pass null.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/tnt_side.png");

    @Override
    public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                             ExistingFileHelper efh) {
        // The display flags show a toast, announce in chat and keep the advancement visible. Every
        // advancement here uses the same flags.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack((ItemLike) BomuItems.FRUIT.get()), title("bomb_bomb"), desc("bomb_bomb"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.ATE_FRUIT.get(), BomuBomu.ID))
                .save(saver, BomuBomu.id("bomb_bomb").toString());

        // Granted whenever the TNT_UNTOUCHED player trigger fires for the player, since the
        // criterion adds no conditions.
        Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Items.TNT), title("untouched"), desc("untouched"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("tnt_untouched", player(BomuTriggers.TNT_UNTOUCHED.get()))
                .save(saver, BomuBomu.id("untouched").toString());

        // Uses the vanilla trade trigger with the player and villager conditions empty. Any trade
        // whose result matches the bomb pistol counts.
        AdvancementHolder pistol = Advancement.Builder.advancement().parent(root)
                .display(new ItemStack((ItemLike) BomuItems.BOMB_PISTOL.get()), title("bomb_pistol"),
                        desc("bomb_pistol"), null, AdvancementType.TASK, true, true, false)
                .addCriterion("bought_pistol", CriteriaTriggers.TRADE.createCriterion(new TradeTrigger.TriggerInstance(
                        Optional.empty(),
                        Optional.empty(),
                        Optional.of(ItemPredicate.Builder.item()
                                .of((ItemLike) BomuItems.BOMB_PISTOL.get()).build())
                )))
                .save(saver, BomuBomu.id("bomb_pistol").toString());

        // The icon comes from AbilityIconItem for the self-destruct ability rather than from a
        // regular item.
        AdvancementHolder destruction = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(BomuAbilities.SELF_DESTRUCT), title("self_destruction"),
                        desc("self_destruction"), null, AdvancementType.GOAL, true, true, false)
                .addCriterion("self_destruction", player(BomuTriggers.SELF_DESTRUCTION.get()))
                .save(saver, BomuBomu.id("self_destruction").toString());

        Advancement.Builder.advancement().parent(destruction)
                .display(new ItemStack(Items.OAK_BOAT), title("ship_hole"), desc("ship_hole"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("ship_hole", player(BomuTriggers.SHIP_HOLE.get()))
                .save(saver, BomuBomu.id("ship_hole").toString());

        // The only advancement in the tree with a reward: 300 experience, at challenge rank. It
        // unlocks on reaching max mastery of this fruit.
        Advancement.Builder.advancement().parent(pistol)
                .display(new ItemStack(Items.FIRE_CHARGE), title("mr_5"), desc("mr_5"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(300))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.MAX_MASTERY.get(), BomuBomu.ID))
                .save(saver, BomuBomu.id("mr_5").toString());
    }

    /**
     * Wraps a player trigger in a criterion with no player predicate, so any firing of the trigger
     * for that player satisfies it.
     */
    private static Criterion<PlayerTrigger.TriggerInstance> player(PlayerTrigger trigger) {
        return trigger.createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty()));
    }

    private static Component title(String name) {
        // For example, title("mr_5") gives the key advancements.dravozo.bomu_bomu.mr_5.title.
        return Component.translatable("advancements.dravozo.bomu_bomu." + name + ".title");
    }

    /**
     * desc("ship_hole") gives the key advancements.dravozo.bomu_bomu.ship_hole.description.
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.bomu_bomu." + name + ".description");
    }

    @Override
    public void itemModels(DFItemModelProvider models) {
        models.fruitItem(BomuBomu.fruit(), (Item) BomuItems.FRUIT.get());
    }

    @Override
    public void damageTypes(BootstrapContext<DamageType> context) {
        // The first argument is the death-message id. Damage scales with difficulty only when the
        // source is a living non-player. Each hit costs 0.1 exhaustion.
        context.register(BomuBomu.EXPLOSION_DAMAGE, new DamageType(
                "dravozo.bomu_bomu.explosion",
                DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
    }

    @Override
    public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        // The same damage type joins three tags: the mod's devil-fruit attacks, vanilla
        // explosions, and vanilla no-knockback.
        tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS).add(BomuBomu.EXPLOSION_DAMAGE);
        tags.damageType(DamageTypeTags.IS_EXPLOSION).add(BomuBomu.EXPLOSION_DAMAGE);
        // NO_KNOCKBACK stops vanilla applying its default knockback for this damage.
        tags.damageType(DamageTypeTags.NO_KNOCKBACK).add(BomuBomu.EXPLOSION_DAMAGE);
    }
}
