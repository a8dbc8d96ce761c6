// Stand-in for Minecraft's ClipContext: a segment to clip against blocks, with which block shape and fluids count.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = context;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> state.getCollisionShape(level, pos, collisionContext);
            case OUTLINE -> state.getShape(level, pos, collisionContext);
            case VISUAL -> state.getVisualShape(level, pos, collisionContext);
        };
    }

    /**
     * Lacks the game's FALLDAMAGE_RESETTING shape kind; only these three exist here.
     */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(Fluids.WATER);
            };
        }
    }
}
