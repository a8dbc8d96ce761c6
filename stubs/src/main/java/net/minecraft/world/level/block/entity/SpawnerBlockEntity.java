// Stand-in for Minecraft's SpawnerBlockEntity: the block entity of a mob spawner, holding its spawner.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.MOB_SPAWNER, pos, state); }

    public BaseSpawner getSpawner() { return spawner; }

    public void serverTick(ServerLevel level) { spawner.serverTick(level, worldPosition); }
}
