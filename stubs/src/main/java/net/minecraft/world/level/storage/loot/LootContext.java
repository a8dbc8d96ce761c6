// Stand-in for Minecraft's LootContext: the running state of a loot roll (parameters, random, queried table).
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    LootContext(LootParams params, RandomSource random, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource getRandom() { return random; }

    public ServerLevel getLevel() { return params.getLevel(); }

    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }

    public static class Builder {
        private final LootParams params;
        private ResourceLocation queriedLootTableId;
        private long seed;

        public Builder(LootParams params) { this.params = params; }

        public Builder withQueriedLootTableId(ResourceLocation id) { queriedLootTableId = id; return this; }

        public Builder withOptionalRandomSeed(long seed) { this.seed = seed; return this; }

        public LootContext create(Optional<ResourceLocation> randomSequence) {
            // Without a seed this stub seeds a new source from the sequence id's hash and the game
            // time, or makes an unseeded one; Minecraft instead uses the level's random sequence
            // for that id, or the level's own random.
            RandomSource random = seed != 0L ? RandomSource.create(seed)
                    : randomSequence.map(id -> RandomSource.create(id.hashCode() ^ params.getLevel().getGameTime()))
                    .orElseGet(RandomSource::create);
            return new LootContext(params, random, queriedLootTableId == null ? ResourceLocation.withDefaultNamespace("empty") : queriedLootTableId);
        }
    }
}
