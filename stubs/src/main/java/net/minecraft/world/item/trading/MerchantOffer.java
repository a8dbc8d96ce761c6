// Stand-in for Minecraft's MerchantOffer: one trade of a merchant, with its costs, result and use limits.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack result;
    private final int maxUses;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.result = result;
        this.maxUses = maxUses;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public ItemStack getResult() { return result; }

    public int getMaxUses() { return maxUses; }
}
