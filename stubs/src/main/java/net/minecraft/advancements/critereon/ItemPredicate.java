// Stand-in for Minecraft's ItemPredicate: conditions on an item stack (here its item).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Tests only the item; Minecraft's predicate also checks count, components and sub-predicates, and
 * its item set may be a tag.
 */
public record ItemPredicate(Optional<Set<Item>> items) {
    public static final Codec<ItemPredicate> CODEC = Codec.list(ResourceLocation.CODEC).optionalFieldOf("items").xmap(
            ids -> new ItemPredicate(ids.map(l -> l.stream().map(BuiltInRegistries.ITEM::get).collect(Collectors.toUnmodifiableSet()))),
            p -> p.items().map(s -> s.stream().map(BuiltInRegistries.ITEM::getKey).sorted(Comparator.comparing(ResourceLocation::toString)).toList())).codec();

    public boolean test(ItemStack stack) {
        return items.map(s -> s.contains(stack.getItem())).orElse(true);
    }

    public static class Builder {
        private Optional<Set<Item>> items = Optional.empty();

        public static Builder item() {
            return new Builder();
        }

        public Builder of(ItemLike... items) {
            this.items = Optional.of(Stream.of(items).map(ItemLike::asItem).collect(Collectors.toUnmodifiableSet()));
            return this;
        }

        public ItemPredicate build() {
            return new ItemPredicate(items);
        }
    }
}
