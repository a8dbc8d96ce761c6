// Stand-in for Minecraft's FeatureFlags: the vanilla feature flags and the default enabled set.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry(Set.of("vanilla", "bundle", "trade_rebalance"));
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("vanilla"));
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {}
}
