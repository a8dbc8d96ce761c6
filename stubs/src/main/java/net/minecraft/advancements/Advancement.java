// Stand-in for Minecraft's Advancement: display, parent, criteria and rewards of an advancement.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements) {
    public static class Builder {
        private Optional<ResourceLocation> parent = Optional.empty();
        private Optional<DisplayInfo> display = Optional.empty();
        private AdvancementRewards rewards = AdvancementRewards.EMPTY;
        private final Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        private AdvancementRequirements.Strategy strategy = AdvancementRequirements.Strategy.AND;

        public static Builder advancement() {
            return new Builder();
        }

        public Builder parent(AdvancementHolder parent) {
            this.parent = Optional.of(parent.id());
            return this;
        }

        public Builder display(ItemStack icon, Component title, Component description, ResourceLocation background,
                               AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
            display = Optional.of(new DisplayInfo(icon, title, description, Optional.ofNullable(background), type, showToast, announceChat, hidden));
            return this;
        }

        public Builder display(ItemLike icon, Component title, Component description, ResourceLocation background,
                               AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
            return display(new ItemStack(icon.asItem()), title, description, background, type, showToast, announceChat, hidden);
        }

        public Builder rewards(AdvancementRewards.Builder rewards) {
            this.rewards = rewards.build();
            return this;
        }

        public Builder addCriterion(String name, Criterion<?> criterion) {
            if (criteria.putIfAbsent(name, criterion) != null) {
                throw new IllegalArgumentException("Duplicate criterion " + name);
            }
            return this;
        }

        public Builder requirements(AdvancementRequirements.Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public AdvancementHolder build(ResourceLocation id) {
            return new AdvancementHolder(id, new Advancement(parent, display, rewards, Map.copyOf(criteria), strategy.create(criteria.keySet())));
        }

        public AdvancementHolder save(Consumer<AdvancementHolder> output, String id) {
            AdvancementHolder holder = build(ResourceLocation.parse(id));
            output.accept(holder);
            return holder;
        }
    }
}
