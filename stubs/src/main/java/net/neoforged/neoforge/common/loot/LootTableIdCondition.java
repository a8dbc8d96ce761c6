// Stand-in for NeoForge's LootTableIdCondition: holds when the loot table being rolled has the given id.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class LootTableIdCondition implements LootItemCondition {
    public static final MapCodec<LootTableIdCondition> CODEC = ResourceLocation.CODEC.fieldOf("loot_table_id")
            .xmap(LootTableIdCondition::new, c -> c.targetLootTableId);

    private final ResourceLocation targetLootTableId;

    private LootTableIdCondition(ResourceLocation targetLootTableId) {
        this.targetLootTableId = targetLootTableId;
    }

    public static Builder builder(ResourceLocation targetLootTableId) {
        return new Builder(targetLootTableId);
    }

    @Override
    public String type() { return "neoforge:loot_table_id"; }

    @Override
    public boolean test(LootContext context) {
        return targetLootTableId.equals(context.getQueriedLootTableId());
    }

    /**
     * Unlike NeoForge's, this Builder is not a LootItemCondition.Builder, so it can't go where one
     * is expected.
     */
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
