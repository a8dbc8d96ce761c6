// Stand-in for Minecraft's LootContextParamSets: the vanilla loot parameter sets.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    /**
     * These sets carry only a name, none of Minecraft's required or optional parameters.
     */
    public static final LootContextParamSet EMPTY = new LootContextParamSet("empty");
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");
    public static final LootContextParamSet BLOCK = new LootContextParamSet("block");
    public static final LootContextParamSet ENTITY = new LootContextParamSet("entity");

    private LootContextParamSets() {}
}
