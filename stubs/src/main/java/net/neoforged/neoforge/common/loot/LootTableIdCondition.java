// Stand-in for NeoForge's LootTableIdCondition: holds when the loot table being rolled has the given id.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class LootTableIdCondition implements LootItemCondition {
    private static final String TYPE = "neoforge:loot_table_id";

    private record Raw(String type, ResourceLocation id) {}

    static final Codec<LootTableIdCondition> CODEC = RecordCodecBuilder.<Raw>create(i -> i.group(
                    Codec.STRING.fieldOf("condition").forGetter(Raw::type),
                    ResourceLocation.CODEC.fieldOf("loot_table_id").forGetter(Raw::id))
            .apply(i, Raw::new))
            .comapFlatMap(r -> TYPE.equals(r.type()) ? DataResult.success(new LootTableIdCondition(r.id()))
                            : DataResult.error(() -> "Unsupported loot condition " + r.type()),
                    c -> new Raw(TYPE, c.targetLootTableId));

    private final ResourceLocation targetLootTableId;

    private LootTableIdCondition(ResourceLocation targetLootTableId) {
        this.targetLootTableId = targetLootTableId;
    }

    public static Builder builder(ResourceLocation targetLootTableId) {
        return new Builder(targetLootTableId);
    }

    @Override
    public boolean test(LootContext context) {
        return targetLootTableId.equals(context.getQueriedLootTableId());
    }

    public static final class Builder {
        private final ResourceLocation targetLootTableId;

        private Builder(ResourceLocation targetLootTableId) {
            this.targetLootTableId = targetLootTableId;
        }

        public LootItemCondition build() {
            return new LootTableIdCondition(targetLootTableId);
        }
    }
}
