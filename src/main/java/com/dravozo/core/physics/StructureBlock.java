package com.dravozo.core.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One block inside a structure, with its local position, state, world-space
 * center and power already resolved.
 */
public record StructureBlock(PhysicsStructure structure, BlockPos localPos, BlockState state,
                             Vec3 worldCenter, double power) {
}
