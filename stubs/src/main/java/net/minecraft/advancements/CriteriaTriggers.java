// Stand-in for Minecraft's CriteriaTriggers: the built-in criterion triggers.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.advancements.critereon.KilledTrigger;
import net.minecraft.advancements.critereon.TradeTrigger;

public final class CriteriaTriggers {
    public static final KilledTrigger PLAYER_KILLED_ENTITY = new KilledTrigger();
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
    public static final TradeTrigger TRADE = new TradeTrigger();

    private CriteriaTriggers() {}
}
