// Stand-in for Minecraft's NumberProvider: a number drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    /** Constants are written as plain numbers, the one kind the mod's tables use. */
    Codec<NumberProvider> CODEC = Codec.FLOAT.comapFlatMap(v -> DataResult.success(ConstantValue.exactly(v)),
            p -> p instanceof ConstantValue c ? c.value() : Float.NaN);

    float getFloat(LootContext context);

    default int getInt(LootContext context) { return Math.round(getFloat(context)); }
}
