// Stand-in for Minecraft's LootItemRandomChanceCondition: passes with a fixed probability.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;
import net.minecraft.world.level.storage.loot.LootContext;

public record LootItemRandomChanceCondition(float chance) implements LootItemCondition {
    public static LootItemCondition.Builder randomChance(float chance) { return () -> new LootItemRandomChanceCondition(chance); }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("condition", "minecraft:random_chance");
        json.addProperty("chance", chance);
        return json;
    }

    @Override
    public boolean test(LootContext context) { return context.getRandom().nextFloat() < chance; }
}
