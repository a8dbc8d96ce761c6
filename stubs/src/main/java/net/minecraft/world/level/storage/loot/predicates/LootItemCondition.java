// Stand-in for Minecraft's LootItemCondition: a test a loot roll must pass, read from JSON by its "condition" type.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;

public interface LootItemCondition extends Predicate<LootContext> {
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition input) {
            Map<String, T> out = new LinkedHashMap<>();
            out.put("condition", ops.createString(input.type()));
            return ((MapCodec<LootItemCondition>) codecOf(input.type())).encode(input, ops, out).map(ops::createMap);
        }

        public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T type = fields.get("condition");
                if (type == null) return DataResult.error(() -> "No condition type in " + fields.keySet());
                return ops.getStringValue(type).flatMap(name -> {
                    MapCodec<? extends LootItemCondition> codec = codecOf(name);
                    if (codec == null) return DataResult.error(() -> "Unknown loot condition " + name);
                    return codec.decode(ops, fields).map(c -> (LootItemCondition) c);
                });
            });
        }
    };

    /**
     * Only these two types are known, so any other condition, which Minecraft's registry would
     * read, fails to parse.
     */
    private static MapCodec<? extends LootItemCondition> codecOf(String type) {
        return switch (type) {
            case "minecraft:random_chance" -> LootItemRandomChanceCondition.CODEC;
            case "neoforge:loot_table_id" -> LootTableIdCondition.CODEC;
            default -> null;
        };
    }

    String type();

    interface Builder {
        LootItemCondition build();
    }
}
