/*
 * Generates the supa_supa fruit's data through the FruitDataContributor hooks: an advancement
 * tree, the fruit's item model, a blade damage type and that type's place in the devil-fruit
 * attacks damage tag. The advancements form a tree. The root is granted on eating the fruit,
 * steel_wall and ship_in_two hang under the root, and mr_one hangs under ship_in_two. Each parent
 * holder is saved before a child refers to it. Titles and descriptions are built as translation
 * keys by title and desc, so lang entries must use the same names.
 */
package com.dravozo.fruits.supa_supa.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaItems;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.SupaTriggers;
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
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public final class SupaSupaData implements FruitDataContributor {

    /**
     * Vanilla iron block texture used as the tab background; only the root passes it, and the
     * children pass null in that slot.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");

    @Override
    public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                             ExistingFileHelper efh) {
        // The root is granted when the eat-fruit trigger fires for this fruit's id; its display
        // flags mean show a toast, announce in chat and not hidden.
        var root = Advancement.Builder.advancement()
                .display(new ItemStack((ItemLike) SupaItems.FRUIT.get()), title("blade_blade"),
                        desc("blade_blade"), BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("ate_fruit", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.ATE_FRUIT.get(), SupaSupa.ID))
                .save(saver, SupaSupa.id("blade_blade").toString());

        // A child of the root, granted when the steel wall player trigger fires; its icon comes
        // from the Steel Body ability.
        Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(SupaAbilities.STEEL_BODY), title("steel_wall"), desc("steel_wall"),
                        null, AdvancementType.TASK, true, true, false)
                .addCriterion("steel_wall", player(SupaTriggers.STEEL_WALL.get()))
                .save(saver, SupaSupa.id("steel_wall").toString());

        // Kept in a variable because mr_one is saved under it; it uses a CHALLENGE frame and
        // rewards 200 experience.
        var ship = Advancement.Builder.advancement().parent(root)
                .display(AbilityIconItem.of(SupaAbilities.SUPER_SLASH), title("ship_in_two"), desc("ship_in_two"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(200))
                .addCriterion("ship_in_two", player(SupaTriggers.SHIP_IN_TWO.get()))
                .save(saver, SupaSupa.id("ship_in_two").toString());

        // The last step, reachable only after ship_in_two; it is granted by the max-mastery
        // trigger for this fruit and pays 300 experience.
        Advancement.Builder.advancement().parent(ship)
                .display(new ItemStack(Items.NETHERITE_SWORD), title("mr_one"), desc("mr_one"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(300))
                .addCriterion("max_mastery", DevilFruitTrigger.TriggerInstance.of(
                        DFTriggers.MAX_MASTERY.get(), SupaSupa.ID))
                .save(saver, SupaSupa.id("mr_one").toString());
    }

    /**
     * Wraps the trigger in a criterion whose instance has an empty player predicate, so any player
     * who fires the trigger qualifies.
     */
    private static Criterion<PlayerTrigger.TriggerInstance> player(PlayerTrigger trigger) {
        return trigger.createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty()));
    }

    /**
     * Keys must match the lang file, e.g. "steel_wall" gives
     * "advancements.dravozo.supa_supa.steel_wall.title".
     */
    private static Component title(String name) {
        return Component.translatable("advancements.dravozo.supa_supa." + name + ".title");
    }

    /**
     * Uses the same key prefix as title but ends in .description, e.g.
     * "advancements.dravozo.supa_supa.mr_one.description".
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.supa_supa." + name + ".description");
    }

    @Override
    public void itemModels(DFItemModelProvider models) {
        // Builds the fruit's item model from the fruit key and its registered item, cast from the
        // supplier's value.
        models.fruitItem(SupaSupa.fruit(), (Item) SupaItems.FRUIT.get());
    }

    /**
     * WHEN_CAUSED_BY_LIVING_NON_PLAYER makes difficulty scale this damage only when a non-player
     * living entity deals it.
     */
    @Override
    public void damageTypes(BootstrapContext<DamageType> context) {
        // The message id feeds the vanilla death message key
        // "death.attack.dravozo.supa_supa.blade". Exhaustion per hit is 0.1.
        context.register(SupaSupa.BLADE_DAMAGE, new DamageType("dravozo.supa_supa.blade",
                DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f));
    }

    @Override
    public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
        // Puts the blade damage type into the shared devil-fruit attacks tag, beside whatever
        // other types that tag holds.
        tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS).add(SupaSupa.BLADE_DAMAGE);
    }
}
