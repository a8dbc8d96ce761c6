// Stand-in for Minecraft's SpawnerBlockEntity: the block entity of a mob spawner, holding its spawner.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wraps a spawner that serverTick drives. Loading restores nothing beyond the entity type, while
 * Minecraft's spawner also reloads its delays and spawn counts.
 */
public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.MOB_SPAWNER, pos, state); }

    public BaseSpawner getSpawner() { return spawner; }

    /** The entity to spawn, from SpawnData.entity.id. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getCompound("SpawnData").getCompound("entity").getString("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        if (type != null) spawner.setEntityId(type, level, level == null ? null : level.getRandom(), worldPosition);
    }

    public void serverTick(ServerLevel level) { spawner.serverTick(level, worldPosition); }
}
