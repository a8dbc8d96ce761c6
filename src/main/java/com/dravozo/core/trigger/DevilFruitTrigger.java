/*
 * An advancement criterion trigger whose instances hold optional player, fruit and form filters
 * and are read from and written to data through a record codec. Server code calls one of the
 * trigger methods with the fruit and, if it has one, a form. Each instance the player listens for
 * is then checked by matches. A filter that is absent accepts any value. The of factories build
 * criteria that carry no player condition.
 */
package com.dravozo.core.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fires for a player's Devil Fruit, optionally filtered by a specific fruit and optionally by a
 * specific form. An empty filter matches everything.
 */
public class DevilFruitTrigger extends SimpleCriterionTrigger<DevilFruitTrigger.TriggerInstance> {

    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * Passes an empty form. Instances with no form filter still match, but one with a set form
     * filter matches only if that filter is also the empty string.
     */
    public void trigger(ServerPlayer player, ResourceLocation fruit) {
        trigger(player, fruit, "");
    }

    public void trigger(ServerPlayer player, ResourceLocation fruit, String form) {
        // The cast picks the inherited Predicate overload. The predicate runs once for each
        // instance of this trigger that the player is listening for.
        this.trigger(player, (Predicate<TriggerInstance>) instance -> instance.matches(fruit, form));
    }

    public record TriggerInstance(
            Optional<ContextAwarePredicate> player,
            Optional<ResourceLocation> fruit,
            Optional<String> form) implements SimpleCriterionTrigger.SimpleInstance {

        /**
         * Each key is optional, and a missing key decodes to Optional.empty, which matches treats
         * as a wildcard.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                ResourceLocation.CODEC.optionalFieldOf("fruit").forGetter(TriggerInstance::fruit),
                Codec.STRING.optionalFieldOf("form").forGetter(TriggerInstance::form))
                .apply(i, TriggerInstance::new));

        /**
         * For example, with fruit set to X and no form, trigger(X, "a") matches and trigger(Y,
         * "a") does not.
         */
        boolean matches(ResourceLocation triggeredFruit, String triggeredForm) {
            return fruit.map(triggeredFruit::equals).orElse(true)
                    && form.map(triggeredForm::equals).orElse(true);
        }

        /**
         * The player condition is empty, so any player passes it.
         */
        public static Criterion<TriggerInstance> of(DevilFruitTrigger trigger, ResourceLocation fruit) {
            return trigger.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(fruit), Optional.empty()));
        }

        public static Criterion<TriggerInstance> of(DevilFruitTrigger trigger, ResourceLocation fruit, String form) {
            return trigger.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(fruit), Optional.of(form)));
        }
    }
}
