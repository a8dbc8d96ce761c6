/*
 * Builds the Poneglyph advancement tab. root leads to deciphered, which branches into literate and
 * refining, and refining leads to full_set. The first three steps are completed by custom player
 * triggers with empty player predicates. refining listens for a learned-knowledge trigger with a
 * specific id, and full_set checks the inventory. Held holders are reused as parents, so the steps
 * must stay in this order.
 */
package com.dravozo.datagen;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.registry.DFItems;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DFPoneglyphAdvancements {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/block/polished_blackstone.png");

    static void generate(Consumer<AdvancementHolder> saver) {
        // The tab root, completed by the FIRST_RUBBING trigger. Only the root carries the
        // background.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(new ItemStack(Poneglyphs.PONEGLYPH_FACE_ITEM.get()), title("root"), desc("root"),
                        BACKGROUND, AdvancementType.TASK, true, true, false)
                .addCriterion("rubbing", Poneglyphs.FIRST_RUBBING.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("poneglyph/root").toString());

        // Kept as a holder because both literate and refining use it as their parent.
        AdvancementHolder deciphered = Advancement.Builder.advancement().parent(root)
                .display(new ItemStack(Poneglyphs.DECIPHERED_BLUEPRINT.get()), title("deciphered"), desc("deciphered"),
                        null, AdvancementType.TASK, true, true, false)
                .addCriterion("deciphered", Poneglyphs.DECIPHERED_TRIGGER.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("poneglyph/deciphered").toString());

        // CHALLENGE frame completed by the LITERACY_MAX trigger. Its holder is not kept because
        // nothing hangs below it.
        Advancement.Builder.advancement().parent(deciphered)
                .display(new ItemStack(Poneglyphs.PRIMER.get()), title("literate"), desc("literate"),
                        null, AdvancementType.CHALLENGE, true, true, false)
                .addCriterion("literate", Poneglyphs.LITERACY_MAX.get().createCriterion(
                        new PlayerTrigger.TriggerInstance(Optional.empty())))
                .save(saver, DravoZo.id("poneglyph/literate").toString());

        // Granted when the seastone_refining knowledge is learned
        AdvancementHolder refining = Advancement.Builder.advancement().parent(deciphered)
                .display(new ItemStack(DFItems.SEASTONE_INGOT.get()), title("refining"), desc("refining"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("refining", DevilFruitTrigger.TriggerInstance.of(
                        Poneglyphs.KNOWLEDGE_LEARNED.get(), DravoZo.id("seastone_refining")))
                .save(saver, DravoZo.id("poneglyph/refining").toString());

        // hasItems builds one predicate for each of the four pieces, and all of them must match at
        // once. So the player must hold the helmet, chestplate, leggings and boots together,
        // though they need not be worn.
        Advancement.Builder.advancement().parent(refining)
                .display(new ItemStack(SeastoneGear.CHESTPLATE.get()), title("full_set"), desc("full_set"),
                        null, AdvancementType.GOAL, true, true, false)
                .addCriterion("full_set", InventoryChangeTrigger.TriggerInstance.hasItems(
                        SeastoneGear.HELMET.get(), SeastoneGear.CHESTPLATE.get(),
                        SeastoneGear.LEGGINGS.get(), SeastoneGear.BOOTS.get()))
                .save(saver, DravoZo.id("poneglyph/full_set").toString());
    }

    /**
     * For example, "full_set" becomes advancements.dravozo.poneglyph.full_set.title. The
     * language files need both keys for every name.
     */
    private static Component title(String name) {
        // Builds a translation key only. A missing language entry shows the raw key, with no error
        // at generation.
        return Component.translatable("advancements.dravozo.poneglyph." + name + ".title");
    }

    /**
     * Same pattern with the .description suffix, so "refining" gives
     * advancements.dravozo.poneglyph.refining.description.
     */
    private static Component desc(String name) {
        return Component.translatable("advancements.dravozo.poneglyph." + name + ".description");
    }

    /**
     * A private constructor, since generate is only called statically.
     */
    private DFPoneglyphAdvancements() {}
}
