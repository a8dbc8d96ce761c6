// Stand-in for Minecraft's LootTable (with NeoForge's id and global loot modifiers): pools of loot rolled into item stacks.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    public static final Codec<LootTable> DIRECT_CODEC = LootPool.CODEC.listOf().optionalFieldOf("pools", List.of())
            .xmap(LootTable::new, t -> t.pools).codec();

    private final List<LootPool> pools;
    @Nullable
    private ResourceLocation lootTableId;

    public LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }

    public void addPool(LootPool pool) {
        for (LootPool p : pools) if (p.getName() != null && p.getName().equals(pool.getName())) throw new RuntimeException("Duplicate pool name " + pool.getName());
        pools.add(pool);
    }

    public void setLootTableId(ResourceLocation id) {
        if (lootTableId != null) throw new IllegalStateException("Loot table id already set to " + lootTableId);
        lootTableId = id;
    }

    public static Builder lootTable() { return new Builder(); }

    public JsonObject toJson(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow().getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return json;
    }

    /** Rolls the pools, then lets every global loot modifier change the result, as NeoForge does. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool p : pools) p.addRandomItems(out, context);
        for (IGlobalLootModifier modifier : LootModifierManager.getAllLootMods()) out = modifier.apply(out, context);
        return out;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        // Passes no random sequence, where Minecraft passes the table's own random_sequence, so
        // unseeded rolls here use a fresh random.
        return getRandomItems(new LootContext.Builder(params).withQueriedLootTableId(lootTableId).withOptionalRandomSeed(seed).create(Optional.empty()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, 0L); }

    /** Puts the rolled stacks into random empty slots of the container. */
    public void fill(Container container, LootParams params, long seed) {
        LootContext context = new LootContext.Builder(params).withQueriedLootTableId(lootTableId).withOptionalRandomSeed(seed).create(Optional.empty());
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) empty.add(i);
        // Each stack goes whole into one random empty slot and stacks left over once the slots run
        // out are dropped; Minecraft first shuffles the stacks and splits them across spare slots.
        for (ItemStack stack : getRandomItems(context)) {
            if (empty.isEmpty()) return;
            if (!stack.isEmpty()) container.setItem(empty.remove(context.getRandom().nextInt(empty.size())), stack);
        }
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
