// Stand-in for NeoForge's ItemTooltipEvent: the tooltip lines of an item stack, which listeners may change.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * Extends plain Event and carries no tooltip flag or context, unlike NeoForge's version, which
 * extends PlayerEvent and exposes both.
 */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    @Nullable
    private final Player player;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    @Nullable
    public Player getEntity() {
        return player;
    }
}
