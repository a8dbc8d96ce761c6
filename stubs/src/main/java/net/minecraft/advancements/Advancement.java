// Stand-in for Minecraft's Advancement: display, parent, criteria and rewards of an advancement.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's record also carries a telemetry flag and an optional display name, which are absent
 * here.
 */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements) {
    public JsonObject serializeToJson() {
        JsonObject json = new JsonObject();
        parent.ifPresent(p -> json.addProperty("parent", p.toString()));
        display.ifPresent(d -> json.add("display", d.serializeToJson()));
        JsonObject criteriaJson = new JsonObject();
        criteria.keySet().stream().sorted().forEach(name -> criteriaJson.add(name, criteria.get(name).serializeToJson()));
        json.add("criteria", criteriaJson);
        JsonArray requirementsJson = new JsonArray();
        for (List<String> any : requirements.requirements()) {
            JsonArray names = new JsonArray();
            any.forEach(names::add);
            requirementsJson.add(names);
        }
        json.add("requirements", requirementsJson);
        if (rewards.experience() != 0) {
            JsonObject rewardsJson = new JsonObject();
            rewardsJson.addProperty("experience", rewards.experience());
            json.add("rewards", rewardsJson);
        }
        return json;
    }

    public static Advancement fromJson(JsonObject json) {
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        json.getAsJsonObject("criteria").entrySet().forEach(e -> criteria.put(e.getKey(), Criterion.criterionFromJson(e.getValue().getAsJsonObject())));
        AdvancementRequirements requirements = json.has("requirements")
                ? new AdvancementRequirements(json.getAsJsonArray("requirements").asList().stream()
                        .map(any -> any.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()).toList())
                : AdvancementRequirements.allOf(criteria.keySet());
        int experience = json.has("rewards") && json.getAsJsonObject("rewards").has("experience")
                ? json.getAsJsonObject("rewards").get("experience").getAsInt() : 0;
        return new Advancement(Optional.ofNullable(json.get("parent")).map(p -> ResourceLocation.parse(p.getAsString())),
                Optional.ofNullable(json.getAsJsonObject("display")).map(DisplayInfo::fromJson),
                new AdvancementRewards(experience), Map.copyOf(criteria), requirements);
    }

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
