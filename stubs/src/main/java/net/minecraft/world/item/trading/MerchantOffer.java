// Stand-in for Minecraft's MerchantOffer: one trade of a merchant, with its costs, result and use limits.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public ItemStack getCostA() { return costA.itemStack(); }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getMaxUses() { return maxUses; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void increaseUses() { uses++; }

    /** Whether the two payment stacks cover the costs. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return costA.test(a) && costB.map(c -> c.test(b)).orElse(true);
    }

    /** Takes the costs from the payment stacks; false when they do not cover them. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(costA.count());
        costB.ifPresent(c -> b.shrink(c.count()));
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(costA, costB, result.copy(), maxUses, 0, 0.0F);
        copy.uses = uses;
        return copy;
    }
}
