// Stand-in for Minecraft's Criterion: a trigger with its instance, read and written as {"trigger": id, "conditions": {...}}.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    public JsonObject serializeToJson() {
        ResourceLocation id = triggers().getKey(trigger);
        if (id == null) throw new IllegalStateException("Unregistered trigger " + trigger);
        JsonObject json = new JsonObject();
        json.addProperty("trigger", id.toString());
        json.add("conditions", trigger.codec().encodeStart(JsonOps.INSTANCE, triggerInstance).getOrThrow());
        return json;
    }

    public static Criterion<?> criterionFromJson(JsonObject json) {
        CriteriaTriggers.bootstrap();
        ResourceLocation id = ResourceLocation.parse(json.get("trigger").getAsString());
        CriterionTrigger<?> trigger = triggers().get(id);
        if (trigger == null) throw new IllegalArgumentException("Unknown trigger " + id);
        return read(trigger, json.has("conditions") ? json.get("conditions") : new JsonObject());
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> read(CriterionTrigger<T> trigger, JsonElement conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(JsonOps.INSTANCE, conditions).getOrThrow());
    }

    private static Registry<CriterionTrigger<?>> triggers() {
        return BuiltInRegistries.registry(Registries.TRIGGER_TYPE);
    }
}
