// Stand-in for Minecraft's PlayerAdvancements: one player's progress on the loaded advancements, granted as their criteria trigger.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final ServerAdvancementManager manager;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerAdvancementManager manager) {
        this.manager = manager;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value().requirements()));
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        return advancement.value().criteria().containsKey(criterion) && getOrStartProgress(advancement).grantProgress(criterion);
    }

    /** Awards every unmet criterion of an unfinished advancement that listens on this trigger and whose instance passes the test. */
    public void trigger(CriterionTrigger<?> trigger, Predicate<CriterionTriggerInstance> test) {
        for (AdvancementHolder advancement : manager.getAllAdvancements()) {
            AdvancementProgress p = getOrStartProgress(advancement);
            if (p.isDone()) continue;
            advancement.value().criteria().forEach((name, criterion) -> {
                if (criterion.trigger() == trigger && !p.isCriterionDone(name) && test.test(criterion.triggerInstance())) award(advancement, name);
            });
        }
    }
}
