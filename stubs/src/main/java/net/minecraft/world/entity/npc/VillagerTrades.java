// Stand-in for Minecraft's VillagerTrades: trade listings by profession and level.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTrades {
    private VillagerTrades() {}

    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
