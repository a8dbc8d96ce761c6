package com.dravozo.core.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** One resolved contact with a physics structure: the block in local coordinates plus world point and normal. */
public record StructureHit(
        PhysicsStructure structure,
        BlockPos localPos,
        Vec3 worldPoint,
        Vec3 worldNormal) {}
