// Stand-in for NeoForge's IGlobalLootModifier: changes the loot a table generates, chosen by its codec in data files.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IGlobalLootModifier {
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = LootItemCondition.DIRECT_CODEC.listOf()
            .xmap(l -> l.toArray(new LootItemCondition[0]), List::of);

    /** Reads and writes a modifier through the codec registered under its "type". */
    Codec<IGlobalLootModifier> DIRECT_CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, IGlobalLootModifier input) {
            ResourceLocation type = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getKey(input.codec());
            if (type == null) return DataResult.error(() -> "Unregistered loot modifier codec of " + input);
            Map<String, T> out = new LinkedHashMap<>();
            out.put("type", ops.createString(type.toString()));
            return ((MapCodec<IGlobalLootModifier>) input.codec()).encode(input, ops, out).map(ops::createMap);
        }

        public <T> DataResult<IGlobalLootModifier> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T type = fields.get("type");
                if (type == null) return DataResult.error(() -> "No loot modifier type in " + fields.keySet());
                return ops.getStringValue(type).flatMap(ResourceLocation::read).flatMap(id -> {
                    MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(id);
                    if (codec == null) return DataResult.error(() -> "Unknown loot modifier type " + id);
                    return codec.decode(ops, fields).map(m -> (IGlobalLootModifier) m);
                });
            });
        }
    };

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
