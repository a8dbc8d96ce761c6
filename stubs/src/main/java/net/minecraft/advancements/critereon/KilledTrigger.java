// Stand-in for Minecraft's KilledTrigger: a player killed an entity.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class KilledTrigger extends SimpleCriterionTrigger<KilledTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                EntityPredicate.CODEC.optionalFieldOf("entity").forGetter(TriggerInstance::entityPredicate),
                DamageSourcePredicate.CODEC.optionalFieldOf("killing_blow").forGetter(TriggerInstance::killingBlow))
                .apply(i, TriggerInstance::new));
    }

    public void trigger(ServerPlayer player, Entity killed, DamageSource source) {
        // The killed entity is tested directly; Minecraft's trigger builds a loot context from it,
        // so its entity conditions can be loot conditions too.
        trigger(player, t -> t.entityPredicate().map(p -> p.matches(killed)).orElse(true) && t.killingBlow().map(p -> p.matches(source)).orElse(true));
    }

    public record TriggerInstance(Optional<ContextAwarePredicate> player, Optional<EntityPredicate> entityPredicate,
                                  Optional<DamageSourcePredicate> killingBlow) implements SimpleCriterionTrigger.SimpleInstance {
        public static Criterion<TriggerInstance> playerKilledEntity(EntityPredicate.Builder entity) {
            return CriteriaTriggers.PLAYER_KILLED_ENTITY.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(entity.build()), Optional.empty()));
        }

        public static Criterion<TriggerInstance> playerKilledEntity(EntityPredicate.Builder entity, DamageSourcePredicate.Builder blow) {
            return CriteriaTriggers.PLAYER_KILLED_ENTITY.createCriterion(new TriggerInstance(Optional.empty(), Optional.of(entity.build()), Optional.of(blow.build())));
        }
    }
}
