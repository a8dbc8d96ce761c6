// Stand-in for Minecraft's TradeTrigger: a player traded with a villager.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;

public class TradeTrigger extends SimpleCriterionTrigger<TradeTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("villager").forGetter(TriggerInstance::villager),
                ItemPredicate.CODEC.optionalFieldOf("item").forGetter(TriggerInstance::item))
                .apply(i, TriggerInstance::new));
    }

    public void trigger(ServerPlayer player, AbstractVillager villager, ItemStack bought) {
        // The villager is tested directly, not through a loot context built from it as in
        // Minecraft's trigger.
        trigger(player, t -> t.villager().map(p -> p.matches(villager)).orElse(true) && t.item().map(p -> p.test(bought)).orElse(true));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<ContextAwarePredicate> villager,
                                  Optional<ItemPredicate> item) implements SimpleCriterionTrigger.SimpleInstance {
    }
}
