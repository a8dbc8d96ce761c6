/*
 * Builds the Haki advancement chain armament → logia → master. Each one is completed by a custom
 * player trigger with an empty player predicate, so any player who fires the trigger meets it.
 * Each save returns the holder that the next builder uses as its parent, so the steps must stay in
 * this order. Titles and descriptions are translation keys built by title and desc.
 */
package com.dravozo.datagen;

import com.dravozo.DravoZo;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTriggers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Haki tree: armament, then logia hit, then master.
 */
final class DFHakiAdvancements {

    /**
     * Only the root passes this background. The children pass null because the tab background
     * comes from the root.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/blackstone.png");

    static void generate(Consumer<AdvancementHolder> saver) {
        // With no parent, this advancement becomes the root of its own tab. The three booleans are
        // show toast, announce to chat and hidden, and are set the same way for every node.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(DFItems.HAKI_SCROLL.get()), title("armament"), desc("armament"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("unlocked", DFTriggers.HAKI_UNLOCKED.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("haki/armament").toString());

        // GOAL frame, shown under armament. It is completed by the HAKI_LOGIA_HIT trigger.
        AdvancementHolder logia = Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Items.NETHERITE_SWORD), title("logia"), desc("logia"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("logia_hit", DFTriggers.HAKI_LOGIA_HIT.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("haki/logia").toString());

        // CHALLENGE frame with a 500 experience reward. Its holder is not kept because nothing
        // hangs below it.
        Advancement.Builder.advancement().parent(logia)
                .display(new ItemStack(DFItems.HAKI_SCROLL_MASTER.get()), title("master"), desc("master"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .rewards(AdvancementRewards.Builder.experience(500))
                .addCriterion("master", DFTriggers.HAKI_MASTER.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("haki/master").toString());
    }

    /**
     * For example, "armament" becomes advancements.dravozo.haki.armament.title. Each name
     * needs a matching title and description entry in the language files.
     */
    private static Component title(String name) {
        return Component.translatable("advancements.dravozo.haki." + name + ".title");
    }

    /**
     * Same pattern as title with the .description suffix, so "logia" gives
     * advancements.dravozo.haki.logia.description.
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.haki." + name + ".description");
    }

    /**
     * A private constructor, since generate is only called statically from DFDataGen.
     */
    private DFHakiAdvancements() {}
}
