// Stand-in for Minecraft's EntityPredicate: conditions on an entity (here its type).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Tests only an exact entity type; Minecraft's predicate also allows type tags and location,
 * effect, equipment and other conditions.
 */
public record EntityPredicate(Optional<EntityType<?>> type) {
    public static final Codec<EntityPredicate> CODEC = ResourceLocation.CODEC.optionalFieldOf("type").xmap(
            id -> new EntityPredicate(id.map(BuiltInRegistries.ENTITY_TYPE::get)),
            p -> p.type().map(EntityType::getKey)).codec();
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = CODEC.xmap(ContextAwarePredicate::new, ContextAwarePredicate::entity);

    public boolean matches(Entity entity) {
        return entity != null && type.map(t -> entity.getType() == t).orElse(true);
    }

    public static class Builder {
        private Optional<EntityType<?>> type = Optional.empty();

        public static Builder entity() {
            return new Builder();
        }

        public Builder of(EntityType<?> type) {
            this.type = Optional.of(type);
            return this;
        }

        public EntityPredicate build() {
            return new EntityPredicate(type);
        }
    }
}
