// Stand-in for Minecraft's ChestBlockEntity: a chest with 27 item slots.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds an optional loot table and its seed. On the server, it rolls them into the slots once,
 * before the contents are read.
 */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state, 27); }

    public void setLootTable(@Nullable ResourceKey<LootTable> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
    }

    /** Rolls the loot table into the slots the first time the contents are looked at on the server. */
    public void unpackLootTable(@Nullable net.minecraft.world.entity.player.Player player) {
        if (lootTable == null || !(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        table.fill(this, new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST), lootTableSeed);
    }

    @Override
    public boolean isEmpty() {
        unpackLootTable(null);
        return super.isEmpty();
    }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        unpackLootTable(null);
        return super.getItem(slot);
    }
}
