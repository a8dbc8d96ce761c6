// Stand-in for Minecraft's LootTable: pools of loot rolled into item stacks.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }

    public void addPool(LootPool pool) {
        for (LootPool p : pools) if (p.getName() != null && p.getName().equals(pool.getName())) throw new RuntimeException("Duplicate pool name " + pool.getName());
        pools.add(pool);
    }

    public List<LootPool> pools() { return pools; }

    public static Builder lootTable() { return new Builder(); }

    public JsonObject toJson(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        JsonArray array = new JsonArray();
        for (LootPool p : pools) array.add(p.toJson());
        json.add("pools", array);
        return json;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool p : pools) p.addRandomItems(out, context);
        return out;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public LootTable build() { return new LootTable(pools); }
    }
}
