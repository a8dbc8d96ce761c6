// Stand-in for Minecraft's VillagerTrades: trade listings by profession and level, built at server start (the host's own listings are not carried; the mods add theirs through VillagerTradesEvent).
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public final class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();

    private VillagerTrades() {}

    /** Levels 1 (novice) to 5 (master) of each profession, VillagerTradesEvent posted for each. */
    public static void build() {
        TRADES.clear();
        for (VillagerProfession profession : VillagerProfession.registry().stream().toList()) {
            Int2ObjectMap<List<ItemListing>> byLevel = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) byLevel.put(level, new ArrayList<>());
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(byLevel, profession));
            Int2ObjectMap<ItemListing[]> table = new Int2ObjectOpenHashMap<>();
            byLevel.forEach((level, listings) -> table.put((int) level, listings.toArray(ItemListing[]::new)));
            TRADES.put(profession, table);
        }
    }

    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
