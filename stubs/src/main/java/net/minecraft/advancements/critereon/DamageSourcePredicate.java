// Stand-in for Minecraft's DamageSourcePredicate: conditions on a damage source (here its direct entity).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Only the direct entity is checked; Minecraft's predicate also has damage-type tag and
 * source-entity conditions.
 */
public record DamageSourcePredicate(Optional<EntityPredicate> directEntity) {
    public static final Codec<DamageSourcePredicate> CODEC = EntityPredicate.CODEC.optionalFieldOf("direct_entity")
            .xmap(DamageSourcePredicate::new, DamageSourcePredicate::directEntity).codec();

    public boolean matches(DamageSource source) {
        return directEntity.map(p -> p.matches(source.getDirectEntity())).orElse(true);
    }

    public static class Builder {
        private Optional<EntityPredicate> directEntity = Optional.empty();

        public static Builder damageType() {
            return new Builder();
        }

        public Builder direct(EntityPredicate.Builder entity) {
            directEntity = Optional.of(entity.build());
            return this;
        }

        public DamageSourcePredicate build() {
            return new DamageSourcePredicate(directEntity);
        }
    }
}
