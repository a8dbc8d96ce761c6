// Stand-in for Minecraft's LootItemCondition: a test a loot roll must pass.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    default JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("condition", getClass().getName());
        return json;
    }

    interface Builder {
        LootItemCondition build();
    }
}
