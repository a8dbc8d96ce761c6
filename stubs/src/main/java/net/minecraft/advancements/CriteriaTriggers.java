// Stand-in for Minecraft's CriteriaTriggers: the built-in criterion triggers, registered under their ids.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.advancements.critereon.KilledTrigger;
import net.minecraft.advancements.critereon.TradeTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these three built-in triggers exist here; Minecraft's class registers many more.
 */
public final class CriteriaTriggers {
    public static final KilledTrigger PLAYER_KILLED_ENTITY = register("player_killed_entity", new KilledTrigger());
    public static final InventoryChangeTrigger INVENTORY_CHANGED = register("inventory_changed", new InventoryChangeTrigger());
    public static final TradeTrigger TRADE = register("villager_trade", new TradeTrigger());

    private static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.registry(Registries.TRIGGER_TYPE), ResourceLocation.withDefaultNamespace(name), trigger);
    }

    /** Loads this class, so that the built-in triggers are registered. */
    public static void bootstrap() {}

    private CriteriaTriggers() {}
}
