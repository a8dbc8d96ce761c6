// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger that tests the player's unfinished criteria of its kind and awards those that pass.
package net.minecraft.advancements.critereon;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        player.getAdvancements().trigger(this, instance -> {
            @SuppressWarnings("unchecked") T t = (T) instance;
            return t.player().map(p -> p.matches(player)).orElse(true) && test.test(t);
        });
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
