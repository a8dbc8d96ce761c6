/*
 * Builds the pirate advancement tab. A root completed by killing any pirate leads to a shot_first
 * branch and a captain branch, and the captain branch ends in a jolly_roger challenge. Kill
 * criteria come from killed or from KilledTrigger directly, and the final step checks the
 * inventory. Each saved holder is used as a later parent, so the steps must stay in this order.
 */
package com.dravozo.datagen;

import com.dravozo.DravoZo;
import com.dravozo.mobs.pirate.Pirates;

import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.DamageSourcePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.advancements.critereon.KilledTrigger;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public final class DFPirateAdvancements {

    /**
     * Only the root passes this background. The children pass null and use the tab background of
     * the root.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/dark_oak_planks.png");

    static void generate(Consumer<AdvancementHolder> saver) {
        // OR: killing any one pirate type completes the root
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(Pirates.CUTLASS.get()), title("root"), desc("root"), BACKGROUND,
                        AdvancementType.TASK, true, true, false)
                .addCriterion("deckhand", killed(Pirates.DECKHAND.get()))
                .addCriterion("gunner", killed(Pirates.GUNNER.get()))
                .addCriterion("captain", killed(Pirates.CAPTAIN.get()))
                .requirements(AdvancementRequirements.Strategy.OR)
                .save(saver, DravoZo.id("pirates/root").toString());

        // Completed only when a player kills a gunner and the direct source of the damage is a
        // musket ball entity. It is a sibling of the captain step, both hanging from the root.
        Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Pirates.FLINTLOCK_PISTOL.get()), title("shot_first"), desc("shot_first"),
                        null, AdvancementType.TASK, true, true, false)
                .addCriterion("shot_first", KilledTrigger.TriggerInstance.playerKilledEntity(
                        EntityPredicate.Builder.entity().of(Pirates.GUNNER.get()),
                        DamageSourcePredicate.Builder.damageType().direct(
                                EntityPredicate.Builder.entity().of(Pirates.MUSKET_BALL_ENTITY.get()))))
                .save(saver, DravoZo.id("pirates/shot_first").toString());

        // Uses the same captain kill as the root, so a player whose first pirate kill is a captain
        // earns both at once.
        AdvancementHolder captain = Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Pirates.CAPTAIN_CUTLASS.get()), title("captain"), desc("captain"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("captain", killed(Pirates.CAPTAIN.get()))
                .save(saver, DravoZo.id("pirates/captain").toString());

        // InventoryChangeTrigger completes when a Jolly Roger item enters the player's inventory,
        // with no kill needed. It is the only CHALLENGE frame in this tree.
        Advancement.Builder.advancement().parent(captain)
                .display(new ItemStack(Pirates.JOLLY_ROGER.get()), title("jolly_roger"), desc("jolly_roger"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .addCriterion("jolly_roger", InventoryChangeTrigger.TriggerInstance.hasItems(Pirates.JOLLY_ROGER.get()))
                .save(saver, DravoZo.id("pirates/jolly_roger").toString());
    }

    /**
     * Matches any kill by a player of the given entity type, with no condition on the damage
     * source.
     */
    private static Criterion<KilledTrigger.TriggerInstance> killed(EntityType<?> type) {
        return KilledTrigger.TriggerInstance.playerKilledEntity(EntityPredicate.Builder.entity().of(type));
    }

    /**
     * For example, "root" becomes advancements.dravozo.pirates.root.title. The language files
     * must define both keys for every name used.
     */
    private static Component title(String name) {
        return Component.translatable("advancements.dravozo.pirates." + name + ".title");
    }

    /**
     * Same pattern as title with the .description suffix, so "captain" gives
     * advancements.dravozo.pirates.captain.description.
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.pirates." + name + ".description");
    }

    /**
     * A private constructor, since generate is only called statically.
     */
    private DFPirateAdvancements() {}
}
