// Stand-in for Minecraft's InventoryChangeTrigger: a player's inventory changed.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.ItemLike;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                Codec.list(ItemPredicate.CODEC).optionalFieldOf("items", List.of()).forGetter(TriggerInstance::items))
                .apply(i, TriggerInstance::new));
    }

    /** Met when each of the criterion's item conditions is met by some stack the inventory holds. */
    public void trigger(ServerPlayer player, Inventory inventory) {
        // Searches the whole inventory even for one condition and has no slot counts; Minecraft's
        // trigger takes the changed stack and tests only it when one condition is given.
        trigger(player, t -> t.items().stream().allMatch(p -> inventory.hasAnyMatching(s -> !s.isEmpty() && p.test(s))));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, List<ItemPredicate> items) implements SimpleCriterionTrigger.SimpleInstance {
        public static Criterion<TriggerInstance> hasItems(ItemLike... items) {
            List<ItemPredicate> predicates = Stream.of(items).map(i -> ItemPredicate.Builder.item().of(i).build()).toList();
            return CriteriaTriggers.INVENTORY_CHANGED.createCriterion(new TriggerInstance(Optional.empty(), predicates));
        }
    }
}
