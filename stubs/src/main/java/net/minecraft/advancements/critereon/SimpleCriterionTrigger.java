// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger that tests its instances for a player.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final List<T> instances = new ArrayList<>();
    private final Map<UUID, List<T>> met = new HashMap<>();
    private final Map<UUID, Integer> fired = new HashMap<>();

    @Override
    public Criterion<T> createCriterion(T instance) {
        instances.add(instance);
        return CriterionTrigger.super.createCriterion(instance);
    }

    /** Counts the firing and records, per player, the created instances whose player filter and test pass. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        fired.merge(player.getUUID(), 1, Integer::sum);
        for (T instance : instances) {
            if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) {
                met.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(instance);
            }
        }
    }

    public int timesFired(ServerPlayer player) {
        return fired.getOrDefault(player.getUUID(), 0);
    }

    public List<T> metBy(ServerPlayer player) {
        return met.getOrDefault(player.getUUID(), List.of());
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
