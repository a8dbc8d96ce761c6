// Stand-in for Minecraft's TradeTrigger: a player traded with a villager.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class TradeTrigger extends SimpleCriterionTrigger<TradeTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player")
                .xmap(p -> new TriggerInstance(p, Optional.empty(), Optional.empty()), TriggerInstance::player).codec();
    }

    public void trigger(ServerPlayer player, Entity villager, ItemStack bought) {
        trigger(player, i -> i.villager().map(p -> p.matches(villager)).orElse(true) && i.item().map(p -> p.test(bought)).orElse(true));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ContextAwarePredicate> villager,
                                  Optional<ItemPredicate> item) implements SimpleCriterionTrigger.SimpleInstance {
    }
}
