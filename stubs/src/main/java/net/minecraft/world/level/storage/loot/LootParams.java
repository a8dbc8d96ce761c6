// Stand-in for Minecraft's LootParams: the level and parameter set a loot roll runs with.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final LootContextParamSet paramSet;

    LootParams(ServerLevel level, LootContextParamSet paramSet) {
        this.level = level;
        this.paramSet = paramSet;
    }

    public ServerLevel getLevel() { return level; }

    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        /**
         * Stores the set without checking any parameters against it, where Minecraft's create
         * validates them and throws.
         */
        public LootParams create(LootContextParamSet paramSet) { return new LootParams(level, paramSet); }
    }
}
