// Stand-in for Minecraft's NumberProvider: a number drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    float getFloat(LootContext context);

    com.google.gson.JsonElement toJson();

    default int getInt(LootContext context) { return Math.round(getFloat(context)); }
}
